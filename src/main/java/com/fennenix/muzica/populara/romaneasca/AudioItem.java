/*
 * Describes one playlist entry by URI and Type, plus display tags, and moves between components as
 * a Parcelable. Type.parse maps the code strings in resource arrays to enum values, guessing from
 * the file name when a code is missing. Identity checks compare only type and URI and ignore the
 * tags.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a {@link Playlist}: a live stream, an audio file in the APK's assets, a remote
 * audio file, or a playlist file (.m3u or .pls) that the playlist expander resolves into the
 * streams it lists.
 * <p>
 * In a station's {@code R.array.RadioNNNNNN_track_types} each entry names its type by the code
 * of {@link Type}: {@code "stream"}, {@code "asset"}, {@code "file"} or {@code "playlist"}.
 * The matching {@code _track_files} entry is the URL, or for an asset the path relative to the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        LIVE_STREAM("stream"),
        ASSET("asset"),
        REMOTE_FILE("file"),
        PLAYLIST_FILE("playlist");

        /** The name used for this type in the track-type arrays and in the saved playlist. */
        public final String code;

        Type(String code) {
            this.code = code;
        }

        /** True for a live stream: it cannot be downloaded and its metadata comes from Shoutcast. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by {@code code} (case ignored). A missing or unknown code is guessed from
         * the file: a .m3u or .pls name is a playlist file, another URL a remote file, anything
         * else an asset.
         */
        public static Type parse(String code, String file) {
            if (code != null) {
                for (Type type : values()) {
                    // Codes are trimmed and compared without regard to case, so " Stream " gives
                    // LIVE_STREAM.
                    if (type.code.equalsIgnoreCase(code.trim())) return type;
                }
            }
            // The root locale lowercases the same way on every device, so ".M3U" matches. A null
            // file falls through to ASSET.
            String lower = file == null ? "" : file.toLowerCase(java.util.Locale.ROOT);
            int query = lower.indexOf('?');
            // The query string is cut off before the extension test. Example: "list.pls?id=1" is a
            // playlist file, while "x.mp3?f=.pls" is not.
            String path = query >= 0 ? lower.substring(0, query) : lower;
            if (path.endsWith(".m3u") || path.endsWith(".pls")) return PLAYLIST_FILE;
            // Checked after the playlist test, so a remote name ending in .m3u is still a playlist
            // file. Anything without "://" is taken as an asset path.
            if (lower.contains("://")) return REMOTE_FILE;
            return ASSET;
        }
    }

    /**
     * Its null URI makes isSameAs false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.REMOTE_FILE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** URL, or for an asset its path relative to the playlist's folder. */
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared non-null item that is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or {@code a.isSameAs(b)}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same instance, compare equal through the identity check; this is the
        // only way EMPTY matches itself.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same track: same type and the same (non-null) URI. */
    public boolean isSameAs(AudioItem other) {
        // Tags and title are ignored, so the same URI used as a stream and as a remote file counts
        // as two different tracks.
        return other != null && uri != null && type == other.type && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /** The URI is a web address (worth appending to a shared text). */
    public boolean isUrl() {
        // Only lowercase http and https prefixes count.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the reads in createFromParcel: uri, title,
        // description, album, artist, year, then type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels as its enum name, so both sides must share the same enum constants.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written. The type is filled in last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
