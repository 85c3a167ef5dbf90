package com.mivorio.dev137436.app218323;

final class Radio73002$17 implements Runnable {
	final Radio73002 radio;
	final AudioItem item;
	
	Radio73002$17(Radio73002 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio73002.access$5000 (radio);
		Radio73002.access$5200(this.radio);
		// This fills the fields without any looked-up details. Title and description come from the
		// item, and every other field is cleared.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio73002.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
