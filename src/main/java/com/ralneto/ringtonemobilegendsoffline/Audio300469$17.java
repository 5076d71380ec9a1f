package com.ralneto.ringtonemobilegendsoffline;

final class Audio300469$17 implements TrackInfoCallback
{
	final Audio300469 activity;
	final AudioItem item;

	Audio300469$17(Audio300469 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Audio300469.access$5100(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null trackInfo blanks artist, album and genre instead of keeping earlier values. Title
		// and file name always come from the item.
		if (trackInfo != null)
		{
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		// The comment is always cleared, whether or not track info was found.
		this.activity.trackComment = "";
		this.activity.trackFilename = this.item.path;
		Audio300469.access$4900(this.activity);
		this.activity.editingTrackInfo = true;
		Audio300469.access$5300(this.activity);
		this.activity.showDialog(2);
	}
}
