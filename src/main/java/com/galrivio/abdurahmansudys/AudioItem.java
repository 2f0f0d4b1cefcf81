/*
 * Describes one track by its source URL, texts and MIME type. It tells from the URL's prefix where
 * the track comes from, and writes itself to a Parcel and reads itself back.
 */
package com.galrivio.abdurahmansudys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, since AudioService sends it in its broadcasts.
 */
public class AudioItem implements Parcelable {
	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String date;
	/**
	 * Length in seconds, or 0 when unknown.
	 */
	public int duration;
	/**
	 * The MIME type given for the track; a type that is not audio can't be played.
	 */
	public String trackType;

	public AudioItem(String url, String title, String description, String trackType) {
		// A null URL becomes empty, so the prefix checks and isSame never meet null. An empty URL
		// matches none of the prefixes.
		this.url = url != null ? url : "";
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	protected AudioItem(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so a change to one must
		// be made to both.
		url = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
		trackType = in.readString();
	}

	/**
	 * Two items are the same track when they have the same URL.
	 */
	public boolean isSame(AudioItem other) {
		// Only the URL is compared, so items with different titles but the same URL count as the
		// same track.
		return other != null && url.equals(other.url);
	}

	public boolean isRemote() {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	public boolean isLocalFile() {
		return url.startsWith("file://") || url.startsWith("/");
	}

	public boolean isResourceFile() {
		return url.startsWith("android.resource://");
	}

	public boolean isUnplayable() {
		// A missing or empty type counts as playable. "video/mp4" is unplayable and "audio/mpeg"
		// is playable.
		return trackType != null && trackType.length() > 0 && !trackType.startsWith("audio/");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(date);
		dest.writeInt(duration);
		dest.writeString(trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
