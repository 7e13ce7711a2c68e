/*
 * Passes loaded stream stats and the audio item to setTrackInfoResult on the radio. On error it
 * keeps the returned html in lastBadHtml only for error types -3 and -1, and ignores other error
 * types.
 */
package com.mivorio.dev137436.app217465;

final class TrackMetadataCallback implements MetadataTask.TrackCallback
{
	final Radio25442 radio;
	final AudioItem audioItem;

	TrackMetadataCallback(Radio25442 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(StreamStats result)
	{
		radio.setTrackInfoResult(audioItem, result);
	}

	@Override
	public final void onError(String html, int error_type)
	{
		switch(error_type)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
