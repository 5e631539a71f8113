/*
 * A callback interface. The key names the entry that changed.
 */
package com.fennenix.muzica.populara.romaneasca;

/** Told by AudioCacheMap about every change of an entry, with the entry's state after it. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
