/*
 * Keeps an insertion-ordered map from key to CacheItem, guarded by the instance lock. Every setter
 * creates a missing entry through entry, changes one field, reads the state under the lock, and
 * calls the status listener after releasing it. File names are stored as given and resolved
 * against the download folder when read, and createPath picks a name that no file or other entry
 * already uses. merge adopts a loaded map's entries and deletes duplicate files on a background
 * task. writeTo and readFrom persist the map as JSON under one class-wide lock.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.fennenix.muzica.populara.romaneasca.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URI (the key). Every change of an entry is reported to
 * statusListener. Entries are created by the first write to a key. Methods may be called from
 * any thread; listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    /**
     * Receives the outcome of each duplicate-file deletion that merge starts.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /** A shared empty map, told apart by identity. It never takes an entry. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Shared by all instances, so writeTo and readFrom never run at the same time, even on
     * different maps or files.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Volatile, so a folder set by setContext on one thread is seen by getDirectory on others. It
     * is null until then.
     */
    private static volatile File directory;

    /**
     * Both listeners are package-visible fields read without the lock. Each is copied into a local
     * just before use, so a concurrent reset to null between the check and the call does no harm.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * A LinkedHashMap keeps first-write order, which snapshot and the JSON file preserve.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the download folder from a Context: the app's own Music folder on external storage,
     * which needs no permission, or Music in internal storage when there is no external storage.
     * AudioCacheService calls this in onCreate.
     */
    public static void setContext(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // internal fallback.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        directory = dir;
    }

    /**
     * The download folder set by setContext; before that, a folder of the app in the shared
     * Music folder.
     */
    public String getDirectory() {
        File dir = directory;
        if (dir == null)
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    "MuzicaPopularaRomaneasca");
        return dir.getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        // A null key is never stored, so it is answered without touching the map.
        return key != null && items.containsKey(key);
    }

    /** Called with the lock held. Null only for a null key or on EMPTY. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        // EMPTY never gains entries, so writes to it are dropped without notice. A new key starts
        // from a fresh CacheItem.
        if (item == null && key != null && this != EMPTY) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called only after the lock is released, so a listener that calls back into this map from
     * another thread cannot deadlock against it.
     */
    private void changed(String key, CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public void setState(String key, CacheState state) {
        // The change is made under the lock and the notification after it. A null key, or any
        // write to EMPTY, returns early without notifying.
        synchronized (this) {
            CacheItem item = entry(key);
            if (item == null) return;
            item.state = state;
        }
        changed(key, state);
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE without creating an entry.
        return item != null ? item.state : CacheState.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item == null) return;
            // The downloaded flag is stored as pinned. The listener is still called, with the
            // entry's current state.
            item.pinned = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only the pinned flag counts, not whether the file exists; isOnDisk is the check that
        // looks at the disk.
        return item != null && item.pinned;
    }

    /**
     * The full path of the file for a key. A stored file name or path is resolved too: an
     * absolute path is returned as is, a bare name lies in getDirectory(). Anything else
     * (an unknown URI) gives "".
     */
    public synchronized String getPath(String key) {
        if (key == null) return "";
        CacheItem item = items.get(key);
        // A known key resolves its stored name; an entry with an empty name gives "".
        if (item != null) return resolve(item.fileName);
        // An unknown key with no ':' is taken as a file name or path. Example: "song.mp3" becomes
        // the download folder plus "/song.mp3", "/a/b.mp3" is returned as is, and any key with a
        // scheme gives "".
        return key.indexOf(':') < 0 ? resolve(key) : "";
    }

    private String resolve(String name) {
        if (name == null || name.length() == 0) return "";
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    public void setPath(String key, String path) {
        CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item == null) return;
            // Null is stored as an empty name, which getPath resolves to "".
            item.fileName = path != null ? path : "";
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * A new file path for the key in getDirectory(), named after the URI's last path segment. A
     * name whose file exists or that another entry holds gets a number: song.mp3, song-1.mp3, ...
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Every character outside letters, digits, dot, underscore and hyphen becomes '_'.
        // Example: a segment "my song.mp3" becomes "my_song.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 100 characters, so the extension survives the cut.
        if (name.length() > 100) name = name.substring(name.length() - 100);
        // An empty name, or one made only of dots, becomes "audio".
        if (name.replace(".", "").length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // A leading dot is not treated as an extension: ".mp3" keeps the stem ".mp3" and has no
        // extension, so the numbered form is ".mp3-1".
        String stem = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";

        File dir = new File(getDirectory());
        File file = new File(dir, name);
        // Counts up until the candidate is neither an existing file nor another key's resolved
        // path. Example: with song.mp3 on disk, song-1.mp3 is tried next, then song-2.mp3. The
        // key's own entry never blocks its name.
        for (int n = 1; file.exists() || isTaken(file.getPath(), key); n++)
            file = new File(dir, stem + "-" + n + extension);
        return file.getPath();
    }

    /**
     * Must run with the lock held, since it walks items directly; the key's own entry is skipped.
     */
    private boolean isTaken(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(key) && path.equals(resolve(entry.getValue().fileName))) return true;
        return false;
    }

    public void setProgress(String key, int progress) {
        CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item == null) return;
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes the other map's entries into this one; the other map's entry wins, unless only this
     * map's entry has its downloaded file on disk. When both have one at different paths, this
     * map's file is a duplicate: it is deleted and the deletion reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        // A null other map, merging a map into itself, or merging into EMPTY does nothing.
        if (other == null || other == this || this == EMPTY) return;
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final String key = entry.getKey();
                CacheItem mine = items.get(key), their = entry.getValue();
                boolean mineOnDisk = mine != null && isOnDisk(mine);
                // Mine is kept when only my file is on disk.
                if (mineOnDisk && !isOnDisk(their)) continue;
                final String minePath = mine != null ? resolve(mine.fileName) : "";
                // Reached only when both files are on disk; if both resolve to the same path it is
                // one file and is kept. The deletion runs on FileDeleteTask, whose callback reads
                // the listener when the deletion completes.
                if (mineOnDisk && !minePath.equals(resolve(their.fileName))) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            DeleteListener listener = deleteListener;
                            if (listener != null) listener.onDelete(key, minePath, deleted);
                        }
                    }).execute(minePath);
                }
                // Their copy replaces mine in every case that reaches here, including when mine is
                // absent. An existing key keeps its place in the order, and a new one goes last.
                items.put(key, their);
            }
        }
    }

    private boolean isOnDisk(CacheItem item) {
        // Needs the pinned flag, a non-empty name and an existing file; an unpinned file on disk
        // does not count.
        return item.pinned && item.fileName.length() > 0 && new File(resolve(item.fileName)).exists();
    }

    /** Copies of all entries, in insertion order. */
    synchronized Map<String, CacheItem> snapshot() {
        // Field-by-field copies, so callers can read them after the lock is released without
        // seeing later changes.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem source = entry.getValue(), item = new CacheItem();
            item.state = source.state;
            item.pinned = source.pinned;
            item.fileName = source.fileName;
            item.progress = source.progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    /**
     * Writes the map as a JSON array of {key, state, pinned, fileName, progress}, replacing the
     * file atomically.
     */
    void writeTo(File file) throws IOException {
        // The JSON is built from a snapshot, so the map's own lock is held only while copying, not
        // during the disk write.
        synchronized (FILE_LOCK) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("state", item.state.name())
                            .put("pinned", item.pinned)
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
            // AtomicFile writes to a new file and swaps it in on finishWrite. failWrite discards
            // the partial write and keeps the old content.
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream out = atomicFile.startWrite();
            try {
                out.write(array.toString().getBytes("UTF-8"));
                atomicFile.finishWrite(out);
            } catch (IOException e) {
                atomicFile.failWrite(out);
                throw e;
            }
        }
    }

    /** Reads a map written by writeTo. Throws FileNotFoundException when there is no file. */
    static AudioCacheMap readFrom(File file) throws IOException {
        synchronized (FILE_LOCK) {
            // AtomicFile restores a leftover backup before reading, so an interrupted write is
            // read back as the previous content.
            byte[] data = new AtomicFile(file).readFully();
            // A loaded map has no listeners; they stay null until the holder of the map sets them.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                JSONArray array = new JSONArray(new String(data, "UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    // An unknown state name makes valueOf throw IllegalArgumentException, which is
                    // reported like malformed JSON.
                    item.state = CacheState.valueOf(entry.getString("state"));
                    item.pinned = entry.getBoolean("pinned");
                    item.fileName = entry.getString("fileName");
                    item.progress = entry.getInt("progress");
                    // Entries go straight into items, so no listener is called. A key repeated in
                    // the file keeps the last entry read.
                    map.items.put(entry.getString("key"), item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable cache file " + file.getName(), e);
            }
            return map;
        }
    }
}
