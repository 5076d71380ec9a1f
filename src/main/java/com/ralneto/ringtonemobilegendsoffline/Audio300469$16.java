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
		// Only codes -3 and -1 store the message in lastMessage. All other codes are ignored.
		if ((code != -3) && (code != -1))
			return;
		this.activity.lastMessage = message;
	}
}
