/*
 * Opens the store page named by the Market56663_sublink string, choosing the isAmazon branch, an
 * alternate store, or the market scheme with a web fallback.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.widget.Toast;

public class Market56663
{
    public void runIntent(Context context)
    {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Market56663_sublink);

        if (MarketHelper.isAmazon())
        {
            String id = MarketHelper.getAmazonAppId(sublink);
            // An empty id shows a toast instead of opening a link.
            if (id.length() > 0)
                MarketHelper.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketHelper.isAlternateStore())
        {
            String link = MarketHelper.getAlternateStoreLink(context, sublink);
            // A null or empty link opens nothing and shows no message.
            if (link != null && !link.equals(""))
                MarketHelper.openLink(context, link, link);
        }
        else
        {
            // Sublinks starting with details? or developer? fall back to the web store's apps
            // path, dev? ones to that path over https, and any other sublink to the store root.
            boolean isSublink = sublink.startsWith("details?") || sublink.startsWith("developer?");
            MarketHelper.openLink(context, "market://" + sublink, isSublink ?
                "http://play.google.com/store/apps/" + sublink :
                sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink :
                        "http://play.google.com/store/" + sublink);
        }
    }
}
