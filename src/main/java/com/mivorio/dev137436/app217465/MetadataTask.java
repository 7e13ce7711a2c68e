package com.mivorio.dev137436.app217465;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast statistics: the page /7.html on the stream's host and port,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE. Executed with the stream url. A failed lookup reports the url with a code through
 * onError and then delivers StreamStats.empty(); a cancelled one reports -2 only.
 */
public class MetadataTask extends AsyncTask<String, Void, StreamStats> implements Cancellable {

    public interface TrackCallback {
        void onLoaded(StreamStats stats);

        void onError(String url, int code);
    }

    /** The server could not be reached or did not answer 200. */
    private static final int ERROR_NETWORK = -1;
    /** The lookup was cancelled. */
    private static final int ERROR_CANCELLED = -2;
    /** The page was not a statistics page. */
    private static final int ERROR_PARSE = -3;

    private final TrackCallback callback;
    private String url;
    private int error;

    public MetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer the statistics page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NETWORK;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        StreamStats stats = parse(page);
        if (stats == null) {
            error = ERROR_PARSE;
        }
        return stats;
    }

    /**
     * The seven fields of the page body; the song title may itself hold commas. Null when the page
     * is not a statistics page.
     */
    static StreamStats parse(String page) {
        String body = page;
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start != -1 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6] : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            callback.onError(url, error);
            stats = StreamStats.empty();
        }
        callback.onLoaded(stats);
    }

    @Override
    protected void onCancelled(StreamStats stats) {
        callback.onError(url, ERROR_CANCELLED);
    }
}
