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
        // Only an unreadable page or a failed connection keeps the returned html in lastBadHtml.
        // All other results are ignored.
        switch (result) {
            case ListenerStatsDownloader.RESULT_UNREADABLE_PAGE:
            case ListenerStatsDownloader.RESULT_CONNECTION_FAILED:
                radio.lastBadHtml = html;
                break;
        }
    }

}
