/*
 * Implements b: passes package_name with the package name to a.a, then sends an app_launch event
 * carrying that same single parameter.
 */
package com.mivorio.dev137436.app217465;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements b {

    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev137436.app217465");
        final Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev137436.app217465");
        a.a("app_launch", params);
    }
}
