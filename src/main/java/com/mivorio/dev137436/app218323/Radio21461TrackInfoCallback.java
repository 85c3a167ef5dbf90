/*
 * Takes the result of a track-info lookup for one item and fills the activity's trackInfo fields.
 * Title and description come from the item, artist, album and year from the result, and the
 * Shoutcast field is always emptied. It first removes dialog 3 and calls resetTrackInfo, then
 * writes the fields, refreshes the text, sets showingTrackInfo, prepares dialog 2 and shows it.
 */
package com.mivorio.dev137436.app218323;

final class Radio21461TrackInfoCallback implements InfoCallback
{
    final Radio21461 radio;
    final AudioItem item;

    Radio21461TrackInfoCallback(final Radio21461 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        Radio21461.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from a previous track never
        // appear.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All fields are set before the metadata update and before dialog 2 is shown, so the
        // dialog reads current values.
        Radio21461.updateTrackInfoText(this.radio);
        this.radio.showingTrackInfo = true;
        Radio21461.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
