package com.mivorio.dev137436.app218323;

/**
 * Passes listener statistics for one item to the Radio73001 activity.
 */
final class RadioPlayerBTrackListener
implements ListenerStatsDownloader.DownloadListener {

    private final Radio73001 radio;
    private final AudioItem  item;

    RadioPlayerBTrackListener(
            final Radio73001 radio,
            final AudioItem   item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(final ListenerStats info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int result) {
        // Only results -3 and -1 keep the returned html in lastBadHtml. All other results are
        // ignored.
        switch (result) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

}
