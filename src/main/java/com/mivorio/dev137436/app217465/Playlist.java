package com.mivorio.dev137436.app217465;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one Radio screen, with the selected track and the shuffle and repeat modes.
 * Instances are handed between threads through the playlist managers' static field; they are
 * never parcelled.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a press of "next"; COMPLETED is the end of the current track, which ONE_TRACK
     * repeats.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * The key: "RadioNNNNN/radio_playlist_...". Two playlists with the same id are the same
     * playlist.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String website;
    public String category;
    public String copyright;
    public String genre;
    public String album;
    public String artist;
    public String tag;
    public String defaultDescription;
    public String playOrder;
    public String mode;
    public String flag;
    public String sortOrder;
    public String metadata;
    public String options;
    public String attributes;
    public String extras;
    public String metadataFixers;
    public String regExps;
    public String idsAndContentTypes;
    public boolean fadeEnabled;
    public boolean skipEnabled;
    public boolean visible;
    public int trackLimit;
    public int version;
    public long createdTime;
    public long lastUpdated;
    /**
     * The asset sub-folder that asset tracks' urls are relative to.
     */
    public String folder;
    /**
     * The activity that owns the playlist.
     */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /**
     * The play order while shuffling: a permutation of the track indexes.
     */
    private List<Integer> shuffleOrder;
    private final Random random = new Random();

    Playlist() {
    }

    /**
     * Called before comparing playlists; there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when one of the track types is a PLAYLIST entry, which the playlist manager must
     * expand over the network.
     */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
        for (final String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.StreamType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same playlist: same id.
     */
    public boolean isSameAs(final Playlist other) {
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * The same object; two instances of one playlist do not match.
     */
    public boolean matches(final Object other) {
        return this == other;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * The url of track index, or null when the index is out of range.
     */
    public String getUrl(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(final int index) {
        return index == this.currentIndex;
    }

    /**
     * Selects a track (or none with -1) without playing it.
     */
    public void setCurrentIndex(final int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String url) {
        for (int i = 0; i < this.items.size(); i++) {
            if (url != null && url.equals(this.items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the play order. Past the last track ALL_TRACKS starts over
     * (reshuffled when shuffling); otherwise "next" stays on the last track and a completed last
     * track leaves no track selected. ONE_TRACK keeps a completed track selected.
     */
    public void advance(final AdvanceReason reason) {
        final int size = this.items.size();
        if (size == 0) {
            return;
        }
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(this.currentIndex);
        if (position < 0) {
            this.currentIndex = order.get(0);
        } else if (position + 1 < size) {
            this.currentIndex = order.get(position + 1);
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                // A new round: a new permutation, with the track just played last.
                final Integer last = this.currentIndex;
                this.currentIndex = -1;
                this.shuffleOrder = null;
                final List<Integer> round = playOrder();
                round.remove(last);
                round.add(last);
                this.currentIndex = round.get(0);
            } else {
                this.currentIndex = order.get(0);
            }
        } else if (reason == AdvanceReason.COMPLETED) {
            this.currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track in the play order. Before the first track ALL_TRACKS wraps to
     * the last one; otherwise it stays on the first.
     */
    public void previous() {
        final int size = this.items.size();
        if (size == 0) {
            return;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(this.currentIndex);
        if (position < 0) {
            this.currentIndex = order.get(0);
        } else if (position > 0) {
            this.currentIndex = order.get(position - 1);
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = order.get(size - 1);
        }
    }

    /**
     * Track order for the shuffle mode: the list order, or a random permutation kept until the
     * tracks run out. A new permutation starts with the selected track.
     */
    private List<Integer> playOrder() {
        final int size = this.items.size();
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            final List<Integer> order = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                order.add(i);
            }
            return order;
        }
        if (this.shuffleOrder == null || this.shuffleOrder.size() != size) {
            final List<Integer> order = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                if (i != this.currentIndex) {
                    order.add(i);
                }
            }
            Collections.shuffle(order, this.random);
            if (isValidIndex(this.currentIndex)) {
                order.add(0, this.currentIndex);
            }
            this.shuffleOrder = order;
        }
        return this.shuffleOrder;
    }

    /**
     * Builds a playlist: from the screen's four parallel arrays (fromResources), or, in a
     * playlist manager, from the arrays with PLAYLIST entries fetched over http (addTracks).
     * cancel() may be called from another thread while addTracks runs.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String website;
        public String category;
        public String copyright;
        public String genre;
        public String album;
        public String artist;
        public String tag;
        public String defaultDescription;
        public String playOrder;
        public String mode;
        public String flag;
        public String sortOrder;
        public String metadata;
        public String options;
        public String attributes;
        public String extras;
        public String metadataFixers;
        public String regExps;
        public String idsAndContentTypes;
        public boolean fadeEnabled;
        public boolean skipEnabled;
        public boolean visible;
        public int trackLimit;
        public int version;
        public long createdTime;
        public long lastUpdated;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return this.pending;
        }

        public boolean isRunning() {
            return this.running;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Adds the tracks listed in the four parallel string arrays (files, titles, descriptions,
         * track types), reading no network: for lists without PLAYLIST entries.
         */
        public PlaylistBuilder fromResources(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int trackTypesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per index of the parallel arrays. A PLAYLIST entry's .m3u is fetched and
         * its entries added in its place ("#EXTINF:-1" marks a live stream). The cancel flag is
         * polled between tracks; a failed fetch makes build() return null.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            this.pending = false;
            this.running = true;
            try {
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    final AudioItem.StreamType type = parseType(trackTypes[i]);
                    if (type == AudioItem.StreamType.PLAYLIST) {
                        addPlaylistEntries(files[i], descriptions[i]);
                    } else {
                        this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.failed = true;
            } finally {
                this.running = false;
            }
            return this;
        }

        private static AudioItem.StreamType parseType(final String name) {
            for (final AudioItem.StreamType type : AudioItem.StreamType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return AudioItem.StreamType.FILE;
        }

        private void addPlaylistEntries(final String playlistUrl, final String description) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !this.cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        final String duration = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        live = duration.startsWith("-");
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        this.items.add(new AudioItem(line, entryTitle != null ? entryTitle : line, description,
                                live ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Null when a PLAYLIST entry could not be fetched.
         */
        public Playlist build() {
            if (this.failed) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.imageUrl = this.imageUrl;
            playlist.website = this.website;
            playlist.category = this.category;
            playlist.copyright = this.copyright;
            playlist.genre = this.genre;
            playlist.album = this.album;
            playlist.artist = this.artist;
            playlist.tag = this.tag;
            playlist.defaultDescription = this.defaultDescription;
            playlist.playOrder = this.playOrder;
            playlist.mode = this.mode;
            playlist.flag = this.flag;
            playlist.sortOrder = this.sortOrder;
            playlist.metadata = this.metadata;
            playlist.options = this.options;
            playlist.attributes = this.attributes;
            playlist.extras = this.extras;
            playlist.metadataFixers = this.metadataFixers;
            playlist.regExps = this.regExps;
            playlist.idsAndContentTypes = this.idsAndContentTypes;
            playlist.fadeEnabled = this.fadeEnabled;
            playlist.skipEnabled = this.skipEnabled;
            playlist.visible = this.visible;
            playlist.trackLimit = this.trackLimit;
            playlist.version = this.version;
            playlist.createdTime = this.createdTime;
            playlist.lastUpdated = this.lastUpdated;
            playlist.folder = folderOf(this.id);
            playlist.className = this.className;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items.addAll(this.items);
            return playlist;
        }
    }

    /**
     * The asset folder is the id's first path segment: "Radio25433/radio_playlist_..." gives
     * "Radio25433".
     */
    static String folderOf(final String id) {
        if (id == null) {
            return "";
        }
        final int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * One playlist saved as JSON in the app's files directory, with the time it was saved.
     * load and save run on a playlist manager's worker thread; state may be set to CANCELLED from
     * the main thread.
     */
    public static class PlaylistFile {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * The file was read but is not a playlist.
         */
        public boolean isFailed() {
            return this.state == LoaderState.FAILED;
        }

        private void finish(final LoaderState end) {
            if (this.state != LoaderState.CANCELLED) {
                this.state = end;
            }
        }

        /**
         * Throws FileNotFoundException when nothing was saved under fileName yet.
         */
        public void load(final Context context, final String fileName) throws IOException {
            if (this.state == LoaderState.CANCELLED) {
                return;
            }
            this.state = LoaderState.RUNNING;
            final StringBuilder text = new StringBuilder();
            final InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                final char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) > 0 && this.state != LoaderState.CANCELLED) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                this.json = new JSONObject(text.toString());
                this.lastModified = this.json.getLong("savedTime");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist getPlaylist(final Context context) {
            if (this.json == null || this.state != LoaderState.DONE) {
                return null;
            }
            try {
                final Playlist result = new Playlist();
                result.id = this.json.optString("id", null);
                result.title = this.json.optString("title", null);
                result.description = this.json.optString("description", null);
                result.author = this.json.optString("author", null);
                result.imageUrl = this.json.optString("imageUrl", null);
                result.folder = this.json.optString("folder", "");
                result.className = this.json.optString("className", null);
                result.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
                final JSONArray tracks = this.json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                result.setCurrentIndex(this.json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(final Context context, final String fileName) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                final JSONObject out = new JSONObject();
                out.put("savedTime", System.currentTimeMillis());
                out.put("id", this.playlist.id);
                out.put("title", this.playlist.title);
                out.put("description", this.playlist.description);
                out.put("author", this.playlist.author);
                out.put("imageUrl", this.playlist.imageUrl);
                out.put("folder", this.playlist.folder);
                out.put("className", this.playlist.className);
                out.put("shuffleMode", this.playlist.shuffleMode.name());
                out.put("repeatMode", this.playlist.repeatMode.name());
                out.put("currentIndex", this.playlist.getCurrentIndex());
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : this.playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                final OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }
    }
}
