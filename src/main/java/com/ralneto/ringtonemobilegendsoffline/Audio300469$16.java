package com.ralneto.ringtonemobilegendsoffline;

final class Audio300469$16 implements TrackLoader.ResultCallback
{
	final Audio300469 activity;
	final AudioItem item;

	Audio300469$16(Audio300469 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Audio300469.access$3100(this.activity, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only a download error or no network is kept in lastMessage; other codes are ignored.
		if ((code != TrackLoader.STATUS_DOWNLOAD_ERROR) && (code != TrackLoader.STATUS_NO_NETWORK))
			return;
		this.activity.lastMessage = message;
	}
}
