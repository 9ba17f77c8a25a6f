/*
 * Opens the store page named by a string resource in whichever market applies: Amazon, an
 * alternate market, or Google Play by default. The Amazon and Play branches each build an
 * app-scheme link plus a web fallback and pass both to MarketUtils.openMarketLink.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;
import android.widget.Toast;

public class Market211138
{
    public void runIntent(final Context context)
    {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market211138_sublink);
        if (MarketUtils.isAmazon())
        {
            String amazonSublink = MarketUtils.getAmazonSublink(sublink);
            // An empty Amazon sublink leaves nothing to open, so the user gets a toast instead.
            if (amazonSublink.length() > 0)
            {
                MarketUtils.openMarketLink(context, "amzn://apps/" + amazonSublink, "http://www.amazon.com/gp/mas/dl/" + amazonSublink);
            }
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketUtils.isAlternateMarket())
        {
            String targetLink = MarketUtils.getAlternateMarketLink(context, sublink);
            // A null or empty link is skipped silently, unlike in the Amazon branch.
            if (null != targetLink && !targetLink.equals(""))
                MarketUtils.openMarketLink(context, targetLink, targetLink);
        }
        else
        {
            String uri = "market://" + sublink;
            String webUri;
            // The web prefix depends on the sublink form: a "details?id=x" sublink goes under the
            // store's apps path, "dev?" sublinks use https, and any other form goes under the
            // store root path.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                webUri = "http://play.google.com/store/apps/" + sublink;
            else if (sublink.startsWith("dev?"))
                webUri = "https://play.google.com/store/apps/" + sublink;
            else
                webUri = "http://play.google.com/store/" + sublink;
            MarketUtils.openMarketLink(context, uri, webUri);
        }
    }
}
