package com.mivorio.dev137436.app218323;

final class Radio73002$16 implements TrackInfoCallback {
	final Radio73002 radio;
	final AudioItem item;
	
	Radio73002$16(Radio73002 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);
		Radio73002.access$5000(radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null info means no details were found. Artist, album and year become empty strings
		// rather than null.
		if (info == null)
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		else
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		// Shoutcast text is always cleared, and the description always comes from the item.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio73002.access$4800(this.radio);
		this.radio.showingTrackInfo = true;
		Radio73002.access$5200(this.radio);
		this.radio.showDialog(2);
	}
}
