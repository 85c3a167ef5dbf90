/*
 * Sends ListenerStats download results for one AudioItem to Radio73000. A success goes to
 * showTrackInfo together with the item given at construction. A failure with an unreadable page or
 * a failed connection keeps the returned html in the activity's lastBadHtml, and other failures
 * change nothing.
 */
package com.mivorio.dev137436.app218323;

final class RadioPlayerATrackListener
implements ListenerStatsDownloader.DownloadListener {

    private final Radio73000 radio;
    private final AudioItem    item;

    RadioPlayerATrackListener(
            final Radio73000 radio,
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
        // Only these results keep the returned html in lastBadHtml. All other results are
        // ignored.
        switch (result) {
            case ListenerStatsDownloader.RESULT_UNREADABLE_PAGE:
            case ListenerStatsDownloader.RESULT_CONNECTION_FAILED:
                radio.lastBadHtml = html;
                break;
        }
    }

}
