package com.mivorio.dev137436.app217465;

/**
 * Receives the results of a MetadataTask for one AudioItem.
 */
final class Radio25436_LoadListener implements MetadataTask.TrackCallback {
	
	final Radio25436 radio;
	final AudioItem item;
	
	/**
	 * Constructs a new <em>Radio25436_LoadListener</em> instance.
	 * @param context The current Radio25436 instance.
	 * @param item The AudioItem which this LoadListener receives results for.
	 */
	Radio25436_LoadListener(Radio25436 context, AudioItem item) {
		this.radio = context;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStats checkResult) {
		// The listener is bound to one item, so every result is checked against that item.
		radio.checkForPlaylist(item, checkResult);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message.
		switch(errorCode) {
			case -3:
			case -1:
				// Each matching error overwrites the previous message. Errors with any other code
				// are dropped without a trace.
				radio.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
