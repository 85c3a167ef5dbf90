/*
 * Opens an app-store link whose path comes from a string resource, and picks the target by store:
 * Amazon, an alternate store, or Google Play by default. Each branch hands MarketHelper.openLink a
 * store URI and a web URL.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market56664 {

    public void runIntent(Context context)
    {
        Resources resources = context.getApplicationContext().getResources();
        String subLink = resources.getString(R.string.Market56664_sublink);

        if (MarketHelper.isAmazon())
        {
            String amazonAppId = MarketHelper.getAmazonAppId(subLink);
            // An empty Amazon id means no link can be built, so the user gets a short toast
            // instead.
            if (amazonAppId.length() > 0)
            {
                MarketHelper.openLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isAlternateStore())
        {
            String nokiaAppId = MarketHelper.getAlternateStoreLink(context, subLink);
            // A null or empty result opens nothing and shows no message.
            if ((nokiaAppId != null) && (!nokiaAppId.equals("")))
            {
                MarketHelper.openLink(context, nokiaAppId, nokiaAppId);
            }
        }
        else
        {
            String marketUri = "market://" + subLink;
            String googlePlayUri;
            if ((subLink.startsWith("details?")) || (subLink.startsWith("developer?")))
            {
                googlePlayUri = "http://play.google.com/store/apps/" + subLink;
            }
            else if (subLink.startsWith("dev?"))
            {
                googlePlayUri = "https://play.google.com/store/apps/" + subLink;
            }
            else
            {
                googlePlayUri = "http://play.google.com/store/" + subLink;
            }
            MarketHelper.openLink(context, marketUri, googlePlayUri);
        }

    }
}
