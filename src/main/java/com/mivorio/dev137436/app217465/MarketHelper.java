package com.mivorio.dev137436.app217465;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the Market items. This build is for Google Play: the Amazon and Bazaar stores are off.
 */
public class MarketHelper {

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isBazaar() {
        return false;
    }

    /** The package name of a "details?id=" sublink, or "" for any other sublink. */
    public static String getAmazonPackageName(String sublink) {
        return sublink.startsWith("details?id=") ? sublink.substring("details?id=".length()) : "";
    }

    /** The Bazaar URI of a "details?id=" sublink, or null for any other sublink. */
    public static String getBazaarUri(Context context, String sublink) {
        String packageName = getAmazonPackageName(sublink);
        return packageName.length() > 0 ? "bazaar://details?id=" + packageName : null;
    }

    /** Opens the store app's link, else the web page, else shows a toast. */
    public static void openMarketLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
