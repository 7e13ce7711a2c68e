/*
 * Reads the title, artist, album and year tags of a sound at a url on a background thread and
 * hands them to a callback on the main thread. doInBackground opens the url in a
 * MediaMetadataRetriever, readTags copies the four tags into a new TrackInfo, and onPostExecute
 * passes that result, or null when opening or reading threw, to the callback.
 */
package com.mivorio.dev137436.app217465;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a sound file on the web, executed with its url.
 */
public class UrlMetadataTask extends AsyncTask<String, Void, TrackInfo> implements Cancellable {

    private final TrackInfoCallback callback;

    public UrlMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url passed to execute is read; the empty map sends no extra request
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs after either return, so the retriever is released whether the tags were
                // read or not.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
