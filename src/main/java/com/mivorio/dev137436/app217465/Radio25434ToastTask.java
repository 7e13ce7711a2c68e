/*
 * A Runnable that closes dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25434ToastTask implements Runnable {
     Radio25434ToastTask(Radio25434 radio) {
        super();
        this.radio = radio;
    }
    
    @Override public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Radio25434 radio;
}
