/*
 * Tests the two market-link launchers, Market56663 and Market56664, by recording the VIEW intents
 * they start. The tests choose which links can resolve, and which device manufacturer is reported,
 * and check what each launcher does. A launcher may open its store link, fall back to a web link,
 * show the "unable to open" toast, or do nothing. nextLink pops the activity starts that the
 * shadow application recorded, one per call.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private static final String PKG = "com.mivorio.dev137436.app218323";
    /**
     * A field initializer, so JUnit's fresh instance per test gets the application of that test's
     * run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String nextLink() {
        // Each call removes one recorded start, so a second call returning null proves only one
        // activity was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null)
            return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Only links this app can resolve open; others throw ActivityNotFoundException. */
    private void onlyResolvable(String link) {
        // With activity checking on, a start whose intent nothing resolves throws
        // ActivityNotFoundException instead of being recorded. The resolve info below makes
        // exactly this one link resolvable.
        shadowOf(app).checkActivities(true);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void playOpensMarketLink() {
        new Market56663().runIntent(app);
        assertEquals("market://details?id=" + PKG, nextLink());
    }

    @Test
    public void playFallsBackToWebLink() {
        // Only the web link can resolve, so the market-scheme attempt fails and the launcher must
        // fall back to it.
        onlyResolvable("http://play.google.com/store/apps/developer?id=Mivorio");
        new Market56664().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", nextLink());
        // The failed market attempt must not leave a second recorded start.
        assertNull(nextLink());
    }

    @Test
    public void noStoreAndNoBrowserShowsToast() {
        // Nothing resolves at all, so neither the store link nor a fallback can open and only the
        // toast remains.
        shadowOf(app).checkActivities(true);
        new Market56663().runIntent(app);
        assertNull(nextLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonOpensAmazonLinkOrFallsBack() {
        // The manufacturer value changes the link scheme: Market56663 then builds its store link
        // from the package id.
        ShadowBuild.setManufacturer("Amazon");
        new Market56663().runIntent(app);
        assertEquals("amzn://apps/android?p=" + PKG, nextLink());

        // The store scheme is now unresolvable, so the launcher falls back to the web form of the
        // same link.
        onlyResolvable("http://www.amazon.com/gp/mas/dl/android?p=" + PKG);
        new Market56663().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG, nextLink());
    }

    @Test
    public void amazonWithoutIdShowsToast() {
        ShadowBuild.setManufacturer("Amazon");
        // Under this manufacturer Market56664 has no link it can open, so the test expects no
        // start and the toast instead.
        new Market56664().runIntent(app);
        assertNull(nextLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsLinkOrNothing() {
        // A different manufacturer keeps Market56663 on the market link, while Market56664 opens
        // nothing and shows no toast at all.
        ShadowBuild.setManufacturer("Nokia");
        new Market56663().runIntent(app);
        assertEquals("market://details?id=" + PKG, nextLink());

        new Market56664().runIntent(app);
        assertNull(nextLink());
        assertNull(ShadowToast.getLatestToast());
    }
}
