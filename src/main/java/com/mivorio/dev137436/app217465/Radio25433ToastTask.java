/*
 * Runnable that removes dialog 3 and shows a long toast on the radio context saying track info
 * could not be obtained.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25433ToastTask
implements Runnable
{
    final Radio25433 radio;
    
    Radio25433ToastTask(final Radio25433 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Track fields are left as they were.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
