package com.mivorio.dev137436.app217465;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP helpers for FileDownloader and SetRingtoneService.
 */
public final class HttpUtils
{
    /**
     * Told about each block written to the file. onDataWritten gets the size of the block,
     * onProgress then gets the expected length of the whole file (-1 when the server sends none)
     * and returns true to stop the download.
     */
    public interface DownloadCallback
    {
        boolean onProgress(long currentTotal);

        void onDataWritten(long bytes);
    }

    private HttpUtils()
    {
    }

    /**
     * Opens and connects to url. Returns null when url is not an http or https address. A reply
     * other than 2xx is thrown as an IOException. Null acceptHeader or userAgent leaves that
     * header out.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeoutMs, final int readTimeoutMs) throws IOException
    {
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
        {
            return null;
        }
        final HttpURLConnection conn = (HttpURLConnection)connection;
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
        {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null)
        {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.connect();
        final int code = conn.getResponseCode();
        if (code < 200 || code >= 300)
        {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
        }
        return conn;
    }

    /**
     * True when the reply's content type (without parameters such as charset) is one of mimeTypes,
     * compared without regard to case.
     */
    public static boolean hasContentType(final HttpURLConnection conn, final Collection<String> mimeTypes)
    {
        String type = conn.getContentType();
        if (type == null)
        {
            return false;
        }
        final int semicolon = type.indexOf(';');
        if (semicolon >= 0)
        {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (final String mimeType : mimeTypes)
        {
            if (mimeType != null && type.equals(mimeType.trim().toLowerCase(Locale.US)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the reply body into file and disconnects. When the callback asks to stop, or reading
     * fails, the partly written file is deleted, so an unfinished download never stands for a
     * finished one.
     */
    public static void writeToFile(final HttpURLConnection conn, final File file, final DownloadCallback callback) throws IOException
    {
        final long total = conn.getContentLength();
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[4096];
            int count;
            boolean stop = false;
            while (!stop && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                if (callback != null)
                {
                    callback.onDataWritten(count);
                    stop = callback.onProgress(total);
                }
            }
            complete = !stop;
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
            if (in != null)
            {
                in.close();
            }
            conn.disconnect();
            if (!complete)
            {
                file.delete();
            }
        }
    }
}
