/*
 * Receives the key and the new state each time an audio cache item changes state.
 */
package com.galrivio.abdurahmansudys;

/**
 * Told each time the state of an item of an AudioCacheMap changes.
 */
public interface CacheItemListener {
	void onChange(String key, CacheItem.State state);
}
