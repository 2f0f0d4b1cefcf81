package com.galrivio.abdurahmansudys;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread: it loads, expands or saves playlists and
 * reports each result as a local broadcast. The status is also kept in shared preferences so the
 * static is* methods can read it without an instance.
 */
public class Podcast23053_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.galrivio.abdurahmansudys.Podcast23053.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Name of the shared preferences file the status is stored in.
	 */
	private static final String PREFS_NAME = "com.galrivio.abdurahmansudys.Podcast23053.PlaylistManager";

	public static final String STATUS = "STATUS";

	/**
	 * The default age of a playlist for which it is still fresh.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public static final String BR_PLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BR_PLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BR_PLIST_NOTLOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BR_PLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BR_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PREFIX = "com.galrivio.abdurahmansudys.PlaylistManager.extra.";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must be volatile to be seen.
	 */
	private volatile boolean cancelled;

	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which ends once its queue is empty.
	 * The static getter and setter share it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistFile loader;

	private LocalBroadcastManager broadcastManager;

	public Podcast23053_PlaylistManager() {
		super(Podcast23053_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that loads the playlist with the given filename regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist having the given filename.
	 *
	 * @return the loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the start of the load, so a slow load does not count
					// against freshness.
					final long age = startTime - loader.lastUpdated;

					// A negative age, where lastUpdated is after startTime, also counts as stale.
					// Example: with a max of 86,400,000 and a file 25 h old, age is 90,000,000, so
					// the status is STALE and null is returned.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// Only a fresh playlist is handed to AudioService.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the status of the podcast playlist manager from shared preferences and returns it.
	 *
	 * @return The previous status of the PlaylistManager read from the shared prefs or
	 * LoadStatus.UNKNOWN if it cannot be read.
	 */
	static LoadStatus readStatus(final ContextWrapper contextWrapper) {
		LoadStatus prevStatus = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				// PREFS_NAME is private and only saveStatus writes it, using name(), so stored
				// values are valid valueOf input.
				prevStatus = LoadStatus.valueOf(sharedPreferences.getString(STATUS, LoadStatus.UNKNOWN.name()));
			}
		}

		return prevStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist cplaylist) {
		currentPlaylist = cplaylist;
	}

	/**
	 * Saves the given playlist to a local file having the given filename.
	 *
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty filename fails the same way as a null one.
		boolean fail = (playlist == null) || (filename == null) || ("".equals(filename));

		if (!fail) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				fail = true;
			}
		}

		if (fail) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status and stores it in shared preferences.
	 *
	 * @param s the new status
	 */
	private void setStatus(final LoadStatus s) {
		status = s;
		// The field and the preference are updated together. Static queries have no instance, so
		// they read the preference.
		saveStatus(STATUS, s);
	}

	/**
	 * Broadcast that the playlist with the given filename has been saved.
	 *
	 * @param filename The name of the file the playlist was saved to.
	 */
	private void broadcastSaved(final String filename) {
		/* Send broadcast message to the activity. */
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_PLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save the status in shared preferences with the given key.  This is called by setStatus() and
	 * should not be called separately.
	 *
	 * @param key      the preference key
	 * @param newValue the status to store
	 */
	private void saveStatus(final String key, final LoadStatus newValue) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, newValue.name());
				// commit() writes synchronously, so another thread reading right after setStatus
				// returns sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that there has been an error.
	 */
	private void broadcastError(final String filename, final String plistId) {
		/* Send broadcast message to the activity. */
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BR_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (plistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tests whether the status stored in shared preferences is EXPANDING.
	 *
	 * @return TRUE if the playlist manager is in expanding mode.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		LoadStatus prevStatus = readStatus(context);
		return (prevStatus == LoadStatus.EXPANDING);
	}

	/**
	 * Test if PlaylistManager is Loading or Expanding by checking status in shared preferences.
	 *
	 * @return boolean True if PlaylistManager is Loading or Expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		LoadStatus prevStatus = readStatus(context);
		return (prevStatus == LoadStatus.LOADING) || (prevStatus == LoadStatus.EXPANDING);
	}

	/**
	 * Test if PlaylistManager is Saving or Expanding by checking status in shared preferences.
	 *
	 * @return boolean True if PlaylistManager is Saving or Expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		LoadStatus prevStatus = readStatus(contextWrapper);
		return (prevStatus == LoadStatus.SAVING) || (prevStatus == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not marked cancelled.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 1000*60*60*24 = 86,400,000 ms, which is one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if ((filename == null) || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

			// Checked after the load, so a cancel that arrives mid-load is reported as
			// CANCELLED_LOADING instead of as a result.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (newPlaylist != null) {

					if (newPlaylist != null) {
						/* Pass the playlist to the activity. */
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BR_PLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					/* Tell the activity that the playlist could not be loaded. */
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BR_PLIST_NOTLOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. A cancelled or
					// failed loader leaves LOADING here.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);

			Playlist newPlaylist = null;
			// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
			// playlist being expanded.
			Playlist origPlaylist = currentPlaylist;

			if (origPlaylist != null) {

				String plistId = origPlaylist.id;
				// All four resource ids must be supplied. The default 0 is not a valid array id,
				// and getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename gets past this check, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						/* Expand the playlist. */
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);


							// The expander is built from only id and name, so the remaining
							// metadata is copied across from the original.
							expander.title = origPlaylist.title;
							expander.author = origPlaylist.author;
							expander.description = origPlaylist.description;
							expander.artwork = origPlaylist.artwork;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}

				if ((expander != null) && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, plistId);
				} else {
					if (newPlaylist != null) {
						/* Broadcast expanded and save the expanded playlist if requested. */
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							/* Pass the playlist to the activity. */
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BR_PLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so both see the
							// expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						/* Error expanding playlist. */
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, plistId);
					}
				}
			} else {
				/* Error expanding playlist. */
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/* Cancelling is handled in onStartCommand(). */
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here on the main thread so it takes effect at once, not queued behind
		// the running intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			/* Cancel loading or expanding. */
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// onDestroy follows and repeats the cancellation of the loader and expander.
			this.stopSelf();
		}

		// The cancel intent still reaches the queue; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
