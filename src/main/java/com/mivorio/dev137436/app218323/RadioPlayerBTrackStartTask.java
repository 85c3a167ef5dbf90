package com.mivorio.dev137436.app218323;

final class RadioPlayerBTrackStartTask
implements Runnable {

    private final Radio73001 radio;
    private final AudioItem    item;

    RadioPlayerBTrackStartTask(
            final Radio73001 radio,
            final AudioItem   item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the item's own title and description with empty artist, album and year: the fallback
     * when the item's asset cannot be opened for a lookup.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio73001.resetTrackInfo(radio);
        Radio73001.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio73001.updateTrackInfoText(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
