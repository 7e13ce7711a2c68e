package com.mivorio.dev137436.app217465;

import android.widget.Toast;

/**
 * <p>Removes the loading dialog and tells the user that no track information
 * could be obtained.</p>
 */
final class Radio25436_TrackInfoErrorRunnable implements Runnable {

	final Radio25436 radio;
	
	/**
	 * Constructs a new <em>Radio25436_TrackInfoErrorRunnable</em> instance.
	 * @param context A reference to a <em>Radio25436</em> instance
	 */
	Radio25436_TrackInfoErrorRunnable(Radio25436 context) {
		this.radio = context;
	}

	@Override
	public final void run() {
		// Only the dialog is removed. The track info fields on radio are left as they were.
		radio.removeDialog(3);
		// Toast.makeText needs a Looper thread, so this must run on the UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
