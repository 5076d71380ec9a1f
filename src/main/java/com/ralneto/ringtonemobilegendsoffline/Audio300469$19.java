package com.ralneto.ringtonemobilegendsoffline;

import android.widget.Toast;

final class Audio300469$19 implements Runnable
{
	final Audio300469 activity;

	Audio300469$19(Audio300469 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
