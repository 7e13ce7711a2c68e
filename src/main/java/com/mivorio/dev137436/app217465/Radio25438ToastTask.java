/*
 * A Runnable that closes dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast over Radio25438.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25438ToastTask implements Runnable {

    final Radio25438 this$0;

    Radio25438ToastTask(Radio25438 radio25438) {
        this.this$0 = radio25438;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
