// Stand-in for the analytics service's listener interface (the service itself is not rebuilt), under
// the names the app calls. Since the stand-in agent never starts a session, nothing calls it.
package com.flurry.android;

public interface b {
    /** Called when an analytics session has started. */
    void a();
}
