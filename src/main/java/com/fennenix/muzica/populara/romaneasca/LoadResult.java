/*
 * Holds one parsed status snapshot of a stream: six integer counters plus a song title that is
 * never null. A single shared instance with all zeros and an empty title marks "no data". Callers
 * compare by identity, so a separately built all-zero result is not treated as empty.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * The status of a Shoutcast v1 stream as its server's {@code /7.html} page reports it:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * {@link #empty()} is the one shared "no stream data" result; callers compare it by identity.
 */
final class LoadResult {

    /**
     * Built once when the class loads, so every empty() call returns this same object.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** Stream status; any value other than 0 means the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    LoadResult(int status, int currentListeners, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", which keeps getSongTitle's never-null promise.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The current song title, "" when the server names none; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared result that stands for "no stream data". */
    static LoadResult empty() {
        return EMPTY;
    }
}
