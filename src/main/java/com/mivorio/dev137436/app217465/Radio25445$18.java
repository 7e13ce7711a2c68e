package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25445$18 implements Runnable {
	final Radio25445 this$0;

	Radio25445$18(Radio25445 radio) {
		super();
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
