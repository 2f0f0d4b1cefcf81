/*
 * Holds a track's artist, album and genre, fixed at construction; TrackInfoLoader fills a missing
 * field with an empty string rather than null.
 */
package com.galrivio.abdurahmansudys;

/**
 * The details that a track's metadata gives.
 */
public class TrackDetails {
	public final String artist;
	public final String album;
	public final String genre;

	public TrackDetails(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
