/*
 * Wraps the details read for one track, so a read that found no metadata still gives a non-null
 * result.
 */
package com.galrivio.abdurahmansudys;

/**
 * What TrackInfoLoader read of a track: its details, or null details when its metadata has none.
 */
public class TrackInfo {
	public final TrackDetails details;

	public TrackInfo(TrackDetails details) {
		this.details = details;
	}
}
