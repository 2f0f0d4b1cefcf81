/*
 * Runs one MediaPlayer for the current playlist, driven by PLAY, PAUSE and STOP intents through
 * onStartCommand and by bound clients through the public methods. play releases any old player,
 * picks the downloaded file or else the URL, and prepares asynchronously. onPrepared then seeks,
 * starts and moves to Playing, while onCompletion and onError advance or end playback. Every state
 * change goes through setState, which mirrors it into the playlist, records it in the audio cache
 * map and broadcasts it locally. A static registry lets an intent choose a playlist by its id.
 */
package com.galrivio.abdurahmansudys;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with MediaPlayer: from the audio cache's file when the track is
 * downloaded, else streamed from its URL. Each change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Mirrored into the playlist's state field and sent by name in STATE_CHANGED broadcasts, so
	 * receivers compare against name().
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_START = "com.galrivio.abdurahmansudys.audio.action.START";
	static final String ACTION_PLAY = "com.galrivio.abdurahmansudys.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.galrivio.abdurahmansudys.audio.action.PAUSE";
	static final String ACTION_STOP = "com.galrivio.abdurahmansudys.audio.action.STOP";
	static final String EXTRA_TRACK_INDEX = "com.galrivio.abdurahmansudys.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.galrivio.abdurahmansudys.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = "com.galrivio.abdurahmansudys.extra.SEEK_TO";
	static final String EXTRA_PLAYLIST_ID = "com.galrivio.abdurahmansudys.extra.PLAYLIST_ID";
	static final String BROADCAST_STATE_CHANGED = "com.galrivio.abdurahmansudys.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.galrivio.abdurahmansudys.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.galrivio.abdurahmansudys.broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrivio.abdurahmansudys.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = "com.galrivio.abdurahmansudys.broadcast.ERROR";
	static final String EXTRA_STATE = "com.galrivio.abdurahmansudys.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.galrivio.abdurahmansudys.extra.CURRENT_ITEM";
	static final String EXTRA_FILE = "com.galrivio.abdurahmansudys.extra.FILE";
	static final String EXTRA_SEEK_POSITION = "com.galrivio.abdurahmansudys.extra.SEEK_POSITION";
	static final String EXTRA_TEXT = "com.galrivio.abdurahmansudys.extra.TEXT";

	/**
	 * The audio cache file whose map says which tracks are downloaded.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Playlists that the managers loaded or that were handed to a service, by id, so that a PLAY
	 * intent naming a playlist (such as an autoplay intent) plays it.
	 */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

	/**
	 * Volatile because bound clients may read these from other threads; currentTrack is -1 until
	 * the first play, and playerType holds whatever the last intent carrying EXTRA_PLAYER_TYPE
	 * set.
	 */
	public volatile PlaybackState state = PlaybackState.Stopped;
	public volatile int currentTrack = -1;
	public volatile int playerType;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer; every call that queries or seeks the player
	 * checks it first, since an unprepared or released MediaPlayer must not be asked.
	 */
	private boolean prepared;
	/**
	 * When set, onCompletion moves on to the next track instead of stopping.
	 */
	private boolean autoPlay;
	private boolean playingFromCache;
	/**
	 * Position in milliseconds that onPrepared applies; zero or less starts at the beginning.
	 */
	private int seekToOnPrepared;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A manager loaded a fresh playlist: it can now be played by its id.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		// Playlists without an id are not registered, since PLAY intents look them up by id.
		if (playlist != null && playlist.id != null) {
			playlists.put(playlist.id, playlist);
		}
	}

	/**
	 * A manager expanded a partial playlist into this one: it is now played by its id.
	 */
	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		onPlaylistLoaded(expandedPlaylist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any send call, and every state change makes one.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// Only an intent carrying the extra changes playerType, so a plain PAUSE keeps the earlier
		// value.
		if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		}
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Switches only to a registered playlist other than the current one; an unknown id
			// leaves the current playlist in place and plays its track.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && playlists.containsKey(playlistId)) {
				setPlaylist(playlists.get(playlistId));
			}
			// Without EXTRA_TRACK_INDEX the current track is used, so a bare PLAY resumes or
			// restarts what was last played; the seek defaults to 0.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrack), intent.getIntExtra(EXTRA_SEEK_TO, 0));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		}
		// The system does not restart the service after killing its process; a new intent is
		// needed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public PlaybackState getState() {
		return state;
	}

	public int getPlayerType() {
		return playerType;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes a playlist to play; playback of another playlist stops.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// Passing the current playlist again does nothing, so playback continues.
		if (newPlaylist == playlist) {
			return;
		}
		// Stopping first records the old item as stopped in the cache map while currentTrack still
		// indexes the old playlist.
		if (playlist != null && state != PlaybackState.Stopped) {
			stop();
		}
		playlist = newPlaylist;
		// Registering it lets later PLAY intents that name its id find it.
		onPlaylistLoaded(newPlaylist);
	}

	/**
	 * The item being played, or an empty item when there is none.
	 */
	public AudioItem getCurrentItem() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		// Never null, so setState, onPrepared and broadcastPosition can read url and title without
		// checks.
		return item != null ? item : new AudioItem("", "", "", "");
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		return prepared && !playingFromCache;
	}

	public boolean isPlayingFromCache() {
		return prepared && playingFromCache;
	}

	/**
	 * @return the position in milliseconds, or 0 when nothing is prepared.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	/**
	 * @return the duration in milliseconds, or 0 when nothing is prepared.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcastPosition(position);
		} else {
			// Kept until onPrepared applies it; a later play call overwrites it with its own seek
			// position.
			seekToOnPrepared = position;
		}
	}

	private void play(int trackIndex, int seekTo) {
		// An index outside the playlist, such as the -1 default before anything has played, is
		// ignored.
		if (playlist == null || !playlist.hasTrack(trackIndex)) {
			return;
		}
		// Resuming the same paused track reuses the prepared player instead of preparing again.
		if (trackIndex == currentTrack && prepared && state == PlaybackState.Paused) {
			if (seekTo > 0) {
				player.seekTo(seekTo);
			}
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The same track that is already preparing or playing is left alone, so repeated PLAY
		// intents don't restart it.
		if (trackIndex == currentTrack && state != PlaybackState.Stopped) {
			return;
		}
		if (state != PlaybackState.Stopped) {
			// The outgoing item is recorded as stopped before currentTrack moves on.
			recordPlayback(false);
		}
		releasePlayer();
		// Computed before currentTrack changes, so replaying a stopped track sends no
		// TRACK_CHANGED.
		boolean trackChanged = trackIndex != currentTrack;
		currentTrack = trackIndex;
		playlist.setCurrentIndex(trackIndex);
		if (trackChanged) {
			Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			send(intent);
		}
		AudioItem item = playlist.getItem(trackIndex);
		// Checked again on each play, so a download that finished in the meantime plays from its
		// file.
		String cachedPath = getCachedPath(item.url);
		playingFromCache = cachedPath != null;
		seekToOnPrepared = seekTo;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(playingFromCache ? cachedPath : item.url);
			// Preparing is set before prepareAsync, so onPrepared's Playing always follows it.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			// Setup failures take the same path as player errors: release, Stopped and an ERROR
			// broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * @return the path of the downloaded file of the given URL, or null when it is not downloaded.
	 */
	private static String getCachedPath(String url) {
		AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		// Both the map entry and the file must exist; a file removed from storage falls back to
		// streaming the URL.
		if (map != null && map.isDownloaded(url)) {
			String path = map.getPath(url);
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void pause() {
		// Only a playing track pauses; the position broadcast tells screens where it halted.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		// Calling stop when already stopped sends no broadcast.
		if (state != PlaybackState.Stopped) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		// Cleared before the release, so the getters stop calling into the player at once.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seek passed to play, or set by seekTo before preparation, is applied here before
		// start.
		if (seekToOnPrepared > 0) {
			mp.seekTo(seekToOnPrepared);
		}
		mp.start();
		setState(PlaybackState.Playing);
		// Sent only after preparation, so the text names a track that is actually sounding.
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_TEXT, getCurrentItem().title);
		send(intent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// For example, with four tracks and currentTrack 2, track 3 plays from 0; after track 3
		// the service stops.
		if (autoPlay && playlist != null && playlist.hasTrack(currentTrack + 1)) {
			play(currentTrack + 1, 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(new Intent(BROADCAST_ERROR));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Records the current item's playback state in the audio cache's map, which the screen hears
	 * as the cache's STATUS_CHANGE: while it plays, DOWNLOADED from the downloaded file, else
	 * STREAMING; once stopped, DOWNLOADED when downloaded, else STOPPED. Paused is the screen's to
	 * mark, and a queued or downloading item keeps its state.
	 */
	private void recordPlayback(boolean playing) {
		AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		// Read through getCurrentItem, so with no current item the empty item's url is used.
		String url = getCurrentItem().url;
		if (map == null) {
			return;
		}
		CacheItem.State current = map.getState(url);
		// A queued or downloading item keeps its state, so playback doesn't overwrite a download
		// in progress.
		if (current == CacheItem.State.QUEUED || current == CacheItem.State.DOWNLOADING) {
			return;
		}
		if (playing) {
			map.setState(url, playingFromCache ? CacheItem.State.DOWNLOADED : CacheItem.State.STREAMING);
		} else {
			map.setState(url, map.isDownloaded(url) ? CacheItem.State.DOWNLOADED : CacheItem.State.STOPPED);
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Preparing and Paused leave the cache map untouched.
		if (newState == PlaybackState.Playing || newState == PlaybackState.Stopped) {
			recordPlayback(newState == PlaybackState.Playing);
		}
		if (playlist != null) {
			playlist.state = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		// The state travels by name together with the player type and the current item, so a
		// receiver needs no bound connection.
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		send(intent);
	}

	private void broadcastPosition(int position) {
		// Carries the item's url as EXTRA_FILE so that receivers can match the position to their
		// episode.
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, getCurrentItem().url);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		send(intent);
	}

	private void send(Intent intent) {
		// An intent filter matches only when it lists every category of the intent, so receivers
		// must include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
