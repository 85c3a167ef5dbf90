/*
 * Robolectric tests for the ad layer: the shared interstitial in AdHelper, the action-timing rules
 * of InterstitialHelperBase, and SlideBanner with its no-op adapters. Each test opens a bare
 * activity whose only content is a LinearLayout that serves as the ad row. The tests advance the
 * main looper by hand with idle. They take the service starts that the ad code records from the
 * application shadow and deliver them to AudioService themselves. AdHelper.interstitial is static,
 * so its state carries from one call to the next within a test.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Package prefix used to build the action and extra names the production code sends.
     */
    private static final String P = "com.mivorio.dev137436.app218323";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects actions and helper steps in the order they happen, so assertions check the sequence
     * as well as the occurrence.
     */
    private final List<String> log = new ArrayList<>();
    private Activity activity;
    private LinearLayout adRow;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adRow = new LinearLayout(activity);
        activity.setContentView(adRow);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
     * only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Pops the oldest service start recorded by the shadow application, or returns null when none
     * remain; each call consumes one.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Expects the shown ad to be the latest AlertDialog; dismissing it and then idling delivers
     * the close handling.
     */
    private void closeAd() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        idle(0);
    }

    @Test
    public void interstitialPausesAudioAndRunsActionWhenClosed() {
        String live = "http://127.0.0.1/live";
        // Registers the fake stream with ShadowMediaPlayer (60000 ms duration, no preparation
        // delay) so that preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(AudioServiceTest.playlist(app, live, "stream"));
        // Start id 1; later commands use rising ids, as the system would.
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 0), 0, 1);
        idle(0);
        assertTrue(audio.isPlaying());
        AdHelper.setupBanner(activity, adRow);
        assertTrue(AdHelper.interstitial.isAdLoaded());

        // A true result means an ad was shown, so the action must wait for the close.
        assertTrue(AdHelper.interstitial.showInterstitial(activity, () -> log.add("action")));
        Intent pause = nextService();
        assertEquals(P + ".audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());
        audio.onStartCommand(pause, 0, 2); // the service pauses and names its item in STATE_CHANGED
        idle(0);
        assertTrue(audio.isPaused());
        assertTrue(log.isEmpty());
        closeAd();

        assertEquals(Arrays.asList("action"), log);
        Intent resume = nextService();
        assertEquals(P + ".audio.action.PLAY_IF_PAUSED", resume.getAction());
        // The resume intent carries the item that was playing when the pause came.
        assertTrue(audio.getCurrentItem().isSameAs((AudioItem) resume.getParcelableExtra(P + ".extra.AUDIO_ITEM")));
        audio.onStartCommand(resume, 0, 3);
        idle(0);
        assertTrue(audio.isPlaying());
        // A new ad is loaded after the close, so the next show can succeed.
        assertTrue(AdHelper.interstitial.isAdLoaded());

        // Nothing is playing: no item is recorded and nothing is resumed after the next ad.
        audio.stopPlayback();
        idle(0);
        assertTrue(AdHelper.interstitial.showInterstitial(activity, () -> log.add("second")));
        // The pause start is still sent and delivered, even though nothing is playing.
        audio.onStartCommand(nextService(), 0, 4);
        idle(0);
        closeAd();
        assertEquals(Arrays.asList("action", "second"), log);
        // No PLAY_IF_PAUSED start follows the second close.
        assertNull(nextService());
    }

    @Test
    public void failedLoadRunsActionAtOnce() throws Exception {
        AdHelper.setupBanner(activity, adRow);
        // Once the screen stops, no new ad is requested for it (a failure would otherwise retry).
        AdHelper.onActivityStop(activity);
        // Reads the ad SDK's private adListener field by reflection so the test can report a load
        // failure directly.
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(AdHelper.interstitial.interstitial)).onAdFailedToLoad(3);
        assertFalse(AdHelper.interstitial.isAdLoaded());

        assertFalse(AdHelper.interstitial.showInterstitial(activity, () -> log.add("action")));
        assertEquals(Arrays.asList("action"), log);
        assertNull(nextService());
        assertFalse(AdHelper.interstitial.isAdLoaded());

        // Setting up again, dropping the ad and refreshing must leave a loaded ad once more.
        AdHelper.setupBanner(activity, adRow);
        AdHelper.interstitial.dropAd();
        AdHelper.refresh();
        assertTrue(AdHelper.interstitial.isAdLoaded());
    }

    /** A helper whose timing is set by the test; its ad shows whenever one was requested. */
    static class TimedInterstitial extends InterstitialHelperBase {
        final int timing;
        final List<String> log;
        /**
         * Serves as the loaded flag: loadNewAd sets it and dropAd clears it.
         */
        boolean requested;

        TimedInterstitial(int timing, List<String> log) {
            this.timing = timing;
            this.log = log;
        }

        @Override protected int getActionTiming() { return timing; }
        /**
         * The assignment evaluates to true, so every load request counts as accepted.
         */
        @Override protected boolean loadNewAd(Activity activity) { return requested = true; }
        @Override protected boolean isAdLoaded() { return requested; }
        /**
         * Logs "show" on every call, so the log shows where the action ran relative to the ad.
         */
        @Override protected boolean showAd(Activity activity) { log.add("show"); return requested; }
        @Override protected void dropAd() { requested = false; }
    }

    @Test
    public void actionRunsAtTheTimeItsStateSays() {
        TimedInterstitial before = new TimedInterstitial(ActionTiming.BEFORE_AD, log);
        // Makes isAdLoaded true before the show.
        before.requested = true;
        before.showInterstitial(activity, () -> log.add("action"));
        TimedInterstitial after = new TimedInterstitial(ActionTiming.AFTER_SHOW, log);
        after.requested = true;
        after.showInterstitial(activity, () -> log.add("action"));
        assertEquals(Arrays.asList("action", "show", "show", "action"), log);

        log.clear();
        TimedInterstitial onStop = new TimedInterstitial(ActionTiming.ON_STOP, log);
        onStop.requested = true;
        onStop.showInterstitial(activity, () -> log.add("action"));
        onStop.onFinished();
        assertEquals(Arrays.asList("show"), log);
        onStop.onStopped();
        onStop.onStopped();
        assertEquals(Arrays.asList("show", "action"), log);

        log.clear();
        TimedInterstitial either = new TimedInterstitial(ActionTiming.ON_STOP_OR_FINISH, log);
        either.requested = true;
        either.showInterstitial(activity, () -> log.add("action"));
        either.onFinished();
        either.onStopped();
        assertEquals(Arrays.asList("show", "action"), log);
    }

    /**
     * Minimal SlideBanner that can always show, using the platform list-item layout, whose root is
     * a TextView.
     */
    static class TextBanner extends SlideBanner {
        @Override protected boolean canShow() { return true; }
        @Override protected int getLayoutId() { return android.R.layout.simple_list_item_1; }

        @Override
        protected boolean bindView(Activity activity, View view) {
            ((TextView) view).setText("Listen ad-free");
            return true;
        }
    }

    @Test
    public void slideBannerSlidesOutOfItsEdgeAfterTwentySeconds() {
        for (int placement : new int[] { Banners.Position.BOTTOM, Banners.Position.TOP }) {
            adRow.removeAllViews();
            assertTrue(new TextBanner().show(activity, adRow, placement));
            TextView banner = (TextView) adRow.getChildAt(0);
            assertEquals("Listen ad-free", banner.getText().toString());
            idle(19_999);
            assertNull(banner.getAnimation());
            assertEquals(View.VISIBLE, banner.getVisibility());
            // The slide starts at 20 s and runs 500 ms; its end hides the banner.
            idle(501);
            assertEquals(View.GONE, banner.getVisibility());
        }
        // Other placements stay in place.
        adRow.removeAllViews();
        assertTrue(new TextBanner().show(activity, adRow, 7));
        // 30 s is well past the 20.5 s a slide would take, so any scheduled slide would already
        // have hidden the banner.
        idle(30_000);
        assertEquals(View.VISIBLE, adRow.getChildAt(0).getVisibility());
    }

    @Test
    public void slideBannerStaysWhenAnimationsAreOff() {
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertTrue(new TextBanner().show(activity, adRow, Banners.Position.BOTTOM));
        idle(30_000);
        assertNull(adRow.getChildAt(0).getAnimation());
        assertEquals(View.VISIBLE, adRow.getChildAt(0).getVisibility());
        assertFalse(new TextBanner().show(null, adRow, Banners.Position.BOTTOM));
        // Only the first banner was added to the row.
        assertEquals(1, adRow.getChildCount());
    }

    @Test
    public void noOpAdaptersNeverShow() {
        for (SlideBanner banner : Arrays.asList(new NoOpAdAdapterA(), new NoOpAdAdapterB(), new NoOpAdAdapterC(), new NoOpAdAdapterD())) {
            assertFalse(banner.show(activity, adRow, Banners.Position.BOTTOM));
            assertFalse(banner.canShow());
        }
        AdHelper.setupBanner(activity, adRow);
        // setupBanner adds no view to the row.
        assertEquals(0, adRow.getChildCount());
    }
}
