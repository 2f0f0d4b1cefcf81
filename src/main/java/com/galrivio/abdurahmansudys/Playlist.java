/*
 * Holds a playlist's id, name, descriptive strings, owner screen and ordered tracks, plus the
 * current index and playback state that AudioService sets as it plays. PlaylistFile reads and
 * writes a playlist as one JSON object in the app's private files and tracks its load state.
 * PlaylistExpander collects tracks from parallel arrays, and toPlaylist copies them into a plain
 * Playlist. Being nested, both fill the private track list directly, and both check, between
 * steps, for a cancelled state that another thread may set.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its descriptive fields, the track being played and the playback state.
 */
public class Playlist {
	/**
	 * Final, since matching and the service's registry both go by it.
	 */
	public final String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	public String category;
	public String dateCreatedString;
	public String dateModifiedString;
	public String fontSizeString;
	public String languageString;
	/**
	 * The class and tag of the screen that shows this playlist.
	 */
	public String ownerClassName = "";
	public String ownerTag = "";
	/**
	 * Written by AudioService on each state change; volatile so that screens on other threads see
	 * it.
	 */
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	/**
	 * Filled only through PlaylistFile.load and PlaylistExpander; there is no public way to add
	 * tracks.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means there is no current track.
	 */
	private int currentIndex = -1;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * The bounds check behind getItem and setCurrentIndex; negative indexes such as -1 give false.
	 */
	public boolean hasTrack(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return hasTrack(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An index outside the list clears the selection: with three tracks, 5 gives -1.
		currentIndex = hasTrack(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Playlists match when they have the same id.
	 */
	public boolean matches(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	private void copyFields(Playlist from) {
		// Copies the nine descriptive fields only; id, name, owner fields and tracks are left out.
		title = from.title;
		author = from.author;
		description = from.description;
		artwork = from.artwork;
		category = from.category;
		dateCreatedString = from.dateCreatedString;
		dateModifiedString = from.dateModifiedString;
		fontSizeString = from.fontSizeString;
		languageString = from.languageString;
	}

	/**
	 * Reads a playlist from, and writes it to, a file of the app's own storage.
	 */
	public static class PlaylistFile {
		public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		/**
		 * The order must match getFields and setFields, which use the same positions: index 5 is
		 * dateCreated.
		 */
		private static final String[] FIELDS = {"title", "author", "description", "artwork", "category",
				"dateCreated", "dateModified", "fontSize", "language"};

		/**
		 * Public and volatile, so another thread can set CANCELLED while load runs.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * When the file was last written, in milliseconds since the epoch.
		 */
		public long lastUpdated;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when the file doesn't exist
		 */
		public void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts does nothing and keeps the CANCELLED state.
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			// Read before opening; File.lastModified gives 0 for a missing file, and openFileInput
			// then throws.
			lastUpdated = context.getFileStreamPath(filename).lastModified();
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// A cancel ends the reading early, and the check after the loop then returns
				// before parsing.
				while ((count = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				if (isCancelled()) {
					// Returns with the playlist and the state unchanged.
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// "id" is required and its absence throws JSONException; other keys fall back to
				// null, or to "" for the owner fields.
				Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
				String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++) {
					values[i] = json.optString(FIELDS[i], null);
				}
				loaded.setFields(values);
				loaded.ownerClassName = json.optString("ownerClassName", "");
				loaded.ownerTag = json.optString("ownerTag", "");
				// "tracks" and each track's "url" are required; duration defaults to 0.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.date = track.optString("date", null);
					item.duration = track.optInt("duration", 0);
					loaded.items.add(item);
				}
				// The playlist is replaced only after the whole file has parsed.
				playlist = loaded;
				// Only a load still RUNNING becomes DONE, so a cancel set during parsing stays
				// visible.
				if (state == LoadState.RUNNING) {
					state = LoadState.DONE;
				}
			} catch (JSONException e) {
				// Parse errors come out as IOException, so callers handle one exception type.
				state = LoadState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/**
		 * Needs a playlist, given to the one-argument constructor or read by an earlier load;
		 * without one it throws NullPointerException.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			OutputStream out = null;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				String[] values = playlist.getFields();
				for (int i = 0; i < FIELDS.length; i++) {
					// In org.json, put with a null value removes the key, so a null field is left
					// out of the file and reads back as null.
					json.put(FIELDS[i], values[i]);
				}
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("ownerTag", playlist.ownerTag);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("url", item.url);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("trackType", item.trackType);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("date", item.date);
					track.put("duration", item.duration);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(json.toString().getBytes("UTF-8"));
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write playlist " + filename, e);
			} finally {
				if (out != null) {
					out.close();
				}
			}
			// Read after the stream is closed, so it reflects the finished write.
			lastUpdated = context.getFileStreamPath(filename).lastModified();
		}
	}

	private String[] getFields() {
		// Same order as FIELDS.
		return new String[] {title, author, description, artwork, category, dateCreatedString,
				dateModifiedString, fontSizeString, languageString};
	}

	private void setFields(String[] values) {
		title = values[0];
		author = values[1];
		description = values[2];
		artwork = values[3];
		category = values[4];
		dateCreatedString = values[5];
		dateModifiedString = values[6];
		fontSizeString = values[7];
		languageString = values[8];
	}

	/**
	 * Builds a full playlist from a partial one's id and name and the tracks in resource arrays.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * Kept apart from the inherited playback state; cancel may set it from another thread.
		 */
		private volatile PlaylistFile.LoadState expandState = PlaylistFile.LoadState.PENDING;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		public boolean isPending() {
			return expandState == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning() {
			return expandState == PlaylistFile.LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return expandState == PlaylistFile.LoadState.CANCELLED;
		}

		public void cancel() {
			expandState = PlaylistFile.LoadState.CANCELLED;
		}

		/**
		 * Adds a track for each file; the other arrays may be shorter, and a missing entry is null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The first call moves PENDING to RUNNING; later calls append further tracks.
			if (isPending()) {
				expandState = PlaylistFile.LoadState.RUNNING;
			}
			// Stops adding at a cancel; for example, three files with two titles give the third
			// track a null title.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				super.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			}
			return this;
		}

		private static String entry(String[] values, int index) {
			// A null array or one too short gives null.
			return values != null && index < values.length ? values[index] : null;
		}

		/**
		 * @return the expanded playlist, or null when expanding was cancelled.
		 */
		public Playlist toPlaylist() {
			// A cancelled expansion gives null.
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			playlist.copyFields(this);
			// The new playlist gets its own list but shares the same AudioItem objects.
			playlist.items.addAll(super.items);
			expandState = PlaylistFile.LoadState.DONE;
			return playlist;
		}
	}
}
