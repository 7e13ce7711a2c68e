package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.widget.Toast;

public class Market208688
{
    public void runIntent(final Context context)
    {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Market208688_sublink);
        if (MarketHelper.isAmazon())
        {
            final String packageName = MarketHelper.getAmazonPackageName(sublink);
            // An empty package name shows a toast instead of opening anything.
            if (packageName.length() > 0)
            {
                MarketHelper.openMarketLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isBazaar())
        {
            final String cafebazaarUri = MarketHelper.getBazaarUri(context, sublink);
            // A null or empty Bazaar URI does nothing at all, with no toast.
            if (cafebazaarUri != null && !cafebazaarUri.equals(""))
            {
                MarketHelper.openMarketLink(context, cafebazaarUri, cafebazaarUri);
            }
        }
        else
        {
            final String marketDetailsUrl = "market://" + sublink;
            final String playStoreUrl = !sublink.startsWith("details?") && !sublink.startsWith("developer?") ?
                                        sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink :
                                        "http://play.google.com/store/" + sublink :
                                        "http://play.google.com/store/apps/" + sublink;
            MarketHelper.openMarketLink(context, marketDetailsUrl, playStoreUrl);
        }
    }
}
