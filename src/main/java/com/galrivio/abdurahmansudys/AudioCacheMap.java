/*
 * Holds the cache items of one file in a LinkedHashMap whose insertion order is age order, guarded
 * by the map's own lock. Setters create missing items through getOrAdd, which trims past capacity.
 * trim takes items from the old end and hands their downloaded files to a FileDeleteTask,
 * reporting each deletion through mapListener. State changes go to cacheListener outside the lock.
 * write and read turn the items into a JSON array and back in the same order, so age survives a
 * save.
 */
package com.galrivio.abdurahmansudys;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file by key (the episode's URL), oldest first. Past its capacity the
 * oldest item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, any item that getOrAdd creates is trimmed at once because size 1 exceeds 0.
	 * EMPTY therefore never keeps an item, though a setter still changes the detached item it got.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * volatile because both listeners are set and read from different threads without the lock.
	 */
	public volatile DeleteListener mapListener;
	public volatile CacheItemListener cacheListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int capacity, DeleteListener mapListener) {
		this.capacity = capacity;
		this.mapListener = mapListener;
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		// Never null: a missing key gives CacheItem.empty().
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.State.NONE;
	}

	public void setState(String key, CacheItem.State state) {
		CacheItem item;
		synchronized (this) {
			item = getOrAdd(key);
			// A null or empty key, or an unchanged state, ends here without notifying anyone.
			if (item == null || item.state == state) {
				return;
			}
			item.state = state;
		}
		// The listener is called after the lock is released, so the map is not locked while it
		// runs. The local copy keeps a listener cleared in the meantime from becoming null between
		// the check and the call.
		CacheItemListener listener = cacheListener;
		if (listener != null) {
			listener.onChange(key, state);
		}
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : 0;
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = getOrAdd(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * Not atomic as a whole: another thread can see the new progress before the new state.
	 */
	public void setProgress(String key, int progress, CacheItem.State state) {
		setProgress(key, progress);
		setState(key, state);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = getOrAdd(key);
		if (item != null) {
			item.downloaded = downloaded;
			// Marking an item downloaded fixes its path: a stored path is kept, otherwise the
			// default file under getDirectory is stored, and the partial path is cleared. Marking
			// false leaves both paths as they were.
			if (downloaded) {
				item.path = getPath(key);
				item.partialPath = "";
			}
		}
	}

	/**
	 * Records where the item's downloaded file is.
	 */
	public synchronized void setPath(String key, String path) {
		CacheItem item = getOrAdd(key);
		if (item != null) {
			item.path = path;
		}
	}

	public synchronized void setPartialPath(String key, String partialPath) {
		CacheItem item = getOrAdd(key);
		if (item != null) {
			item.partialPath = partialPath;
		}
	}

	/**
	 * The cache's folder on external storage, in the app's own part of it.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.galrivio.abdurahmansudys/files/audio_cache").getAbsolutePath();
	}

	/**
	 * The name of the key's file in the cache folder: its URL's last segment, made unique by the
	 * URL's hash. "http://host/a/sura.mp3" gives "1a2b3c4d_sura.mp3".
	 */
	public String getFilenameOf(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		// The query is cut off, and characters other than letters, digits, dot, underscore and
		// dash become underscores, so "sura 1.mp3?x=2" gives "sura_1.mp3" after the hash prefix.
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// A stored path wins. An item without one, or a missing item, gets the default file in the
		// cache folder.
		if (item != null && item.path.length() > 0) {
			return item.path;
		}
		return getDirectory() + File.separator + getFilenameOf(key);
	}

	/**
	 * Where the file is written while it downloads.
	 */
	public String getPartialPath(String key) {
		return getPath(key) + ".partial";
	}

	/**
	 * Takes over the other map's items; where both hold a key, the other's item wins.
	 */
	public void merge(AudioCacheMap other) {
		ArrayList<CacheItem> others;
		synchronized (other) {
			// The other map's items are copied under its lock, and that lock is released before
			// this one is taken, so the two locks are never held together. The CacheItem objects
			// are shared between the maps, not copied.
			others = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				// Removing first moves the key to the newest end. A plain put of an existing key
				// would keep its old age.
				items.remove(item.key);
				items.put(item.key, item);
			}
			trim();
		}
	}

	private CacheItem getOrAdd(String key) {
		// A null or empty key is refused, which makes every setter ignore it.
		if (key == null || key.length() == 0) {
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
			trim();
		}
		return item;
	}

	/**
	 * Drops the oldest items past the capacity, deleting their downloaded files.
	 */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// The iterator starts at the oldest entry. Removing through it keeps the loop valid while
		// the map shrinks.
		while (items.size() > capacity && iterator.hasNext()) {
			final CacheItem oldest = iterator.next().getValue();
			iterator.remove();
			// Items that were never downloaded are dropped without deleting any file.
			if (oldest.downloaded && oldest.path.length() > 0) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteDone(boolean success) {
						// mapListener is read when the delete reports back, so the listener set at
						// that moment gets the result.
						DeleteListener listener = mapListener;
						if (listener != null) {
							listener.onDelete(oldest.key, oldest.path, success);
						}
					}
				}).execute(oldest.path);
			}
		}
	}

	public synchronized void write(OutputStream out) throws IOException {
		try {
			JSONArray array = new JSONArray();
			// Items are written oldest first, so read rebuilds the same order.
			for (CacheItem item : items.values()) {
				JSONObject json = new JSONObject();
				json.put("key", item.key);
				json.put("state", item.state.name());
				json.put("progress", item.progress);
				json.put("downloaded", item.downloaded);
				json.put("path", item.path);
				json.put("partialPath", item.partialPath);
				array.put(json);
			}
			out.write(array.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException("Unable to write the audio cache", e);
		}
	}

	public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		// A read map has no listener and is not trimmed. A file holding more items than the
		// capacity keeps them all until the next item is added.
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem(json.getString("key"));
				item.state = CacheItem.State.valueOf(json.getString("state"));
				item.progress = json.getInt("progress");
				item.downloaded = json.getBoolean("downloaded");
				item.path = json.getString("path");
				item.partialPath = json.getString("partialPath");
				map.items.put(item.key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad audio cache file", e);
		}
		return map;
	}
}
