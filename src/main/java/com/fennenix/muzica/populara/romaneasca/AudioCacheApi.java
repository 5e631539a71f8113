/*
 * Every operation takes a key string or a cache file name. Together they start or cancel
 * downloads, set per-key state, flag and progress, switch or merge cache files, and answer
 * lookups.
 */
package com.fennenix.muzica.populara.romaneasca;

/** What a bound client can ask of AudioCacheService. */
public interface AudioCacheApi {
    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean downloaded);

    void setProgress2(String key, int progress);

    void loadAndMerge(String filename);

    void setCurrentFile(String filename);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);
}
