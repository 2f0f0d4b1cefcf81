/*
 * Callback for a track's details; a null argument means the track has no artist, album or genre.
 */
package com.galrivio.abdurahmansudys;

/**
 * Takes the details of a track; null details mean there are none.
 */
public interface TrackDetailsListener {
	void onTrackDetails(TrackDetails details);
}
