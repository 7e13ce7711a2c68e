package com.mivorio.dev137436.app217465;

import android.app.Activity;
import android.provider.Settings;

// Where a PopupDisplay sits in its container, and whether it may animate.
public final class PopupConfig {
    private PopupConfig() {
    }

    public static final class Position {
        public static final int BOTTOM = 0;
        public static final int TOP = 1;

        private Position() {
        }
    }

    public static final class Animations {
        private Animations() {
        }

        // Animations run unless the device's animator duration scale is turned off.
        public static boolean isEnabled(Activity activity) {
            return Settings.Global.getFloat(activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
        }
    }
}
