/*
 * Models a station's track list with a cursor, and builds, saves and reloads it. Playlist keeps an
 * unmodifiable copy of its items and moves the cursor through previous() and advance(), tracking
 * played indices for shuffle rounds. PlaylistExpander turns the station's parallel string arrays
 * into items on a worker thread, replacing each M3U or PLS file with the streams it lists. Its
 * build() then copies its settings into a new Playlist. PlaylistLoader writes a Playlist as JSON
 * through a temporary file and reads it back in two phases under an atomic state. Both share
 * readText() for byte-capped UTF-8 reads.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of {@link AudioItem}s with a cursor (the current track), a play order and a
 * repeat mode. Lists are made by {@link PlaylistExpander} from a station's four string arrays
 * ({@code R.array.RadioNNNNNN_track_files, _titles, _descriptions, _types}; the type codes are
 * {@code "stream"}, {@code "asset"}, {@code "file"} and {@code "playlist"}, see
 * {@link AudioItem.Type}), or read back by {@link PlaylistLoader} from the station's
 * {@code RadioNNNNNN_playlist.json}.
 */
public class Playlist {

    /**
     * Chosen per playlist. advance() branches on it, while previous() always steps back by index
     * whatever the order.
     */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /**
     * Only affects AUTOMATIC advances; a MANUAL advance wraps around regardless.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: the user asked (MANUAL), or the current track ended (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** How the list was made: AUTOMATIC = from the station's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The station's activity class name, which the playback notification reopens. */
    public String id;
    public String name;
    /** Asset items are opened as {@code folder + "/" + uri}. */
    public String folder;
    public String subtitle;
    public String icon;
    public String color;
    // Radio229534's and Radio229536's managers copy these through an expansion.
    public String radioPageUrl;
    public String descSource;
    public String titleSource;
    public String trackTypeSource;
    public String shuffleMode;
    public int position;
    // Copied through by Radio229538's and Radio229539's managers.
    public String mode;
    public String format;
    public String options;
    public String description;
    public String imageUrl;
    public String genre;
    public String creationTime;
    // Copied through by Radio229540's and Radio229543's managers.
    public String category;
    public String homepage;
    public String language;
    public String author;
    public String link;
    // Copied through by Radio229544's and Radio229545's playlist managers.
    public String url;
    public String version;
    public String artwork;
    // Copied through by Radio229546's and Radio229548's managers.
    public String image;
    // Copied through by Radio229549's and Radio229550's managers.
    public String sourceUrl;
    public String sourceTag;
    public String sourceKind;
    public String sourceFormat;
    public String tags;
    public String extras;
    // Copied through by Radio229551's and Radio229691's playlist managers.
    // Copied through by Radio229537's and Radio229547's managers.
    public String baseUrl;
    public String dataPath;
    public String cacheDir;
    public String userAgent;
    // Copied through by Radio229552's and Radio244303's managers.
    public String currentTrack;
    public String shuffle;
    public String trackPosition;
    public String trackUrls;
    public String trackDescriptions;
    public String trackTitles;
    public String trackTypes;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** The player's state as last copied in, shown by the list rows. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex is the path that also records the index in
     * played.
     */
    int currentIndex = -1;
    /** Tracks already played in this round of SHUFFLE order. */
    private final Set<Integer> played = new HashSet<>();
    /**
     * Picks among the unplayed indices in SHUFFLE order. It is unseeded, so the order differs
     * between runs.
     */
    private final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Copies and then wraps, so neither this class nor the caller can change the items
        // afterwards.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * True when any of the station's tracks is a playlist file, so the list must be built by the
     * playlist manager (fetching the file) instead of straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Returns at the first playlist-file entry. With no entries, or only other types, it gives
        // false.
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(trackTypesRes);
        final String[] files = res.getStringArray(trackFilesRes);
        // Loops over the files array. A shorter types array passes "" with the file to Type.parse
        // through at().
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.parse(at(types, i), files[i]) == AudioItem.Type.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }

    /** Called before a station compares playlists; the playlist classes need no set-up. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    /** The item at {@code index}, or null when there is none. */
    public AudioItem getItem(int index) {
        // Negative and too-large indices both give null, including the -1 cursor.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Sets the cursor; -1 clears it, any other index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
            // Every track that becomes current counts as played, so a shuffle round does not pick
            // it again until the round restarts.
            if (index != -1) played.add(index);
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an index of -1 from matching an empty cursor.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal but distinct item gives -1.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null URI are skipped, so a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Moves the cursor one track back, from the first (or from none) to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // With 3 items, cursor 0 or -1 goes to 2 and cursor 2 goes to 1. Going through
            // setCurrentIndex also marks the track as played.
            setCurrentIndex(currentIndex <= 0 ? items.size() - 1 : currentIndex - 1);
        }
    }

    /**
     * Moves the cursor to the next track by the play order. SEQUENTIAL takes the next index,
     * SHUFFLE a random track not yet played in this round. When a track ends (AUTOMATIC),
     * ONE_TRACK keeps the cursor, and at the end of the list (or round) OFF clears the cursor
     * (-1) while ALL_TRACKS starts over. A MANUAL move always starts over at the end.
     */
    public void advance(AdvanceMode mode) {
        final int n = items.size();
        // Empty list: the cursor is cleared and played is left as it is.
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        final boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // Only a valid cursor repeats. With no current track, ONE_TRACK falls through, and since
        // startOver is then true it behaves like ALL_TRACKS.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // startOver is false only for an AUTOMATIC advance with repeat OFF, the one case where
        // running out of tracks stops playback.
        final boolean startOver = !automatic || repeatMode != RepeatMode.OFF;
        int next;
        if (playOrder == PlayOrder.SHUFFLE) {
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // The current track is always excluded, so shuffle never picks it again while
                // other unplayed tracks remain.
                if (i != currentIndex && !played.contains(i)) left.add(i);
            }
            if (left.isEmpty() && startOver) {
                played.clear();
                for (int i = 0; i < n; i++) {
                    // On a new round the current track is left out so it cannot play twice in a
                    // row, except with a single item, where it is the only choice. Example: n=3,
                    // current 1, all played gives left [0, 2].
                    if (i != currentIndex || n == 1) left.add(i);
                }
            }
            // left is empty here only when the round is over and startOver is false, which gives
            // -1.
            next = left.isEmpty() ? -1 : left.get(random.nextInt(left.size()));
        } else {
            next = currentIndex + 1;
            // With 3 items, cursor 2 goes to 0 when starting over and to -1 otherwise; cursor -1
            // goes to 0.
            if (next >= n) next = startOver ? 0 : -1;
        }
        // Ending the list clears the round, so the next advance from no cursor starts a fresh
        // shuffle.
        if (next == -1) played.clear();
        setCurrentIndex(next);
    }

    /** Identity: {@code other} is this very object. */
    public boolean isEqualTo(Object other) {
        // Unlike matches(), a reloaded copy of the same station is not equal here.
        return other == this;
    }

    /**
     * Same list: same id and the same tracks (type and URI) in the same order, so a reloaded or
     * re-expanded copy still counts.
     */
    public boolean matches(Playlist other) {
        if (other == this) return true;
        // Cheap checks come first: size, then a null-safe id comparison, so two lists with null
        // ids can still match.
        if (other == null || items.size() != other.items.size()
                || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Item comparison is left to AudioItem.isSameAs. The cursor, play order and repeat
            // mode play no part.
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    private static String at(String[] array, int index) {
        // Missing or short arrays read as "" rather than throwing, so the titles, descriptions and
        // types arrays may be shorter than files.
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Builds a playlist from a station's track arrays. Entries of type playlist file are fetched
     * over HTTP and replaced by the streams they list (M3U: every line not starting with '#';
     * PLS: the FileN= entries); each stream keeps the entry's title and description. The
     * activity builds lists with no playlist files itself ({@link #addTracks}); the playlist
     * manager expands the others on its worker thread ({@link #expand}), where {@link #cancel}
     * may be called from the main thread at any time.
     */
    public static class PlaylistExpander {
        /**
         * Matches a PLS entry line such as "File2 = live.aac", case-insensitively, and captures
         * the text after '='.
         */
        private static final Pattern PLS_FILE = Pattern.compile("(?i)^File\\d+\\s*=\\s*(.+)$");
        /**
         * Caps a fetched playlist file at 64 KiB. readText stops there and keeps what it has, so a
         * longer file is cut, not rejected.
         */
        private static final int MAX_PLAYLIST_BYTES = 64 * 1024;

        /** Playlist name; also its folder unless {@link #folder} is set. */
        public String path;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Copied through from the playlist being expanded.
        public String folder;
        public String subtitle;
        public String icon;
        public String titleColor;
        public String sourceUrl;
        public String descSource;
        public String titleSource;
        public String trackTypeSource;
        /** The cursor of the expanded playlist, -1 for none. */
        public int currentIndex = -1;
        public String shuffleMode;
        public int position;
        public String mode;
        public String format;
        public String options;
        public String description;
        public String imageUrl;
        public String genre;
        public String creationTime;
        public String category;
        public String homepage;
        public String language;
        public String author;
        public String link;
        public String url;
        public String version;
        public String artwork;
        public String image;
        public String sourceTag;
        public String sourceKind;
        public String sourceFormat;
        public String tags;
        public String extras;
        public String baseUrl;
        public String dataPath;
        public String cacheDir;
        public String userAgent;
        public String currentTrack;
        public String shuffle;
        public String trackPosition;
        public String trackUrls;
        public String trackDescriptions;
        public String trackTitles;
        public String trackTypes;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because expand() runs on a worker thread while cancel() and the state getters
         * are called from the main thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * Set only while fetch() has a connection open, so cancel() can disconnect it from the
         * other thread.
         */
        private volatile HttpURLConnection connection;

        /** The id defaults to the class name of the context (the station's activity). */
        public PlaylistExpander(Context context) {
            // getClass().getName() gives the fully qualified class name, which becomes the
            // playlist id.
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = name;
        }

        /** {@link #expand} with the four arrays read from resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry, or for a playlist file the streams it lists. Stops at a
         * cancel. A playlist file that cannot be fetched or lists nothing makes the expansion
         * fail: {@link #build} then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            started = true;
            running = true;
            try {
                // cancelled and failed are checked before each entry. After either, the remaining
                // entries are skipped and tracks holds only what came before.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    final String file = files[i];
                    // A title or description missing for this entry becomes "" through at().
                    final String title = at(titles, i);
                    final String description = at(descriptions, i);
                    final AudioItem.Type type = AudioItem.Type.parse(at(trackTypes, i), file);
                    if (type != AudioItem.Type.PLAYLIST_FILE) {
                        tracks.add(new AudioItem(file, title, description, type));
                        continue;
                    }
                    try {
                        // The entry's own URL is the base, so a relative line such as "hi.mp3"
                        // resolves against the playlist file's address.
                        List<String> streams = parsePlaylistFile(fetch(file), new URL(file));
                        // An empty playlist file counts as a failure. Streams already added stay
                        // in tracks, but build() then returns null anyway.
                        if (streams.isEmpty()) failed = true;
                        for (String stream : streams) {
                            tracks.add(new AudioItem(stream, title, description,
                                    AudioItem.Type.LIVE_STREAM));
                        }
                    } catch (IOException | RuntimeException e) {
                        // A cancel disconnects the connection from another thread, which can
                        // surface as either.
                        failed = true;
                    }
                }
            } finally {
                // running is cleared even when an exception escapes the loop, so isRunning() does
                // not stay true after the call.
                running = false;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancelled check. A concurrent cancel() either sees this
            // connection and disconnects it, or has already set cancelled and the check below
            // throws.
            connection = conn;
            try {
                if (cancelled) throw new IOException("cancelled");
                // Timeouts are in milliseconds: 10 s to connect and 15 s per read. A stalled
                // server therefore ends in an IOException that fails the expansion.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                // Any status other than 200 fails the entry.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                return readText(conn.getInputStream(), MAX_PLAYLIST_BYTES, null);
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /** The stream URLs of an M3U or PLS file, relative ones resolved against {@code base}. */
        static List<String> parsePlaylistFile(String text, URL base) throws IOException {
            // PLS is recognised by a "[playlist]" header anywhere in the text, in any case;
            // anything else is read as M3U.
            final boolean pls = text.toLowerCase(Locale.ROOT).contains("[playlist]");
            final List<String> streams = new ArrayList<>();
            // Splits on CRLF, LF or a lone CR, so files with any line ending give one entry per
            // line.
            for (String line : text.split("\r?\n|\r")) {
                line = line.trim();
                if (pls) {
                    Matcher m = PLS_FILE.matcher(line);
                    if (!m.matches()) continue;
                    line = m.group(1).trim();
                } else if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A line that is no valid URL throws MalformedURLException, an IOException, which
                // expand() treats as failure of the whole entry.
                streams.add(new URL(base, line).toString());
            }
            return streams;
        }

        /** Null when the expansion failed. */
        public Playlist build() {
            // A failed expansion yields no playlist at all. A cancelled but not failed expansion
            // still builds from the tracks added so far.
            if (failed) return null;
            Playlist playlist = new Playlist(id, path, tracks);
            // Example: path "Hits" with no folder gives folder "Hits", so asset items open as
            // "Hits/" plus their URI.
            playlist.folder = folder != null ? folder : path;
            playlist.subtitle = subtitle;
            playlist.icon = icon;
            playlist.color = titleColor;
            // The expander's sourceUrl fills both radioPageUrl and sourceUrl of the playlist.
            playlist.radioPageUrl = sourceUrl;
            playlist.descSource = descSource;
            playlist.titleSource = titleSource;
            playlist.trackTypeSource = trackTypeSource;
            // Goes through setCurrentIndex, so an out-of-range cursor is ignored and leaves -1,
            // while a valid one is marked as played.
            playlist.setCurrentIndex(currentIndex);
            playlist.shuffleMode = shuffleMode;
            playlist.position = position;
            playlist.mode = mode;
            playlist.format = format;
            playlist.options = options;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.genre = genre;
            playlist.creationTime = creationTime;
            playlist.category = category;
            playlist.homepage = homepage;
            playlist.language = language;
            playlist.author = author;
            playlist.link = link;
            playlist.url = url;
            playlist.version = version;
            playlist.artwork = artwork;
            playlist.image = image;
            playlist.sourceUrl = sourceUrl;
            playlist.sourceTag = sourceTag;
            playlist.sourceKind = sourceKind;
            playlist.sourceFormat = sourceFormat;
            playlist.tags = tags;
            playlist.extras = extras;
            playlist.baseUrl = baseUrl;
            playlist.dataPath = dataPath;
            playlist.cacheDir = cacheDir;
            playlist.userAgent = userAgent;
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.trackPosition = trackPosition;
            playlist.trackUrls = trackUrls;
            playlist.trackDescriptions = trackDescriptions;
            playlist.trackTitles = trackTitles;
            playlist.trackTypes = trackTypes;
            playlist.source = source;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Thread-safe: stops the expansion, breaking off a fetch in progress. */
        public void cancel() {
            // Set before disconnecting, so a fetch that returns from the broken connection already
            // sees cancelled and the loop stops.
            cancelled = true;
            final HttpURLConnection conn = connection;
            // Reads the field once into a local, since fetch() may null it between the check and
            // the call.
            if (conn != null) conn.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Expanding now. */
        public boolean isRunning() {
            return running;
        }

        /** Made but not yet expanding, nor cancelled. */
        public boolean isPending() {
            // A cancel before expand() makes this false. If expand() is called anyway, it stops at
            // its first loop check.
            return !started && !cancelled;
        }
    }

    /**
     * Saves a playlist to, and reads it from, a JSON file in the app's private storage (id, name,
     * folder, subtitle, icon, color, source, order, repeat, cursor and every item). Loading has
     * two phases: {@link #load} reads and parses the file and dates it by the file's time,
     * {@link #getPlaylist} then makes the playlist. A caller may set {@link #state} to CANCELLED
     * from another thread at any time except while saving; loading checks it and stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Lets load() move the state with compareAndSet, so a CANCELLED set by another thread
         * during loading is not overwritten by LOADED or FAILED.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Public and volatile, so other threads can set CANCELLED directly and read the state
         * without locking.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The file's time (epoch ms) after loading or saving. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Written by load() and read by getPlaylist(), possibly on another thread; it stays null
         * until a load parses.
         */
        private volatile JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Phase 1: reads {@code filename}. Throws FileNotFoundException when there is none and
         * IOException when it cannot be read; a file that is no playlist leaves the loader
         * {@link #hasFailed() failed}. Returns early, with nothing read, once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // Only an idle loader loads. A second call, or one after a cancel or save, returns at
            // once and reads nothing.
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING)) return;
            final File file = context.getFileStreamPath(filename);
            final String text;
            try {
                // No byte cap here. The cancel check runs after each buffered read, so a cancel
                // stops reading within one 8 KiB chunk.
                text = readText(new FileInputStream(file), Integer.MAX_VALUE, this);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                throw e;
            }
            // readText returns null only when it saw CANCELLED, so the state stays CANCELLED and
            // json stays null.
            if (text == null) return;  // cancelled
            // Taken after a full read, so the loaded contents are dated by the file's modification
            // time.
            timestamp = file.lastModified();
            try {
                json = new JSONObject(text);
                // If a cancel came in meanwhile, the compareAndSet fails and the state stays
                // CANCELLED, but json is already set and getPlaylist returns it.
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.LOADED);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
            }
        }

        /** Phase 2: the playlist read by {@link #load}, or null when nothing was read. */
        public Playlist getPlaylist(Context context) {
            final JSONObject data = json;
            // A missing file, a cancel before parsing and invalid JSON all leave json null.
            if (data == null) return null;
            final List<AudioItem> items = new ArrayList<>();
            final JSONArray array = data.optJSONArray("items");
            // A missing items array gives an empty playlist. Entries that are not objects are
            // skipped, so later items move down one index each.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"),
                        str(o, "description"), AudioItem.Type.parse(str(o, "type"), str(o, "uri")));
                item.album = str(o, "album");
                item.artist = str(o, "artist");
                item.year = str(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(str(data, "id"), str(data, "name"), items);
            p.folder = str(data, "folder");
            p.subtitle = str(data, "subtitle");
            p.icon = str(data, "icon");
            p.color = str(data, "color");
            // Missing or unknown enum names fall back to the defaults instead of failing the load.
            // For example, repeatMode "LOOP" becomes OFF.
            p.source = parse(PlaylistSource.class, str(data, "source"), PlaylistSource.AUTOMATIC);
            p.playOrder = parse(PlayOrder.class, str(data, "playOrder"), PlayOrder.SEQUENTIAL);
            p.repeatMode = parse(RepeatMode.class, str(data, "repeatMode"), RepeatMode.OFF);
            // Restored through setCurrentIndex, so a saved cursor beyond the items is dropped.
            // Example: currentIndex 5 with 3 items gives no cursor.
            p.setCurrentIndex(data.optInt("currentIndex", -1));
            return p;
        }

        /** Writes the playlist given to the constructor; the file is replaced only when complete. */
        public void save(Context context, String filename) throws IOException {
            // Plain assignment, not compareAndSet: saving proceeds from any state.
            state = LoaderState.SAVING;
            try {
                if (playlist == null) throw new IOException("no playlist to save");
                final byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                final File file = context.getFileStreamPath(filename);
                // Writing to a sibling .tmp file and then renaming means a crash mid-write leaves
                // the old file intact rather than a truncated one.
                final File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                }
                // renameTo reports failure by returning false, not by throwing, so the failure
                // becomes an IOException here.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("cannot write " + file);
                }
                // As in load(), timestamp is the file's modification time rather than the time of
                // the call.
                timestamp = file.lastModified();
                state = LoaderState.SAVED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * JSONObject.put drops a key whose value is null, so null fields are not written, and on
         * reload str() returns null for them again.
         */
        private static JSONObject toJson(Playlist p) throws IOException {
            try {
                JSONObject data = new JSONObject()
                        .put("id", p.id).put("name", p.name).put("folder", p.folder)
                        .put("subtitle", p.subtitle).put("icon", p.icon).put("color", p.color)
                        .put("source", p.source.name()).put("playOrder", p.playOrder.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.getCurrentIndex());
                JSONArray array = new JSONArray();
                // Reads the private items field directly, which a nested class of Playlist may do.
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("type", item.type.code)
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist)
                            .put("year", item.year));
                }
                return data.put("items", array);
            } catch (JSONException e) {
                // Wrapped so that save() has a single exception type to handle, and marks the
                // state FAILED for it.
                throw new IOException(e);
            }
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for both a missing key and JSON null, so either gives null rather
            // than "" or the text "null".
            return o.isNull(key) ? null : o.optString(key);
        }

        private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
            try {
                // Enum.valueOf is exact and case-sensitive, so "shuffle" is not SHUFFLE and falls
                // back.
                return name == null ? fallback : Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but holds no playlist (or could not be read, or saved). */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Loading or saving now. */
        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        /** Made but not yet loading or saving. */
        public boolean isPending() {
            // A cancelled, loading or finished loader is no longer pending.
            return state == LoaderState.IDLE;
        }
    }

    /**
     * Reads a stream as UTF-8 text, at most {@code limit} bytes. With a loader, returns null as
     * soon as it is cancelled.
     */
    private static String readText(InputStream in, int limit, PlaylistLoader loader) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            // Stops once limit bytes are kept or the stream ends. A read may bring more than
            // remains, so only limit minus the size is written. Example: limit 65536 with 60000
            // kept and 8192 read keeps 5536.
            while (out.size() < limit && (n = in.read(buffer)) != -1) {
                // The check follows each read, so bytes just read are dropped when the loader is
                // cancelled.
                if (loader != null && loader.isCancelled()) return null;
                out.write(buffer, 0, Math.min(n, limit - out.size()));
            }
            // A multi-byte character cut by the cap decodes to a replacement character at the end.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream on every path, including the early null return and read errors, so
            // callers never close it themselves.
            in.close();
        }
    }
}
