/*
 * Holds what the audio cache knows about one URI's download: its state, whether the finished file
 * is pinned, where the file goes, and its progress. empty() gives each lookup of an unknown key
 * its own default instance.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * One entry of the audio cache: what is known about the file downloaded for one URI. The map
 * owns its items; callers read the fields and change them through AudioCacheService.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * Covers both download states and playback states of the cached file.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the file at fileName holds the finished download. */
    public boolean pinned;
    /** Where the download goes: an absolute path, or a name inside AudioCacheMap.getDirectory(). */
    public String fileName = "";
    public int progress;

    /** A fresh item for an unknown key, so no caller can change a shared instance. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
