/*
 * Runs Radio73001's Track info lookup for rows of each kind: row 0 plays an asset, row 1 the live
 * stream, row 2 the latest episode. Each test first rewrites the row's uri, then long-presses the
 * row and picks Track info. The harness runs AsyncTasks inline, so the lookup finishes during the
 * pick and infoDialog only idles until the result dialog shows; the cancel test holds the tasks
 * instead, so it can cancel the progress dialog first. The stream row fetches the status page from
 * the harness's local server, while the other rows read tags from ShadowMediaMetadataRetriever,
 * keyed by DataSource.
 */
package com.mivorio.dev137436.app218323;

import static com.mivorio.dev137436.app218323.Radio73001Test.EXPAND;
import static com.mivorio.dev137436.app218323.Radio73001Test.LOAD;
import static com.mivorio.dev137436.app218323.ScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Row context menu > Track info on Radio73001, for each kind of row, through the real lookups. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private ScreenHarness screen;

    @Before
    public void bindRealAudioService() {
        screen = new ScreenHarness(Radio73001_PlaylistManager.class);
    }

    @After
    public void stopServer() {
        screen.close();
    }

    private Dialog infoDialog(Radio73001 a, int row) {
        pickTrackInfo(a, row);
        // Two rounds of main-looper time, so work posted during the first round can also run.
        idle();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The result dialog must be showing, not the progress dialog.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(a.showingTrackInfo);
        return dialog;
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        adapter(a).getItem(1).uri = screen.serveStatusPage(
                "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>");
        Dialog dialog = infoDialog(a, 1);
        assertEquals("Live radio\n\nBand - Song, live", dialogText(dialog, R.id.title_text));
        String stats = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"));
        assertTrue(stats, stats.endsWith("Maximum listeners: 100\nBitrate: 128 kbps"));
        assertEquals("The live stream", dialogText(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void badStatusPageShowsTheStreamWithoutStatisticsAndKeepsThePage() throws Exception {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        // A page without the comma-separated figures gives no statistics, and the page is kept in
        // lastBadHtml.
        adapter(a).getItem(1).uri = screen.serveStatusPage("<html><body>Server is down</body></html>");
        Dialog dialog = infoDialog(a, 1);
        assertEquals("Live radio", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("<html><body>Server is down</body></html>", a.lastBadHtml);
    }

    @Test
    public void unreachableStreamIsRememberedAndNotAskedAgain() throws Exception {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        String uri = screen.serveStatusPage("unused");
        // Stopping the server leaves an address where nothing listens; the field is set to null so
        // close does not stop it again.
        screen.server.stop(0);
        screen.server = null;
        adapter(a).getItem(1).uri = uri;
        assertEquals("Live radio", dialogText(infoDialog(a, 1), R.id.title_text));
        // When the connection fails, lastBadHtml holds the stream's uri instead of a page.
        assertEquals(uri, a.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live radio", dialogText(infoDialog(a, 1), R.id.title_text));
        // The second pick still shows the dialog, and no lookup task remains afterwards.
        assertNull(a.trackInfoTask);
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        // The asset's offset inside the package; the transform below names every file descriptor
        // "asset@" plus its start offset, so metadata added under that name is found when the
        // retriever opens the asset's descriptor.
        long offset = a.getAssets().openFd("Radio73001/radio_playlist_218323_137436_73001/welcome.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = infoDialog(a, 0);
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals("Mivorio", dialogText(dialog, R.id.artist_text));
        assertEquals("2024", dialogText(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // The item field is cleared once the lookup is done.
        assertNull(a.trackInfoItem);
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemAlone() {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        // An asset that cannot be opened gives only the item's own title and description, with no
        // tags.
        adapter(a).getItem(0).uri = "missing.wav";
        Dialog dialog = infoDialog(a, 0);
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        String uri = "http://127.0.0.1:9/episode.wav";
        adapter(a).getItem(2).uri = uri;
        // The key has to match the DataSource the retriever is given for an http uri, here with an
        // empty header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
        Dialog dialog = infoDialog(a, 2);
        assertEquals("Latest episode", dialogText(dialog, R.id.title_text));
        assertEquals("Episodes", dialogText(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cancelledLookupShowsNothing() {
        Radio73001 a = screen.start(Radio73001.class, LOAD, EXPAND).get();
        List<Runnable> held = new ArrayList<>();
        // Lookups are queued instead of run, so the progress dialog stays up until the test runs
        // them.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pickTrackInfo(a, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelling before the lookup runs clears trackInfoTask.
        progress.cancel();
        idle();
        assertNull(a.trackInfoTask);
        // The held lookup runs after the cancel; it must show no result, so the latest dialog is
        // still the progress one and showingTrackInfo stays false.
        held.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertFalse(a.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
