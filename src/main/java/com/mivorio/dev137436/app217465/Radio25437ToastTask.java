/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25437ToastTask implements Runnable {
    Radio25437ToastTask(Radio25437 radio) {
        this.activity = radio;
    }
    
    final Radio25437 activity;
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
