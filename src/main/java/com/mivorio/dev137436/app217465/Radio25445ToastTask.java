/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25445ToastTask implements Runnable {
	final Radio25445 radio;

	Radio25445ToastTask(Radio25445 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
