/*
 * Keeps the audio cache map for one current cache file and runs its work through other services:
 * FileDownloader downloads items, AudioCacheSaver and AudioCacheLoader write and read cache files,
 * and AudioCacheUpdater records downloads into cache files that are not current. Requests arrive
 * through onStartCommand or through methods called on the bound instance, and the outcomes come
 * back as local broadcasts that four inner receivers turn into state changes and app-facing
 * broadcasts. The shared state is cache, currentFilename, the loading, saving and queued names,
 * pendingDownloads, foregroundCount and a static registry of maps keyed by filename. Each download
 * this service starts raises foregroundCount under a foreground notification, and each final event
 * lowers it. At zero the service saves if lastChangeTime is later than lastSaveTime and leaves the
 * foreground.
 */
package com.galrivio.abdurahmansudys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController getters further down go to the current map. They return NONE, -1, empty
 * strings, false or an empty item once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Handles AudioCacheLoader results in two modes. A plain load of the current file makes the
	 * loaded map current. A merge-and-delete load of another file folds the current map into that
	 * file's map, adopts it as current, then deletes the other file and forgets it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// Merge mode is requested only by mergeAndDelete, which refuses the current
					// filename. The equality check below still guards against merging a file into
					// itself.
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						if (!filename.equals(currentFilename)) {
							// The loaded map is looked up in the static registry by filename. If
							// nothing is registered under that name, the broadcast changes
							// nothing.
							AudioCacheMap newCache = getCacheMap(filename);
							if (newCache != null) {
								// Listeners are re-attached because registry maps outlive a
								// service instance, and onDestroy sets their listeners to null.
								newCache.mapListener = mapListener;
								newCache.cacheListener = cacheListener;
								// The in-memory map is merged into the loaded one, so entries of
								// both end up in the map that becomes current. The merge is
								// skipped when both are the same object or there is no current
								// map.
								if (newCache != cache && cache != null) {
									newCache.merge(cache);
								}
								cache = newCache;
								// The merged map is stored under the current filename, so later
								// saves of the current file write the combined entries.
								registerCacheMap(currentFilename, cache);
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The callback ignores the outcome, so a failed delete of the
									// old cache file is not reported.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteDone(boolean success) {
										}
									}).execute(path);
								}
								// The name is marked in preferences so that mergeAndDelete skips
								// it from now on and the same file is not merged a second time.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null) {
									// Drops the old name from the registry, leaving only the
									// current name pointing at the merged map.
									cacheMaps.remove(filename);
								}
								// Raising lastChangeTime makes hasUnsavedChanges true, so the
								// merged result is written by the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFilename)) {
						switchToFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Clearing loadingFilename last lets a later loadFile for the same name
						// pass its duplicate check.
						loadingFilename = "";
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					loadingFilename = "";
					broadcastCancelled(filename);
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing file in merge mode is only marked, so future mergeAndDelete calls skip
				// it. In normal mode, the load in flight is cleared and a generic error is
				// broadcast.
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					loadingFilename = "";
					broadcastError();
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge-and-delete loads produce no broadcast and change no state.
				if (mergeAndDelete) {
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					loadingFilename = "";
					broadcastError();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each act only when the name
	 * matches savingFilename, then clear it and start any load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean sameFile = false;
				if (filename != null && filename.equals(savingFilename)) {
					sameFile = true;
				}
				if (sameFile) {
					// lastSaveTime comes from the saver's timestamp, or from now if the extra is
					// missing. Example: a change at 1000 followed by a save stamped 1500 leaves
					// hasUnsavedChanges false until the next change.
					lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					broadcastSaved(filename);
					savingFilename = "";

					// loadFile already clears queuedFilename when it starts that name. Clearing it
					// here as well also covers the case where loadFile returned early because the
					// same name was already loading.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate. Progress updates post through it under the same id as the foreground
	 * notification.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Builds the notification once and reuses it. Each progress event only changes its text and
	 * progress, and setOnlyAlertOnce keeps the repeated updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return notificationBuilder;
	}
	/**
	 * Counts the downloads started under the foreground notification that have not yet reached a
	 * final event. It is raised only here and lowered by the receivers, which clamp it at zero.
	 */
	private int foregroundCount;
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		// Every call reuses one notification id, so a second download replaces the shown
		// notification instead of adding one.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belong to a cache file other than the
	 * current one. For keys this service counted as pending, the download's foreground slot is
	 * released.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					// The autoplay PendingIntent is sent before any bookkeeping. If it has been
					// cancelled, the exception is swallowed and processing goes on.
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignore) {}
						}
					}
					// Only keys in pendingDownloads lower foregroundCount. Other keys just get the
					// DOWNLOADED broadcast.
					boolean wasStartedByService = isPendingDownload(key);
					if (wasStartedByService) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// The set is dropped when it empties. addPendingDownload and
							// isPendingDownload both accept null.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						// The clamp covers a count already at zero. Example: with a count of 1,
						// two final events for pending keys give 0, then -1, which is reset to 0,
						// and the second event saves and stops the foreground again.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean wasStartedByService = isPendingDownload(key);
					if (wasStartedByService) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean wasStartedByService = isPendingDownload(key);
					if (wasStartedByService) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * False for a null key or when no downloads are pending.
	 */
	boolean isPendingDownload(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Handles FileDownloader events. An event is used when its cache filename matches
	 * currentFilename or when the current map already holds the key. A DOWNLOADED event for a file
	 * that is not current is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			// Computed once from the cache filename the download carried, which startDownload sets
			// to the current filename at request time.
			boolean currentFile = (filename != null && filename.equals(currentFilename));
			if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (currentFile || cache.containsItem(key)) {
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						// Marking the key pending here means a download started elsewhere for a
						// relevant key is also tracked, and its final event lowers
						// foregroundCount.
						cache.setState(key, CacheItem.State.DOWNLOADING);
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (currentFile || cache.containsItem(key)) {
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

						// The item is flagged as downloaded before its state becomes DOWNLOADED,
						// so a listener that sees the state change finds the flag already set.
						cache.setDownloaded(key, true);
						cache.setState(key, CacheItem.State.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignore) {}
							}
						}

						// Read before the key is removed from pendingDownloads, because afterwards
						// isPendingDownload would return false.
						boolean wasStartedByService = (currentFile || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (wasStartedByService) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!currentFile) {
						// the download belongs to another cache file, so let the updater record it there
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty() &&
								key != null && !key.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.galrivio.abdurahmansudys.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							// All extras of the downloader broadcast, autoplay ones included, are
							// copied first; the filename, key and path written next then replace
							// any copied values under those names.
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
							updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
							updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
							// Started as a foreground service, so the updater can run while the
							// app is in the background.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (currentFile || cache.containsItem(key)) {
						long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

						// Takes the text after the last slash, or after the last backslash if
						// there is no slash. Examples: "/cache/a.mp3" gives "a.mp3", "x\\b.mp3"
						// gives "b.mp3", and "c.mp3" stays "c.mp3". A null path gives an empty
						// text.
						String filenameForNotification = "";
						if (path != null) {
							int index;
							filenameForNotification = path;
							index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								filenameForNotification = path.substring(index + 1);
							}
						}
						Notification notification =
							getNotificationBuilder()
							.setContentText(filenameForNotification)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
						// Posted under the foreground notification's id, so it replaces that
						// notification's content.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (currentFile || cache.containsItem(key)) {
						// A cancelled download lowers foregroundCount only when it belongs to the
						// current file or was counted as pending.
						cache.setState(key, CacheItem.State.CANCELLED);
						boolean wasStartedByService = (currentFile || isPendingDownload(key));
						if (wasStartedByService) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (currentFile || cache.containsItem(key)) {
						// A downloader message is sent as the error's EXTRA_FILE value. Without
						// one, broadcastError sends an empty EXTRA_FILE.
						cache.setState(key, CacheItem.State.ERROR);
						String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, message);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastError();
						}
						boolean wasStartedByService = (currentFile || isPendingDownload(key));
						if (wasStartedByService) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Capacity used for every map this service creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the cache file being saved, or "" when none is. startSaver drops a request for this
	 * same name.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file being loaded, or "" when none is. loadFile drops a request for this
	 * same name.
	 */
	private String loadingFilename;
	/**
	 * Raised on every item change and after a merge. hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Keys whose final event should lower foregroundCount. It is null whenever empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so maps stay available across service instances and to the static lookup methods. It
	 * is created lazily in registerCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // ConcurrentHashMap

	/**
	 * An empty string means no current file; setCurrentFile then merges the in-memory map into the
	 * first file chosen.
	 */
	private String currentFilename = "";

	/**
	 * A load waiting for the current save to finish. The saver receiver starts it on any outcome.
	 */
	private String queuedFilename = "";

	LocalBroadcastManager broadcastManager;

	/**
	 * Turns the outcome of a delete run by the map into a DELETED broadcast, or an error broadcast
	 * that carries the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Exists from construction, so calls on the instance before setCurrentFile still have a map to
	 * act on.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), mapListener);

	/**
	 * Each item change marks the cache as changed, broadcasts the new state and forwards it to
	 * serviceListener when one is set.
	 */
	private CacheItemListener cacheListener = new CacheItemListener() {
		@Override
		public void onChange(String key, CacheItem.State state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStateChange(key, state);
			if (serviceListener != null) {
				serviceListener.onChange(key, state);
			}
		}
	};

	private static final String CHANNEL_ID = "audio_cache";

	/**
	 * Creates the low-importance channel on API 26 and up, ensures a usable map, then registers
	 * the four receivers once each with LocalBroadcastManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A null map or the EMPTY map is replaced with a new map of default capacity.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCapacity(), mapListener);
		}
		cache.cacheListener = cacheListener;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.abdurahmansudys.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no late broadcast reaches a cache that is about to be
	 * set to null.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cache is cleared. startSaver registers the map under the current filename,
		// so it stays reachable by name afterwards.
		saveIfChanged();
		if (cache != null) {
			// The map may live on in the static registry, so its listeners are detached to stop it
			// calling into this destroyed instance.
			cache.cacheListener = null;
			cache.mapListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY keeps the system from restarting the service on its own after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename falls back to the current file. If both are empty,
			// saveFile and loadFile return without doing anything.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With onlyIfChanged set, the save runs only when a change came after the last save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			loadFile(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true; // allow onRebind to be called
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Saves directly when the caller holds the bound instance. Otherwise it starts the service
	 * with a SAVE_CACHE command flagged only-if-changed.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		}
		else {
			Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * Saves the current map under the current filename. startSaver drops the request if that name
	 * is empty or already being saved.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	private CacheItemListener serviceListener;

	/**
	 * Adding a key that is already present leaves the set unchanged.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT and stays
	 * inside the app.
	 */
	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Despite the parameter name, callers pass a cache filename, and it is sent under
	 * EXTRA_FILENAME.
	 */
	void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error carries an empty EXTRA_FILE, while broadcastErrorMessage sends its message
	 * under EXTRA_ERROR_MESSAGE together with the key.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FROM_URI, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state is sent as its enum name, so receivers can turn it back with valueOf; the key goes
	 * in EXTRA_FILE.
	 */
	private void broadcastStateChange(String key, CacheItem.State state) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATE_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, state.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Never asks for an overwrite and passes no PendingIntent.
	 */
	public boolean downloadFile(String key, boolean autoplay) {
		return startDownload(key, false, autoplay, null);
	}

	/**
	 * Saves even when nothing changed, unlike saveIfChanged.
	 */
	private void saveFile(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * Returns true without adding a foreground count when the key is already pending or already
	 * in the cache. Returns false for an empty key, a null cache, or when the HTTP cache is
	 * disabled. Only a started download adds one, which its final event takes off.
	 */
	public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A key that is already pending does not start a second download, so it cannot add a
		// second foreground count.
		if (isPendingDownload(key)) {
			return true;
		}

		if (cache != null && key != null && key.length() > 0) {
			// A key flagged as downloaded whose file still exists is reported as already cached
			// and set to READY. If the file is gone, the code falls through to a fresh download.
			if (!overwrite) {
				if (cache.isDownloaded(key)) {
					String path = cache.getPath(key);
					File file = new File(path);
					if (file.exists()) {
						cache.setState(key, CacheItem.State.READY);
						broadcastAlreadyInCache(key, path);
						return true;
					}
				}
			}
			if (DownloadChecks.isHttpCacheEnabled()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The service enters the foreground before FileDownloader is started, and
				// foregroundCount rises by one.
				startForegroundNotification(notification);
				cache.setState(key, CacheItem.State.QUEUED);
				File dir = new File(cache.getDirectory());
				// mkdirs returns false when the directory already exists, and that result is
				// ignored.
				dir.mkdirs();
				// The partial path is stored on the item before the download starts.
				String partialPath = cache.getPartialPath(key);
				cache.setPartialPath(key, partialPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader's broadcasts carry this name back, and FileDownloaderReceiver
				// compares it with currentFilename.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, overwrite);

				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html"); // list of bad mime types
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);

				startService(intent);

				// Marked pending after the start request, so this download's final event lowers
				// foregroundCount.
				addPendingDownload(key);

				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel request only for keys in QUEUED or DOWNLOADING state; any other state is
	 * ignored. A resulting CANCELLED broadcast is handled by FileDownloaderReceiver.
	 */
	public void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.State state = cache.getState(key);
			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				Intent intent = new Intent("com.galrivio.abdurahmansudys.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the HTTP cache is enabled and the key is flagged as downloaded,
	 * whether or not a file is found. An existing file is deleted in the background, and the map
	 * is updated only when the callback reports success.
	 */
	public boolean deleteCachedFile(String key) {
		if (cache != null && key != null && key.length() > 0) {
			if (DownloadChecks.isHttpCacheEnabled()) {
				if (cache.isDownloaded(key)) {
					String path = cache.getPath(key);
					if (path == null || path.length() == 0) {
						// An empty stored path returns true and leaves the item unchanged.
						return true;
					}
					File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteDone(boolean success) {
								if (success) {
									cache.setDownloaded(key, false);
									cache.setState(key, CacheItem.State.READY);
									broadcastDeleted(key, path);
								}
								else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else {
						// When the file is already gone, the flags are reset at once and no
						// DELETED broadcast is sent.
						cache.setDownloaded(key, false);
						cache.setState(key, CacheItem.State.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	private static final String NOTFOUND_PREFS_NAME = "AudioCacheService";
	/**
	 * Stores a flag under "notfound_" plus the filename; for example, "c1" is stored as
	 * "notfound_c1". apply writes it in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * False for a null or empty name or when no flag is stored.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean notfound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				notfound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notfound;
	}

	/**
	 * The saver is given only the filename, so the map is registered under that name first for it
	 * to be found by getCacheMap. Only one name is tracked in savingFilename, and the saver
	 * receiver handles only outcomes for that name.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0 || map == null ||
				filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, map);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Drops null, empty or already-loading names. The loader result comes back through
	 * AudioCacheLoaderReceiver.
	 */
	void loadFile(String filename) {
		if (filename == null || filename.length() == 0 ||
				filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Skips empty names, names marked not found, and the current file. The work happens when the
	 * loader's merge-mode LOADED broadcast arrives.
	 */
	public void mergeAndDelete(String filename) {
		if (filename.length() == 0 || isMarkedNotFound(this, filename) ||
				filename.equals(currentFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	/**
	 * With no current file, the in-memory entries are carried into the new file. Otherwise the
	 * current file is saved before switching without merge. Example: current "a", then
	 * setCurrentFile("b") saves "a" and makes "b" current, with a fresh map if none is registered
	 * for "b".
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() == 0) {
			return;
		}

		if (cache != null) {
			if (filename.equals(currentFilename)) {
				return; // same file so keep cache
			}
			if (currentFilename == null || currentFilename.length() <= 0) {
				// no current file yet, so merge the current cache into the new one
				switchToFile(filename, true);
				return;
			}
			saveCurrent();
		}
		switchToFile(filename, false);
	}

	/**
	 * Registering first lets the saver find the map by name. saveFile then saves even if nothing
	 * changed.
	 */
	private void saveCurrent() {
		registerCacheMap(currentFilename, cache);
		saveFile(currentFilename);
	}

	/**
	 * With no map registered for the file, a new empty map, or with merge the current map, is
	 * registered at once and a load starts; LOADED for the current file then merges this map into
	 * the loaded one. currentFilename is updated last, after any merge.
	 */
	private void switchToFile(String filename, boolean merge) {
		AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
		if (newCache == null) {
			if (!merge) {
				cache = new AudioCacheMap(defaultCapacity(), mapListener);
			}
			// Reached with merge false on a fresh map, or with merge true on the current map,
			// which keeps its entries.
			cache.cacheListener = cacheListener;
			registerCacheMap(filename, cache);
			loadFile(filename);
		}
		else {
			// Registry maps may have lost their listeners in an earlier onDestroy, so both are set
			// again.
			newCache.mapListener = mapListener;
			newCache.cacheListener = cacheListener;
			if (merge && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}

		currentFilename = filename;
	}

	/**
	 * A strict comparison: equal times count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Passing a null map removes the entry. Null or empty names are ignored.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(filename, cache);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Null for a null or empty name or an empty registry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	@Override
	public CacheItem.State getState(String key) {
		// NONE when no map is present.
		return cache != null ? cache.getState(key) : CacheItem.State.NONE;
	}

	@Override
	public int getProgress(String key) {
		// -1 when no map is present.
		return cache != null ? cache.getProgress(key) : -1;
	}

	/**
	 * Calls on a null cache, after onDestroy, are ignored.
	 */
	public void setProgress(String key, int value) {
		if (cache != null) {
			cache.setProgress(key, value);
		}
	}

	public void setProgress(String key, int value, CacheItem.State state) {
		if (cache != null) {
			cache.setProgress(key, value, state);
		}
	}

	public void setState(String key, CacheItem.State state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	public void setDownloaded(String key, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	public boolean isCached(String key) {
		return cache != null ? cache.isDownloaded(key) : false;
	}

	public String getPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	public String getCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	public CacheItem getItem(String key) {
		return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
	}

	public boolean hasItem(String key) {
		return cache != null ? cache.containsItem(key) : false;
	}

	public String getFilename(String key) {
		return cache != null ? cache.getFilenameOf(key) : "";
	}

	/**
	 * Public broadcast actions that app components listen for. The ERROR and SAVED actions are
	 * private and used only inside this class.
	 */
	public static final String BROADCAST_STATE_CHANGE = "com.galrivio.abdurahmansudys.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DOWNLOADING = "com.galrivio.abdurahmansudys.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.galrivio.abdurahmansudys.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.galrivio.abdurahmansudys.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_CANCELLED = "com.galrivio.abdurahmansudys.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.galrivio.abdurahmansudys.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.galrivio.abdurahmansudys.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.galrivio.abdurahmansudys.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.galrivio.abdurahmansudys.AudioCache.broadcast.DELETED";
	/**
	 * Command actions handled by onStartCommand. ACTION_SAVE_CACHE is also used by requestSave.
	 */
	private static final String ACTION_DOWNLOAD = "com.galrivio.abdurahmansudys.AudioCache.action.DOWNLOAD";
	private static final String ACTION_SAVE_CACHE = "com.galrivio.abdurahmansudys.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.galrivio.abdurahmansudys.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_DELETE = "com.galrivio.abdurahmansudys.AudioCache.action.DELETE";
	private static final String ACTION_START = "com.galrivio.abdurahmansudys.AudioCache.action.START";
	private static final String ACTION_SET_ITEM = "com.galrivio.abdurahmansudys.AudioCache.action.SET_ITEM";
	/**
	 * Extra keys shared between this service, the worker services it starts and the broadcasts it
	 * sends.
	 */
	public static final String EXTRA_FILENAME = "com.galrivio.abdurahmansudys.extra.FILENAME";
	private static final String EXTRA_FILE = "com.galrivio.abdurahmansudys.extra.FILE";
	private static final String EXTRA_FROM_URI = "com.galrivio.abdurahmansudys.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.galrivio.abdurahmansudys.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.galrivio.abdurahmansudys.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrivio.abdurahmansudys.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.galrivio.abdurahmansudys.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.galrivio.abdurahmansudys.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.galrivio.abdurahmansudys.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.galrivio.abdurahmansudys.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.galrivio.abdurahmansudys.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galrivio.abdurahmansudys.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.galrivio.abdurahmansudys.extra.TIMESTAMP";
	private static final String EXTRA_KEY = "com.galrivio.abdurahmansudys.extra.KEY";
	private static final String EXTRA_PATH = "com.galrivio.abdurahmansudys.extra.PATH";
	private static final String EXTRA_MERGE_AND_DELETE = "com.galrivio.abdurahmansudys.extra.MERGE_AND_DELETE";
	private static final String EXTRA_PROGRESS_BYTES = "com.galrivio.abdurahmansudys.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.galrivio.abdurahmansudys.extra.TOTAL_BYTES";

	/**
	 * Holds a CacheItem.State enum name in state-change broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.galrivio.abdurahmansudys.extra.STATUS";
}
