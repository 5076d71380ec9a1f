package com.ralneto.ringtonemobilegendsoffline;

final class Audio300469$18 implements Runnable
{
	final Audio300469 activity;
	final AudioItem item;

	Audio300469$18(Audio300469 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as Audio300469$17 with no track info, but access$5300 runs here
		// before the fields are set, not after.
		this.activity.removeDialog(3);
		Audio300469.access$5100(this.activity);
		Audio300469.access$5300(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackFilename = this.item.path;
		Audio300469.access$4900(this.activity);
		this.activity.editingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
