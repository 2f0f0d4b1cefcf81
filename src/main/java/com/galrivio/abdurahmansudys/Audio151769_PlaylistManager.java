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
 * onHandleIntent runs intents one at a time on a single worker thread. The status is also written
 * to shared preferences so activities can poll it through the static getters.
 */
public class Audio151769_PlaylistManager extends IntentService {
	// actions
	static final String ACTION_LOAD = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.action.CANCEL";
	// Extras
	static final String EXTRA_FILENAME = "com.galrivio.abdurahmansudys.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.galrivio.abdurahmansudys.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.abdurahmansudys.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.galrivio.abdurahmansudys.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.galrivio.abdurahmansudys.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.abdurahmansudys.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.abdurahmansudys.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.galrivio.abdurahmansudys.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.galrivio.abdurahmansudys.PlaylistManager.extra.STATUS";
	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.broadcast.ERROR";
	// load status
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private static final String PREFERENCES = "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager";
	private LocalBroadcastManager broadcastManager;

	public Audio151769_PlaylistManager() {
		super("Audio151769_PlaylistManager");
	}

	/** Creates an intent for the PlaylistManager service to load a playlist. 
	 *  Used by activities calling startService(). 
	 * @param context The activity, etc. from which to get a context.
	 * @param filename The playlist's filename.
	 * @return The created intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151769_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means load regardless of age. The one-day default in onHandleIntent applies only
		// when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	// for loading
	private volatile Playlist.PlaylistFile loader;
	// for expanding
	private volatile Playlist.PlaylistExpander expander;

	// Set true when cancelled. Ensures we notify calling activities that 
	// work has been canceled in case they're waiting on finished to 
	// display something etc.
	private volatile boolean cancelled;

	/**
	 * Loads a playlist.
	 * @param filename The playlist's filename.
	 * @param maxAgeMillisecs The maximum age in milliseconds after which a 
	 * playlist will be considered stale. Pass zero (0) or a negative value 
	 * to load regardless of age. Pass positive value to specify max age.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				// read the playlist file
				loader.load(this, filename);
				// go on unless cancelled or failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					// if zero maxAge, load regardless of age
					final long age = now - loader.lastUpdated;
					// A negative age, meaning the timestamp is in the future, counts as stale.
					// Example: a one-day limit of 86,400,000 ms and an age of two hours count as
					// fresh.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						// now load
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(LoadStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the status from shared preferences.
	 * @param context	A context wrapper. Activities and service are ContextWrapper's. 
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// valueOf throws if the stored text is not a LoadStatus name, so renaming constants breaks
		// previously stored values.
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));

		return status;
	} 

	public static String getPreferenceKey() {
		return "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a service instance and is read by activities through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) { 
			// Notify client activities that saving
			setStatus(LoadStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Notify client activities that playlist saved
					setStatus(LoadStatus.SAVED);
					// Send an intent to client activities to let them know the playlist has been saved.
					broadcastSaved(filename);
					// Returning here skips the error path below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets (saves) the status in shared preferences. 
	 * Can be called from worker (service) thread.
	 * Call broadcastError(String, String) or other broadcasts if appropriate.
	 * @param status
	 */
	private void setStatus(LoadStatus status) {
		// Volatile because onStartCommand and onDestroy read it on the main thread while the
		// worker writes it.
		this.status = status;

		// Stored in the preferences so that other instances of this service, and its clients, can
		// read it.
		putStatus("STATUS", this.status);
	}

	/** Puts the specified status to shared preferences.
	 * 
	 * @param key The key associated with the stored value.
	 * @param status The status to store in the shared preferences.
	 */
	private void putStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =  prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/** Get the current playlist or null.
	 * @return Playlist or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Broadcast an error intent.
	 * 
	 * @param filename The playlist's filename or null.
	 * @param playlistId The playlist's id or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so setStatus must run before this call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Check if currently expanding.
	 * @param context The contextual wrapper used to retrieve the shared preferences.
	 * @return true if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	/** Check if currently loading.
	 * @param context The contextual wrapper used to retrieve the shared preferences.
	 * @return true if loading, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		// Expanding also counts as loading.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		// Expanding also counts as saving.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	// Lifecycle - onCreate()
	@Override
	public void onCreate() {
		// init local broadcast manager stuff
		super.onCreate();
		// Every broadcast helper depends on this being set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Lifecycle - onDestroy()
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expansions are cancelled here.
		if (this.status != LoadStatus.SAVING) {// don't kill saving w/o syncing anything
			if (this.loader != null && ( this.loader.isPending() || this.loader.isRunning() )) {
				this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (this.expander != null && ( this.expander.isPending() || this.expander.isRunning() )) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				// Get the filename extra from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && !"".equals(filename)) {
					// get the max age from intent
					long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);

					// load the specified playlist file, which may take a while
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Only broadcast the result if nothing was cancelled
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						// Reached only when no cancel flag is set. Any cancellation leads to
						// CANCELLED_LOADING below.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							return;
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It stays LOADING if the read stopped without an
							// exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						}
					}

					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				// else null or empty filename extra
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist playlist = null, oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null ) {
					oldPlaylistId = oldPlaylist.id;

					// Resource ids default to 0, which getStringArray cannot resolve, so all four
					// extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expanding. A null filename passes
					// this check and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						// Get access to the resources holding the track arrays
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String urls[] = resources.getStringArray(filesResId);								
								final String titles[] = resources.getStringArray(titlesResId),
										descriptions[] = resources.getStringArray(descriptionsResId),
										trackTypes[] = resources.getStringArray(trackTypesResId);

								// Set the expander's properties to match the old playlist
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								// set the tracks from the urls, titles and descriptions
								playlist = expander.addTracks(urls, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							// AudioService receives the expanded playlist; currentPlaylist still
							// holds the old one until the assignment below.
							AudioService.onPlaylistExpanded(playlist);

							// send the expanded playlist
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers see the expanded
								// playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// If configured to save after expanding, save it.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
						else {
							// There was an unknown error while expanding so notify calling activities
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylist.id);
						}
					}
					else {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else { // no playlist object
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// savePlaylist sets SAVING again and ends in either SAVED or ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// This runs on the main thread, so a cancel reaches work already running on the worker.
		// The cancel intent is still queued by super, and onHandleIntent ignores it. The cancelled
		// flag is never cleared for the rest of this instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel a load in progress
			cancelled = true; // when done, errors now broadcast
			// loadPlaylist checks isCancelled after the read returns, so a cancelled load produces
			// no playlist.
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			// Cancel an expansion in progress
			if (expander != null)
				expander.cancel();
			// Now being cancelled, finish this service
			stopSelf();
		}

		// super queues the intent for onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}
}
