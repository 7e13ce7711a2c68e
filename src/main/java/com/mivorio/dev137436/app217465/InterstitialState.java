package com.mivorio.dev137436.app217465;

/**
 * States an interstitial helper reports through getState().
 */
public final class InterstitialState {

    public static final int UNAVAILABLE = 0;
    public static final int SHOWN = 1;
    public static final int CLOSED = 2;
    public static final int ITEM_LIMIT = 3;

    private InterstitialState() {
    }
}
