/*
 * Picks a store by device maker and opens store links with a fallback. A caller turns a store
 * sublink such as "details?id=pkg" into a store-specific id or link with the get methods, then
 * passes the result and a fallback address to openLink.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for Market56663 / Market56664. The store is told by the device maker: Amazon
 * devices use the Amazon Appstore, Nokia (Nokia X) devices the Nokia Store, others Google Play.
 */
public final class MarketHelper {

    private static final String DETAILS_ID = "details?id=";

    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternateStore() {
        return "Nokia".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Amazon's id for an app page sublink ("details?id=pkg" gives "android?p=pkg"); "" for
     * sublinks Amazon has no page for (developer pages and others).
     */
    public static String getAmazonAppId(String subLink) {
        // Only the details?id= prefix is replaced; anything after the package, such as "&hl=en",
        // stays in the id.
        return subLink.startsWith(DETAILS_ID) ? "android?p=" + subLink.substring(DETAILS_ID.length()) : "";
    }

    /**
     * The Nokia Store opens app pages through market://details links; other sublinks have no
     * link there (null).
     */
    public static String getAlternateStoreLink(Context context, String subLink) {
        return subLink.startsWith(DETAILS_ID) ? "market://" + subLink : null;
    }

    /**
     * Views uri; when no app handles it, views fallbackUri; when neither opens, shows a toast.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackUri));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
