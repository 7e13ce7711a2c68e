// Stand-in for the analytics service's agent class (the service itself is not rebuilt), under the
// names the app calls. No analytics session is ever active here, so the app's callers log nothing.
package com.flurry.android;

import java.util.Map;

public final class a {
    private a() {
    }

    /** Whether an analytics session is active: never, here. */
    public static boolean a() {
        return false;
    }

    /** Logs an event with its parameters: without a session there is nowhere to send it. */
    public static void a(String event, Map<String, String> parameters) {
    }

    /** Adds a property to the session: without a session there is none to add it to. */
    public static void a(String name, String value) {
    }

    /** Ends the session: there is none to end. */
    public static void b() {
    }
}
