/*
 * Loads the screen class by its simple name from this package, builds it through Robolectric and
 * waits through AppHost.runUntil for the list adapter before printing anything.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: opens the screen named by -Dscreen in Robolectric, with the
 * track host stand-in serving, and prints the playlist title and the track rows it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        AppHost.startTrackHost();
        AppHost host = new AppHost();
        // With no -Dscreen set, Audio300443 opens; asSubclass throws if the named class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audio300443")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ListView tracks = activity.findViewById(R.id.tracks);
        // A false result means the adapter never appeared, so the run stops with the screen's name
        // in the message.
        if (!host.runUntil(() -> tracks.getAdapter() != null)) {
            throw new IllegalStateException(screen.getSimpleName() + " shows no playlist");
        }
        System.out.println(activity.getTitle());
        ListAdapter rows = tracks.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built with a null convertView and printed with a two-space indent under
            // the title.
            System.out.println("  " + ((TextView) rows.getView(i, null, tracks)).getText());
        }
    }
}
