/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * Radio25441 as the Context.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25441TrackInfoError implements Runnable {
    final Radio25441 radio;

    Radio25441TrackInfoError(Radio25441 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
