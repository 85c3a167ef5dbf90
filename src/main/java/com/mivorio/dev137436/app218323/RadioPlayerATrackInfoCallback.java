/*
 * Shows one AudioItem's track lookup result in Radio73000's track info dialog. It removes dialog 3
 * and resets the activity's fields, then fills the title and description from the item and the
 * artist, album and year from the result. It then refreshes the text, prepares the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev137436.app218323;

final class RadioPlayerATrackInfoCallback
implements InfoCallback {

    private final Radio73000 radio;
    private final AudioItem    item;

    RadioPlayerATrackInfoCallback(
            final Radio73000 radio,
            final AudioItem   item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        Radio73000.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            // Artist/Album
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio73000.updateTrackInfoText(radio);

        // The flag is set before the dialog is prepared and shown.
        radio.showingTrackInfo = true;
        Radio73000.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

}
