/*
 * Builds string parameter maps tagged with a fixed package_name and passes them, with an event
 * name, to a.a; each call first checks a.a() and does nothing while it returns false.
 */
package com.mivorio.dev137436.app217465;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {
    public static boolean isAnalyticsEnabled() {
        return a.a();
    }

    public static void logPageView(final String aClass) {
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev137436.app217465");
            // Null or empty values leave activity_type out, so the event carries only
            // package_name.
            if (aClass != null && aClass.equals("") == false)
                params.put("activity_type",
                        aClass);
            a.a("page_view",
                    params);
        }
    }

    public static void endSession() {
        if (a.a()) a.b();
    }

    public static void logBannerAd() {
        if (a.a()) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev137436.app217465");
            a.a("banner_ad", params);
        }
    }
}
