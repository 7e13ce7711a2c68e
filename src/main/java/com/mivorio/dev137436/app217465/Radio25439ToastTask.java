/*
 * Closes progress dialog 3 on the Radio25439 activity, then shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25439ToastTask implements Runnable {
    final Radio25439 activity;

    Radio25439ToastTask(Radio25439 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
