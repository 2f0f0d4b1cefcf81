/*
 * Names the two ways a play button can treat a remote episode that is not cached.
 */
package com.galrivio.abdurahmansudys;

/**
 * What the episode screen's play button does with a remote episode that is not cached: stream it,
 * or download it.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
