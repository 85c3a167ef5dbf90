package com.mivorio.dev137436.app218323;

final class Radio73002$15 implements PlaybackCallbacks.DownloadListener {
	final Radio73002 radio;
	final AudioItem item;
	
	Radio73002$15(Radio73002 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		Radio73002.access$2900(this.radio, this.item, info);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the returned HTML on the radio. Other error codes are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
