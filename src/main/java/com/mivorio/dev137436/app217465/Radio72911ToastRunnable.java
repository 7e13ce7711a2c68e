/*
 * Closes dialog 3 on the given Radio72911 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio72911ToastRunnable implements Runnable {
	final Radio72911 radio;

	Radio72911ToastRunnable(Radio72911 r) { 
		radio = r; 
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();			
	}
}
