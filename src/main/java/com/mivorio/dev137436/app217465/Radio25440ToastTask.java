/*
 * A Runnable that closes dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast over Radio25440.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25440ToastTask implements Runnable {
	final Radio25440 radio;

	Radio25440ToastTask(final Radio25440 r) {
		radio = r;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
	    Toast.makeText(radio, 
 	    		   R.string.unable_to_get_track_info, 
 	    		   Toast.LENGTH_LONG).show();
	}
	
}
