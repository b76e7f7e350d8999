package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's list of tracks with a cursor (the current index) and the shuffle and repeat modes.
 * One instance is shared by a screen and AudioService; it is built from the station's resource
 * arrays by {@link PlaylistExpander} and kept in the station's playlist file by {@link PlaylistFile}.
 *
 * <p>The arrays RadioNNNNNN_track_files, _titles, _descriptions and _types are parallel: entry i
 * of each describes one track. The values of RadioNNNNNN_track_types are:
 * <ul>
 * <li>{@code asset}: the file entry is a file name in the APK assets, relative to the playlist's
 * folder ("RadioNNNNNN/radio_playlist_648075_658380_NNNNNN"); stored uncompressed (.mp3) so that
 * it can be opened with openFd;</li>
 * <li>{@code live}: the file entry is the address of a live stream;</li>
 * <li>{@code playlist}: the file entry is the address of a remote .pls or .m3u file; it must be
 * expanded (fetched over HTTP by the station's PlaylistManager) into the live streams it names,
 * and a station holding one is expandable ({@link #isExpandable});</li>
 * <li>{@code file}: the file entry is the address of a remote file that can be downloaded to the
 * cache.</li>
 * </ul>
 *
 * <p>Advancing: a {@link AdvanceReason#MANUAL} step (the user's "next") always moves on, wrapping
 * from the last track to the first. An {@link AdvanceReason#AUTOMATIC} step (end of track) stays
 * on the track with {@link RepeatMode#ONE_TRACK}, wraps with {@link RepeatMode#ALL_TRACKS} and
 * stops after the last track with {@link RepeatMode#OFF}. With {@link ShuffleMode#SHUFFLE} the
 * next track is drawn at random from those not yet played in this round; a round ends when every
 * track has played.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason {
        /** a step asked for by the user */
        MANUAL,
        /** the end of the current track */
        AUTOMATIC
    }

    /** The folder string of the station, which identifies this playlist. */
    String id;
    String title;
    /** Asset items are opened as folder + "/" + item.uri. */
    String folder;
    String description;
    String author;
    String imageUrl;
    String link;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The state of AudioService while it holds this playlist; the rows show it. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Indices not yet played in the current shuffled round; null outside a round. */
    private List<Integer> unplayed;
    private final Random random = new Random();

    Playlist() {
    }

    /**
     * Called before a screen compares its playlist with the service's. A playlist needs no
     * preparation, so this does nothing.
     */
    static void prepare() {
    }

    /** True when the types array holds an entry that must be expanded (type "playlist"). */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
        if (unplayed != null) {
            unplayed.remove(Integer.valueOf(index));
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the first item that is the same track ({@link AudioItem#isSameAs}), or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), such as a reloaded or re-expanded copy; false for null. */
    boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very object. */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves the cursor to the next track by the modes (see the class comment). Returns false,
     * leaving the cursor, when there is no next track.
     */
    boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        boolean automatic = reason != AdvanceReason.MANUAL;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        boolean wrap = !automatic || repeatMode == RepeatMode.ALL_TRACKS;
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            next = nextShuffled(wrap);
        } else {
            unplayed = null;
            next = currentIndex + 1;
            if (next >= size) {
                next = wrap ? 0 : -1;
            }
        }
        if (next == -1) {
            return false;
        }
        currentIndex = next;
        return true;
    }

    private int nextShuffled(boolean wrap) {
        if (unplayed == null || unplayed.isEmpty()) {
            if (unplayed != null && !wrap) {
                unplayed = null;
                return -1;
            }
            unplayed = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                if (i != currentIndex) {
                    unplayed.add(i);
                }
            }
            if (unplayed.isEmpty()) {
                // a single track that is already current
                unplayed = null;
                return wrap ? currentIndex : -1;
            }
        }
        return unplayed.remove(random.nextInt(unplayed.size()));
    }

    /** Moves the cursor back one track in list order, wrapping from the first to the last. */
    void previous() {
        int size = items.size();
        if (size != 0) {
            currentIndex = currentIndex > 0 ? currentIndex - 1 : size - 1;
        }
    }


    /**
     * Builds a playlist. A screen uses it as a builder: {@link #PlaylistExpander(Context)}, the
     * folder and modes, then {@link #withResources} for a fixed list or nothing for the template
     * that it hands to its PlaylistManager. The manager uses it as an expander:
     * {@link #PlaylistExpander(String, String)} from the template, then {@link #expand} on its
     * worker thread, which fetches the "playlist" entries; {@link #cancel} may come from another
     * thread.
     */
    static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;

        String folder;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String description;
        String author;
        String imageUrl;
        String link;

        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        /** An expander for the playlist of this id (the folder string) and title. */
        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            this.folder = id;
        }

        /** Adds one item per array entry as it stands, without fetching anything. */
        PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        /**
         * Adds one item per array entry, replacing each "playlist" entry with the streams its
         * .pls or .m3u file names. A fetch that fails, or a file naming no stream, makes
         * {@link #build} return null. Stops early once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        List<AudioItem> streams = readPlaylist(files[i], fetch(files[i]), titles[i], descriptions[i]);
                        if (streams.isEmpty()) {
                            failed = true;
                        }
                        items.addAll(streams);
                    } catch (IOException e) {
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                }
            } finally {
                finished = true;
            }
            return this;
        }

        /** The playlist, or null when expanding failed. */
        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection active = connection;
            if (active != null) {
                active.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            connection = conn;
            try {
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = conn.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Reads a .pls or .m3u file (by its first line "[playlist]", else by the address ending
         * .pls) into live items. PLS: "FileN=" lines in the order of N, a "TitleN=" line names
         * entry N; keys are case-insensitive. M3U: each line that is not blank and does not start
         * with '#' is an address; an "#EXTINF:length,title" line names the address after it.
         * Relative addresses are resolved against the file's own address. An entry without its
         * own title takes the title of the array entry.
         */
        static List<AudioItem> readPlaylist(String address, String text, String title, String description)
                throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line = reader.readLine();
            while (line != null && line.trim().length() == 0) {
                line = reader.readLine();
            }
            boolean pls = line != null && line.trim().equalsIgnoreCase("[playlist]")
                    || address.toLowerCase(Locale.US).endsWith(".pls");
            URL base = new URL(address);
            if (pls) {
                TreeMap<Integer, String> files = new TreeMap<Integer, String>();
                TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
                for (; line != null; line = reader.readLine()) {
                    int eq = line.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    TreeMap<Integer, String> target = key.startsWith("file") ? files : key.startsWith("title") ? titles : null;
                    String number = key.replaceFirst("^(file|title)", "");
                    if (target != null && number.matches("[0-9]+")) {
                        target.put(Integer.valueOf(number), value);
                    }
                }
                for (Integer n : files.keySet()) {
                    String entryTitle = titles.get(n);
                    result.add(new AudioItem(new URL(base, files.get(n)).toString(),
                            entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description,
                            AudioItem.TrackType.LIVE));
                }
            } else {
                String entryTitle = null;
                for (; line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        result.add(new AudioItem(new URL(base, line).toString(),
                                entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description,
                                AudioItem.TrackType.LIVE));
                        entryTitle = null;
                    }
                }
            }
            return result;
        }
    }


    /**
     * The station's playlist file, a JSON file of the app's own private files: the save time,
     * the playlist's id, title, folder, metadata and modes, and its items. One instance per load
     * or save; its state may be set to CANCELLED from another thread.
     */
    static class PlaylistFile {

        enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. An empty file leaves no
         * playlist and {@link #hasFailed} true; a file that is not a playlist is an IOException.
         */
        void load(Context context, String filename) throws IOException {
            if (!begin(LoaderState.LOADING)) {
                return;
            }
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            if (text.trim().length() == 0) {
                finish(LoaderState.FAILED);
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.fromString(o.getString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("not a playlist file: " + filename, e);
            }
            finish(LoaderState.DONE);
        }

        /** The loaded playlist, or null. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the held playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            if (!begin(LoaderState.SAVING)) {
                throw new InterruptedIOException("save cancelled");
            }
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.toString());
                    array.put(o);
                }
                json.put("items", array);
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(LoaderState.DONE);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        /** Moves to the running state unless cancelled meanwhile. */
        private synchronized boolean begin(LoaderState running) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = running;
            return true;
        }

        /** Moves to the end state unless cancelled meanwhile. */
        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }
    }


    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
