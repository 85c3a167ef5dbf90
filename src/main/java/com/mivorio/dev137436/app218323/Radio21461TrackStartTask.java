/*
 * Runnable that opens the track-info dialog for one item without any lookup result. Title and
 * description come from the item; artist, album, year and Shoutcast are left empty before the text
 * is refreshed and dialog 2 is shown.
 */
package com.mivorio.dev137436.app218323;

final class Radio21461TrackStartTask implements Runnable
{
    final Radio21461 radio;
    final AudioItem item;

    Radio21461TrackStartTask(final Radio21461 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Like the null-result path of the lookup callback, but prepareTrackInfoDialog runs before the fields
        // are filled.
        this.radio.removeDialog(3);
        Radio21461.resetTrackInfo(this.radio);
        Radio21461.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio21461.updateTrackInfoText(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
