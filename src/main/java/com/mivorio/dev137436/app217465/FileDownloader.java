/*
 * Runs queued download requests on a background worker thread. onHandleIntent reads the source
 * URI, target path and options from each intent. downloadFile resolves the output file, holds a
 * Wi-Fi lock, opens the connection through HttpUtils and writes the body while ProgressListener
 * relays progress. Outcomes go out as broadcasts keyed by the source URI. A CANCEL intent is acted
 * on in onStartCommand on the main thread: it sets the cancelled flags on the service and on the
 * current listener, and onHandleIntent later checks them.
 */
package com.mivorio.dev137436.app217465;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * The URI of the request in progress, written on the worker thread and read by onStartCommand
     * on the main thread to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; kept here so a cancel or onDestroy can reach the one that is
     * running.
     */
    ProgressListener listener;

    /**
     * Counts bytes written for one source URI and turns each progress callback into a PROGRESS
     * broadcast.
     */
    private final class ProgressListener implements HttpUtils.DownloadCallback
    {
        private long downloadedBytes;
        private String fromUri;
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker reads it, hence
         * volatile.
         */
        volatile boolean cancelled;

        ProgressListener(final String fromUri)
        {
            super();
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(final long currentTotal)
        {
            // Once cancelled, no further PROGRESS broadcasts are sent, and the flag is returned so
            // the cancel is reported back on the very next progress call.
            if (!this.cancelled)
            {
                FileDownloader.this.broadcastProgress(this.fromUri, this.downloadedBytes, currentTotal);
            }
            return this.cancelled;
        }

        @Override
        public final void onDataWritten(final long bytesWritten)
        {
            // Running sum across writes: writes of 4096 and 1000 bytes make the next PROGRESS
            // report 5096.
            this.downloadedBytes += bytesWritten;
        }
    }

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, whether it already existed or was just written. Returns null if
     * either argument is null, or after any IOException, which has already been broadcast as
     * ERROR.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean replaceExisting)
    {
        if (fromUri != null && toPath != null)
        {
            File outputFile = new File(toPath);
            // When toPath is a directory, the file name is guessed from the URI and placed inside
            // it. A name that cannot be guessed throws, and that exception is not caught here.
            if (outputFile.isDirectory())
            {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null)
                {
                    outputFile = new File(outputFile, filename);
                }
                else
                {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
            }

            // With replaceExisting false, an existing file is returned untouched and no connection
            // is made.
            if (replaceExisting || !outputFile.exists())
            {
                // Keep Wi-Fi awake while the download runs
                final WifiManager wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try
                {
                    if (wifiLock != null)
                    {
                        // Not reference counted, so the single release in finally frees it however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (final UnsupportedOperationException e)
                        {
                            // A failed acquire is only logged; the download goes ahead without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    final String path = outputFile.getAbsolutePath();
                    // Sent before connecting, so receivers learn the resolved absolute path even
                    // if the download then fails.
                    this.broadcastDownloading(fromUri, path);
                    // A new listener per download makes the byte count start at zero.
                    this.listener = new ProgressListener(fromUri);
                    if (fromUri == null)
                    {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    final HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (conn != null)
                    {
                        // The content-type check runs only when a list is given. A match throws
                        // FileNotFoundException, which is an IOException, so it ends in the catch
                        // below as an ERROR broadcast.
                        if (unacceptableMimeTypes == null || !HttpUtils.hasContentType(conn, unacceptableMimeTypes))
                        {
                            HttpUtils.writeToFile(conn, outputFile, this.listener);
                        }
                        else
                        {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    else
                    {
                        // Without a connection nothing was written, so this is an error too.
                        throw new IOException("Unable to connect: " + fromUri);
                    }
                    return outputFile;
                }
                catch (final IOException e)
                {
                    // Every I/O failure is turned into an ERROR broadcast with its message, and
                    // the method then falls through to return null.
                    e.printStackTrace();
                    this.broadcastError(fromUri, e.getMessage());
                }
                finally
                {
                    // The isHeld check covers the case where acquire threw and the lock was never
                    // taken.
                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
            else
            {
                return outputFile;
            }
        }
        return null;
    }

    /**
     * Receivers match on the action plus the DEFAULT category, and every broadcast here adds that
     * category.
     */
    private void broadcastError(final String uri, final String msg)
    {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev137436.app217465.extra.ERROR_MESSAGE", msg);
        this.sendBroadcast(i);
    }

    /**
     * progress is the byte count summed by the listener; total is the value the callback received.
     */
    private void broadcastProgress(final String uri, final long progress, final long total)
    {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev137436.app217465.extra.PROGRESS_BYTES", progress);
        i.putExtra("com.mivorio.dev137436.app217465.extra.TOTAL_BYTES", total);
        this.sendBroadcast(i);
    }

    private void broadcastDownloading(final String fromUri, final String outputPath)
    {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", outputPath);
        this.sendBroadcast(i);
    }

    private void broadcastCancelled(final String fromUri)
    {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(i);
    }

    @Override
    public void onDestroy()
    {
        // Flags the running download so it stops at its next progress callback.
        this.cancelled = true;
        if (this.listener != null)
        {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A CANCEL request was handled in onStartCommand. It only passes through the queue so the
        // service stops when the queue is empty; it is no download with missing extras.
        if ("com.mivorio.dev137436.app217465.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        // Required extras
        this.fromUri = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.TO_PATH");

        // Optional extras
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app217465.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean replaceExisting = intent.getBooleanExtra("com.mivorio.dev137436.app217465.extra.OVERWRITE", true);

        if (this.fromUri != null && toPath != null)
        {
            // Download requested file
            final File file = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, replaceExisting);
            // The flag is checked only after downloadFile returns. A null file without a cancel
            // sends nothing more, because with both extras present null only comes after an ERROR
            // broadcast.
            if (!this.cancelled)
            {
                if (file != null)
                {
                    // AUTOPLAY defaults to false and is only passed through in the DOWNLOADED
                    // broadcast.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", false);
                    this.broadcastDownloaded(this.fromUri, file.getAbsolutePath(), autoplay);
                }
            }
            else
            {
                this.broadcastCancelled(this.fromUri);
            }
        }
        else
        {
            // fromUri may be null here, so the ERROR broadcast can carry a null URI.
            this.broadcastError(this.fromUri, this.getString(R.string.error_invalid_parameters));
        }
    }

    private void broadcastDownloaded(final String uri, final String path, final boolean autoplay)
    {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app217465.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app217465.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev137436.app217465.extra.TO_PATH", path);
        i.putExtra("com.mivorio.dev137436.app217465.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app217465.FileDownloader.action.CANCEL"))
            {
                final String id = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.FROM_URI");
                // A null id cancels whatever is running. A non-empty id cancels only if it equals
                // the current fromUri. An empty string cancels nothing.
                if (id == null || (id.length() > 0 && id.equals(this.fromUri)))
                {
                    this.cancelled = true;
                    if (this.listener != null)
                    {
                        this.listener.cancelled = true;
                    }
                    // Carries the current fromUri, which is null if no download has started yet.
                    this.broadcastCancelled(this.fromUri);
                    this.stopSelf();
                }
            }
        }
        // The intent, CANCEL included, is still handed to IntentService to be queued;
        // onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
