/*
 * Reads the tag metadata of one asset sound on a worker thread and passes the result to the
 * callback on the main thread. A null result means the sound could not be read. Tag extraction
 * itself is delegated to UrlMetadataTask.readTags.
 */
package com.mivorio.dev137436.app217465;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets, executed with its AssetFileDescriptor.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancellable {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UrlMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives null instead of an exception.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
