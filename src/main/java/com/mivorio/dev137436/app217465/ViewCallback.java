/*
 * Declares callbacks for a visibility change, with the new state, and for being shown.
 */
package com.mivorio.dev137436.app217465;

public interface ViewCallback {
    void onVisibilityChanged(boolean visible);

    void onShown();
}
