/*
 * Lets a screen ask the audio cache for an item's download state and saved position by its key.
 */
package com.galrivio.abdurahmansudys;

/**
 * What a screen asks of the audio cache about one item, by its key (the episode's URL).
 */
public interface CacheController {
	CacheItem.State getState(String key);

	/**
	 * @return the saved playback position of the item in milliseconds, or -1 without a cache.
	 */
	int getProgress(String key);
}
