/*
 * An IntentService that loads a playlist file, expands the shared current playlist from
 * string-array resources and saves it, one queued intent at a time on the service's worker thread.
 * Each step records a LoadStatus through setStatus, which stores it in private SharedPreferences,
 * so the static getStatus and is… helpers can report progress without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist links the actions: a successful load or expand replaces it, and EXPAND and SAVE
 * read it. A CANCEL intent is acted on in onStartCommand, ahead of the queue, by flagging the
 * running loader or expander.
 */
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

public class Audioplayer_1587892450_5db204e0e8_PlaylistManager extends IntentService {
	
	private static final String BASE_EXTRAS_PACKAGE_NAME= "com.galrivio.abdurahmansudys";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread; each holds the loader or expander of the latest
	 * request so a cancel can reach it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and checked after loading and before expanding; it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
	 * from here.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	private static final String BASE_ACTION_NAME = BASE_EXTRAS_PACKAGE_NAME + ".Audioplayer_1587892450_5db204e0e8.PlaylistManager";
	private static final String BASE_BROADCAST_PREFIX = BASE_ACTION_NAME + ".broadcast.";
	public static final String ACTION_LOAD = BASE_ACTION_NAME +".action.LOAD";
	public static final String ACTION_EXPAND = BASE_ACTION_NAME +".action.EXPAND";
	public static final String ACTION_SAVE = BASE_ACTION_NAME +".action.SAVE";
	public static final String ACTION_CANCEL = BASE_ACTION_NAME +".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_PREFIX +"PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BASE_BROADCAST_PREFIX +"ERROR";

	public static final String EXTRA_FILENAME = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRAS_PACKAGE_NAME +".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	static Intent createLoadIntent(Context appContext, String playlistName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, appContext, Audioplayer_1587892450_5db204e0e8_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistName);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any readable file
		// counts as fresh.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN when the preferences or the key
	 * are absent.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		String statusName;
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(BASE_ACTION_NAME, MODE_PRIVATE);
		if( sharedPrefs != null ) {
			if( sharedPrefs.contains(SHARED_PREFS_STATUS_KEY) ) {
				statusName = sharedPrefs.getString(SHARED_PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name());
				// The stored string always comes from LoadStatus.name() in saveStatus, so valueOf
				// maps it back to the same constant.
				loadStatus = LoadStatus.valueOf(statusName);
			}
		}
		
		return loadStatus;
	}

	static public String getActionPrefix() {
		return BASE_ACTION_NAME +".";
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist= newCurrentPlaylist;
	}

    public Audioplayer_1587892450_5db204e0e8_PlaylistManager() {
        super("Audioplayer_1587892450_5db204e0e8_PlaylistManager");
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty filename, or an IOException all reach the shared ERROR_SAVING path after the loop.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
    	// The loop runs at most once and serves as a breakable block: break means failure, return
    	// means success.
    	while (true) {
    		if( playlist == null ) {
    			break;
    		}
    		if( filename == null ) {
    			break;
    		}
    		if( "".equals(filename) ) {
    			break;
    		}
    		
    		setStatus(LoadStatus.SAVING);
    		
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if( playlistFile == null) {
    			return;
    		}
    		
			try {
				playlistFile.save(Audioplayer_1587892450_5db204e0e8_PlaylistManager.this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
    		} catch (IOException e) {
    			// NB: Log, but otherwise ignore
    			e.printStackTrace();
    			// Breaking out rather than returning routes an I/O failure to the error status and
    			// broadcast below.
    			break;
			}
			return;
    	}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Returns the parsed playlist only when the file loads without cancellation or failure and is
     * fresh enough; otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in
     * status, or no change when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
    	Playlist playlist = null;
    	
		playlistFile = new Playlist.PlaylistFile();
		if( playlistFile != null ) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the file's age.
				final long nowInMillis = System.currentTimeMillis();
				playlistFile.load(Audioplayer_1587892450_5db204e0e8_PlaylistManager.this, filename);
				if( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
					boolean isFreshEnough = true;
					if( maxAgeInMillis > 0 ) {
						final long fileAgeInMillis = nowInMillis - playlistFile.lastUpdated;
						// For example, a max age of 86,400,000 ms with a file updated 90,000,000
						// ms ago gives STALE; a lastUpdated in the future makes the age negative
						// and also counts as stale.
						isFreshEnough = (fileAgeInMillis >= 0 && fileAgeInMillis <= maxAgeInMillis);
					}
					if( !isFreshEnough ) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(Audioplayer_1587892450_5db204e0e8_PlaylistManager.this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
		    	}
			} catch( FileNotFoundException fnfEx ) {
				setStatus(LoadStatus.NOT_FOUND);
    		} catch (IOException e) {
    			// NB: Log, but otherwise ignore
    			e.printStackTrace();
    			setStatus(LoadStatus.ERROR_LOADING);
			}
		}
    	
    	return playlist;
    }

	/**
	 * Updates the field and the stored preference together, so in-process code and the static
	 * getStatus readers agree.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFS_STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	private void saveStatus(String prefKey, LoadStatus prefValue) {
		SharedPreferences sharedPrefs = getSharedPreferences(BASE_ACTION_NAME, MODE_PRIVATE);
		if( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if( editor != null ) {
				editor.putString(prefKey, prefValue.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Status is read from the field, so callers must call setStatus before this to report the
	 * right failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read only the persisted status, so they work from any component without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress load is marked cancelled when the service is destroyed, except while
		// saving, so a save is not marked cancelled.
		if (status != LoadStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if( playlistExpander != null ) {
			if( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// first shows as loading.
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the file may be at most one day old (24 × 60 × 60 ×
				// 1000 = 86,400,000 ms); createLoadIntent passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				while( true ) {
					if( filename == null ) {
						break;
					}
					if( "".equals(filename) ) {
						break;
					}
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation from any of three sources, the service flag, the file loader or
					// the expander, overrides whatever the load returned.
					if( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if( playlist == null) {
						// NB: If the playlist was too old, etc, the status could have been set to stale, etc, so don't set anything here.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why nothing loaded from this status, for example STALE
						// or NOT_FOUND, set inside loadPlaylist.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(resultIntent);
					} else {
						// Playlist loaded, so broadcast it
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current one before the broadcast
						// goes out, so receivers can fetch it with getCurrentPlaylist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(resultIntent);
					}
					return;
				}
				
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				// Expanding needs a playlist from an earlier LOAD or setCurrentPlaylist; without
				// one the error broadcast carries neither a filename nor an id.
				final Playlist partialPlaylist= currentPlaylist;
				if( partialPlaylist == null ) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = partialPlaylist.id;
				
				while( true ) {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterward needs both the flag and a filename other than the empty
					// string; savePlaylist rejects a null filename itself.
					boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if( cancelled ) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					} else if( partialPlaylist == null ) {
						// Fall thru to error
					} else {
						Resources res= getResources();
						if( res == null ) {
							// Fall thru to error
						} else {
							// The expander starts from the partial playlist's id and title and
							// copies its dates, font size and language, and then receives the
							// tracks from the four resource arrays.
							playlistExpander= new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							if (playlistExpander != null) {
								final String[] files= res.getStringArray(filesResId);
								final String[] titles= res.getStringArray(titlesResId);
								final String[] descriptions= res.getStringArray(descriptionsResId);
								final String[] trackTypes= res.getStringArray(trackTypesResId);
								
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.dateCreatedString= partialPlaylist.dateCreatedString;
								expander.dateModifiedString= partialPlaylist.dateModifiedString;
								expander.fontSizeString= partialPlaylist.fontSizeString;
								expander.languageString= partialPlaylist.languageString;

								expandedPlaylist= expander.addTracks(files,  titles,  descriptions, trackTypes).toPlaylist();
							}
						}
					}
					
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if( expandedPlaylist == null ) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// NB: Playlist expanded, so broadcast that fact.
					setStatus(LoadStatus.EXPANDED);
					// AudioService is told before the broadcast, and the current playlist is
					// replaced just before the broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if( expandedPlaylist != null ) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist= expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(resultIntent);
					}

					// The save sends its own PLAYLIST_SAVED or ERROR broadcast after
					// PLAYLIST_EXPANDED, and it moves the status from EXPANDED to SAVING.
					if( shouldSaveAfterExpanding ) {
						savePlaylist(expandedPlaylist, filename);
					}
					
					break;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist once the input checks pass; a null
				// current playlist still ends in ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here, as the cancel will be handled by onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
