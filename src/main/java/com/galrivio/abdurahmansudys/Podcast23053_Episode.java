/*
 * Shows one podcast episode from a shared playlist and lets the user stream, download, play,
 * pause, rewind and delete it. The screen binds to AudioService for playback and AudioCacheService
 * for downloads and saved positions. Three local broadcast receivers turn their events into seek
 * bar, button, status line and menu updates. Every method reads playlist and currentTrack;
 * currentTrack is the index on screen, which may differ from the one the service plays. onStart
 * loads the playlist, binds both services and registers the receivers, and onStop undoes all of
 * it, so service references are only valid in between.
 */
package com.galrivio.abdurahmansudys;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Its menus and broadcast handlers act only on the track at
 * currentTrack, and they compare URLs against getCurrentFileUrl so events for other files are
 * ignored.
 */
public class Podcast23053_Episode extends AndromoActivity {
    /**
     * Item ids for the context menu commands. addMenuItem adds items under these ids and
     * onContextItemSelected dispatches on them, so each must stay distinct from the others.
     */
    private static final int Cmd_DownloadAndPlay = 11;
    private static final int Cmd_Download = 12;
    private static final int Cmd_CancelDownload = 13;
    private static final int Cmd_Play = 14;
    private static final int Cmd_PlayCurrent = 15;
    private static final int Cmd_Pause = 16;
    private static final int Cmd_StopStreaming = 17;
    private static final int Cmd_Rewind = 18;
    private static final int Cmd_Delete = 19;

    /**
     * Playlist being shown. When it matches the service's playlist it is replaced by the service's
     * instance, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first created, which is why every
     * use checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    /**
     * Position of this podcast's entry in R.array.activity_000_classes, searched once in onCreate.
     * It stays -1 when no entry matches and is passed to ParentActivities.getName in showTrack.
     */
    int parentIndex = -1;
    /**
     * Set from the bindService call until onStop. Together with audioServiceBound it keeps onStart
     * from binding a second time while a connection is still pending.
     */
    private boolean audioServiceBinding;
    /**
     * Bound playback service. It is null before onServiceConnected, after onServiceDisconnected
     * and after onStop, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The same pending and bound pair as for the audio service, here for the cache service
     * connection.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Download, cancel and delete items from the options menu. Their visibility is kept in step by
     * updateMenuItems and onPrepareOptionsMenu.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * <p>Enables the download commands in the context menu and the options menu.</p>
     */
    private static boolean downloadsEnabled = true;
    /**
     * Toggled by the blink runnable; decides whether its next tick shows or hides the current time
     * while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Shared resolver that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();
    /**
     * The receivers are registered on this local manager, so they only get broadcasts sent inside
     * the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Views are looked up lazily with findViewById. onStop clears only statusText and seekBar; the
     * other references live as long as the activity.
     */
    private View buttonsContainer;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    private boolean audioServiceBound;
    /**
     * Index of the track on screen, or -1 when none is shown. It is saved as Track in
     * onSaveInstanceState and read back in onCreate.
     */
    private int currentTrack = -1;
    /**
     * Toolbar background color received in onToolbarSwatchReady and painted onto the controls area
     * and the episode header.
     */
    private int headerColor;
    /**
     * Decides whether playing an uncached remote file streams it or downloads it first. Every
     * onStart replaces it with the saved preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler that runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and text color of the time, status, track and date lines.
     * applyControlColor overwrites it from the toolbar theme or the toolbar font color.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Both listeners are kept as fields so updatePlayButtons can swap the container's click action
     * between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * When the binding completes, this connection reconciles the local playlist with the one
     * AudioService holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder reaches the service through serviceReference. If get() returns null, the
            // connection is ignored and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // The seek bar and buttons are refreshed before the two playlists are reconciled,
            // using whichever playlist is set at this moment.
            updateSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.getCount() != 0) {
                    /*
                      We have a local playlist, and the service has a playlist available. If
                      they match, switch our local playlist to the service playlist instance.
                     */
                    if(playlist.matches(serviceList)) {
                        playlist = serviceList;
                    }
                    else {
                        /*
                          The service holds a different playlist. If it is Preparing, Playing
                          or Paused, leave it alone. Otherwise hand our local playlist to it.
                         */
                        if(serviceList.state != AudioService.PlaybackState.Preparing &&
                                serviceList.state != AudioService.PlaybackState.Playing &&
                                serviceList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value the STATE_CHANGED handler requires before
                            // it updates this screen. The no-playlist branch below also checks for
                            // it before adopting a service playlist.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    /*
                      We have a playlist, but the service playlist is missing. Setup the service
                      playlist so that it is ready to play, but don't start playing it yet.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on the service playlist, so the options menu
                // is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the displayed track with the same item, the time
                // starts blinking. This gives a screen opened on a paused episode the same look as
                // after a Paused broadcast.
                if (audioService != null && playlist.getCurrentIndex() == currentTrack &&
                  audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSame(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }

            /*
              No local playlist yet; take the service playlist if it belongs to this podcast.
             */
            else {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.getCount() > 0) {
                    // Only a service running with player type 2 has its playlist considered for
                    // adoption here.
                    if(audioService.getPlayerType() == 2) {
                        String activityClassName = getClass().getName();
                        /*
                          If the playlist's class name equals this activity's class name, or this
                          class name contains the playlist's tag, then this playlist should be
                          shown.
                         */
                        if(activityClassName.equals(serviceList.ownerClassName) ||
                          activityClassName.contains(serviceList.ownerTag)) {
                            playlist = serviceList;
                            // The adopted playlist's current index becomes the displayed track.
                            // For example, a service on index 4 makes showTrack(4) fill the
                            // screen.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the service reference so every null check stops using it. audioServiceBinding
            // stays set until onStop unbinds.
            audioServiceBound = false;
            audioService = null;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceBound is set even when get() returns null; in that case the rest of the
            // setup is skipped.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Sets audio_cache.dat as the current file, then calls mergeAndDelete with
                // Podcast23053_cache.dat. onStart repeats the same pair when the binding already
                // exists, and the LOADED handler reacts to either name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast23053_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // As soon as the cache is reachable, the status line shows the cache state
                        // of the displayed file.
                        updateCacheStatus(item.url);
                        // This is the same test as isCurrentTrackPlaying: the service holds a
                        // matching playlist and its current track is the displayed one.
                        boolean isPlaying = audioService != null &&
                          playlist.matches(audioService.getPlaylist()) &&
                          audioService.currentTrack == currentTrack;

                        /*
                          Only restore the saved position when the audio service isn't playing
                          this track.
                         */
                        if (!isPlaying) {
                            restoreDownloadProgress(item.url);
                        }
                    }
                    // Menu visibility depends on the cache service, so it is recomputed now that
                    // the service exists.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

    };
    /**
     * Drives the blinking of the current time while paused. Each run flips the visibility, so two
     * runs make one off-on cycle.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once per second while the service is playing. It re-posts itself
     * only while isPlaying is true, so a pause or stop ends the loop until updateSeekBar posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null &&
              (audioService.isPlaying() || audioService.isPaused())) {
                // When the service is on another track or playlist, the bar is left untouched, but
                // polling continues while the service plays.
                boolean isPlaying =
                  playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    audioService.currentTrack == currentTrack;
                if (isPlaying) {
                    int position = audioService.getPosition();

                    /*
                      If the position is greater than 0, the seek bar will be updated. Otherwise,
                      we set both the current time and seek bar position to 0:00.
                     */
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * True when the playlist's own current index equals the displayed track, whatever the service
     * is doing.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == currentTrack);
    }

    /**
     * Finds the seek bar on first use. Callers read the seekBar field directly once this has
     * returned non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Cmd_Play:
                // The context Stream command always streams, overriding the preferred playMode.
                // PlayCurrent uses the preference instead.
                playWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case Cmd_PlayCurrent:
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                return true;

            // With the bound cache service the download starts directly. Otherwise a DOWNLOAD
            // intent carrying the file URI and autoplay false starts the service.
            case Cmd_Download:
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else {
                    Intent downloadIntent = new Intent(
                      "com.galrivio.abdurahmansudys.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
                    downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.FROM_URI",
                      getCurrentFileUrl());
                    downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case Cmd_DownloadAndPlay: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // A new request code from RequestCodes.next() is used for each download,
                        // so successive autoplay PendingIntents are created with different codes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast23053.createAutoplayIntent
                          ( this, playlist, currentTrack,
                            audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload
                              (getCurrentFileUrl(), false, true, autoPlayIntent);
                        }
                        else {
                            // In the unbound case, the autoplay flag and the PendingIntent travel
                            // as extras next to the file URI.
                            Intent downloadIntent = new Intent(
                              "com.galrivio.abdurahmansudys.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                              AudioCacheService.class);
                            downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.FROM_URI",
                              getCurrentFileUrl());
                            downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.AUTOPLAY_INTENT",
                              autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Cancel only works through the bound service; without it this command does nothing.
            case Cmd_CancelDownload:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            // Pause is ignored unless the service is on this playlist and this track, and
            // pausePlayback checks this again.
            case Cmd_Pause:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case Cmd_StopStreaming:
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track of it.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                      "com.galrivio.abdurahmansudys.audio.action.STOP", null, getApplicationContext(),
                      AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
            // current item. The on-screen bar is reset only when the displayed track is the one
            // the service plays.
            case Cmd_Rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Delete mirrors Download: a direct call when bound, otherwise a DELETE intent
            // carrying the file URI.
            case Cmd_Delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile
                      ( getCurrentFileUrl());
                }
                else {
                    Intent deleteIntent = new Intent(
                      "com.galrivio.abdurahmansudys.AudioCache.action.DELETE", null, getApplicationContext(),
                      AudioCacheService.class);
                    deleteIntent.putExtra("com.galrivio.abdurahmansudys.extra.FROM_URI",
                      getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;
        }

        // Ids not handled here fall through to the base activity.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering the receivers in onStart and unregistering them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23053_activity_title);

        // Fills the music_controls stub with the episode_controls layout. If inflation yields no
        // view, the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated root keeps its own id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container each get a context menu, so a long press on any of them
        // opens the command list.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }
        if (buttonsContainer != null) {
            registerForContextMenu(buttonsContainer);
        }

        // The search runs once per instance and walks a single resource array, so the outer loop
        // makes one pass.
        if (parentIndex == -1) {
            final int[] classNameArrays = {R.array.activity_000_classes};
            // Each array entry gets the application package name and a dot put in front before the
            // comparison. For example, a matching entry at position 3 sets parentIndex to 3.
            String className = "com.galrivio.abdurahmansudys.Podcast23053";
            /*
              Loop through all of the class names found in the arrays. Find the
              class that matches and use that index as the parent index.
             */
            outerloop:
            for (int a = 0; a <= 0; a++) {
                int arrayId = classNameArrays[a];

                /*
                  Get the parent class array. If the class name is found, set the
                  parent index to the position in the array.
                 */
                String[] classNames = getResources().getStringArray(arrayId);
                String packageName = getPackageName() + ".";
                for (int b = 0, len = classNames.length; b < len; b++) {
                    /*
                      If class names match, use the index. If not,
                      continue looping and try again.
                     */
                    if (className.equals(packageName + classNames[b])) {
                        parentIndex = b;
                        // break outerloop leaves both loops at the first match, so the lowest
                        // matching position wins.
                        break outerloop;
                    }
                }
            }
        }

        // The restored index is shown later by onStart, which loads the playlist and calls
        // showTrack when currentTrack is not -1.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt
              ("Track");

            if (playlist != null) {
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                }
            }
        }

        /*
          With a playlist but no track yet, take the track index from the Intent and
          reload the playlist from the PlaylistManager.
         */
        if(playlist != null) {
            if (currentTrack == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    // The extra defaults to -1 when missing; showTrack ignores any index that has
                    // no item.
                    int trackIndex = intent.getIntExtra
                      ("TRACK_INDEX", -1);

                    playlist = Podcast23053_PlaylistManager.getCurrentPlaylist();

                    showTrack(trackIndex);
                }
            }
        }

        // The content ad goes into contentAdLayout, and onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(this,
          (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyControlColor take the color from the toolbar theme.
        applyControlColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Commands are offered only when both the cache service and a playlist exist; otherwise
        // the menu holds just its header title.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            // Remote files not yet in the cache get download, cancel, stream, pause and stop
            // entries, each as far as its state allows.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUrl())) {
                // Download and play, and plain download, appear only when downloads are enabled
                // and canDownload accepts the file's current cache state.
                if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, Cmd_DownloadAndPlay,
                      R.string.audio_context_menu_download_and_play);

                    addMenuItem(menu, Cmd_Download,
                      R.string.audio_context_menu_download);
                }
                // Cancel appears while the file is queued or downloading.
                if(isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, Cmd_CancelDownload,
                      R.string.audio_context_menu_cancel_download);
                }

                /*
                  Streaming is only offered while the file isn't already streaming,
                  downloading, downloaded, playing or paused.
                 */
                String file = getCurrentFileUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.State state = audioCacheService.getState(file);
                    canStream = state != CacheItem.State.STREAMING &&
                      state != CacheItem.State.DOWNLOADING &&
                      state != CacheItem.State.DOWNLOADED &&
                      state != CacheItem.State.PLAYING &&
                      state != CacheItem.State.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, Cmd_Play, R.string.audio_context_menu_stream);
                }
                // Pause needs the service on this track and actually playing. Stop also accepts
                // the paused state.
                if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, Cmd_Pause,
                      R.string.audio_context_menu_pause);
                }
                if(isCurrentTrackPlaying() &&
                  (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Cmd_StopStreaming,
                      R.string.audio_context_menu_stop);
                }
            }
            else if(audioService == null) {
                // With no bound audio service, isCurrentTrackPlaying is false, so the condition
                // holds and Play is always added in this branch.
                if(!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    addMenuItem(menu, Cmd_PlayCurrent,
                      R.string.audio_context_menu_play);
                }
            }
            else {
                /*
                  Pause and stop commands only apply to the current track.
                 */
                if(!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                    addMenuItem(menu, Cmd_PlayCurrent,
                      R.string.audio_context_menu_play);
                }

                if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, Cmd_Pause,
                      R.string.audio_context_menu_pause);
                }

                if(isCurrentTrackPlaying() &&
                  (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Cmd_StopStreaming,
                      R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar shows a position above 0, whichever branch ran
            // before.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, Cmd_Rewind,
                  R.string.audio_context_menu_rewind);
            }

            // Cached files can be deleted. audioCacheService is non-null here because of the
            // enclosing check.
            if (audioCacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, Cmd_Delete,
                    R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The item references are kept so onPrepareOptionsMenu and updateMenuItems can toggle
        // their visibility.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23053_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so later getIntent calls in onStart read its
        // TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            // The manager's current playlist wins when there is one; otherwise the existing
            // playlist is kept.
            Playlist newPlaylist = Podcast23053_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track: {
                // This local currentTrack shadows the field. It holds the playlist's current
                // index, and showTrack then makes that index the displayed track.
                int currentTrack = -1;
                // The message starts as no playlist and becomes no current track when a playlist
                // exists but its current index is -1.
                int msg = R.string.error_no_playlist;
                if(playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    else {
                        msg = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.share: {
                // With a playlist, the shared text is the composed track line, which stays empty
                // when currentTrack has no item. Without a playlist, the activity title is shared.
                String content = "";
                String title = getTitle().toString();

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if(audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        // For example, title Ep 5, artist A, album B and a parseable date give Ep
                        // 5 (A, B, date) plus a space and the URL. With only a date it becomes Ep
                        // 5 (date), and a date that does not parse adds nothing.
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this,
                                          d.getTime(),
                                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this,
                                          d.getTime(),
                                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(),
                                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        trackTitle += audioItem.url;

                        content = trackTitle;
                    }
                    title = content;
                }

                // Shared as plain text through ACTION_SEND, wrapped in the listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                  getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            // The options menu commands from here on repeat the context menu behaviour for cancel,
            // download, stop, rewind and delete.
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(
                      getCurrentFileUrl());
                }
                return true;

            case R.id.download:
                if(audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else {
                    Intent downloadIntent = new Intent(
                      "com.galrivio.abdurahmansudys.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
                    downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.FROM_URI",
                      getCurrentFileUrl());
                    downloadIntent.putExtra("com.galrivio.abdurahmansudys.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                      "com.galrivio.abdurahmansudys.audio.action.STOP", null, getApplicationContext(),
                      AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(
                      getCurrentFileUrl());
                }
                else {
                    Intent deleteIntent = new Intent(
                      "com.galrivio.abdurahmansudys.AudioCache.action.DELETE", null, getApplicationContext(),
                      AudioCacheService.class);
                    deleteIntent.putExtra("com.galrivio.abdurahmansudys.extra.FROM_URI",
                      getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current is shown only when the service holds this playlist and the playlist's
        // current index is a real track other than the displayed one, for example playing 2 while
        // showing 5.
        if(gotoCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible
                  ( inPlaylist &&
                    currentTrack != -1 && currentTrack != this.currentTrack);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // If downloads are disabled, or the cache service or the playlist is missing, all three
        // download items are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrack);
            // canCache means a remote item that is not cached yet. Download additionally needs
            // canDownload, and cancel needs a queued or downloading state.
            boolean canCache = item != null &&
              item.isRemote() && !audioCacheService.isCached(file);

            if(downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(file));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache &&
                  isQueuedOrDownloading(file));
            }
            if(deleteItem != null) {
                // Delete is offered only for remote items that are already cached.
                deleteItem.setVisible(item != null && item.isRemote() &&
                audioCacheService.isCached(getCurrentFileUrl()));
            }
        }
        else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this value back under the same key.
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast23053_PlaylistManager only when none is set. Later starts
        // keep the current instance, which may be the service's.
        if (playlist == null) {
            playlist = Podcast23053_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track restored or chosen earlier takes priority; otherwise the intent's
            // TRACK_INDEX is shown.
            if (currentTrack != -1) {
                showTrack(
                  currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START action and player type 2 travel in the bind intent, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.galrivio.abdurahmansudys.audio.action.START",
              null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.galrivio.abdurahmansudys.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent intent = new Intent("com.galrivio.abdurahmansudys.AudioCache.action.START",
              null, getApplicationContext(), AudioCacheService.class);
            // The service is started before it is bound, so it keeps running after onStop unbinds;
            // a started service runs until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection,
              Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && audioCacheService != null) {
            // When the binding survived, the current cache file is set again with the same pair of
            // calls as in onServiceConnected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast23053_cache.dat");
        }

        // onStop nulls the receivers, so each start registers new ones; the null checks prevent a
        // second registration within one start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.abdurahmansudys.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.abdurahmansudys.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrivio.abdurahmansudys.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrivio.abdurahmansudys.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrivio.abdurahmansudys.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.abdurahmansudys.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.LOADED");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.galrivio.abdurahmansudys.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Refreshes at once if the service is already bound; otherwise onServiceConnected does it.
        updateSeekBar();
    }

    /**
     * Hides the byte-progress bar, looking it up first if it has not been found yet.
     */
    private void hideDownloadProgress() {

        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById
              (R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * <p>Determines if a file is currently being downloaded.</p>
     *
     * @param file
     * @return {@code true} if the file is being downloaded, {@code false} if not
     */
    private boolean isDownloading(String file) {
        // Both this method and isQueuedOrDownloading report false before the cache service is
        // bound, whatever the real download state.
        if(audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState
          (file) == CacheItem.State.DOWNLOADING;
    }

    /**
     * <p>Determines if a file is currently queued or being downloaded.</p>
     *
     * @param file
     * @return {@code true} if the file is queued or being downloaded, {@code false} if not
     */
    private boolean isQueuedOrDownloading(String file) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.State state =
          audioCacheService.getState
            (file);

        return (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING);
    }

    /**
     * Null and empty names never match. This filters out broadcasts without a file and the empty
     * result that getCurrentFileUrl returns when no item exists.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 &&
          file.equals(getCurrentFileUrl());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before audioCacheService is cleared below, so the current
        // instance, possibly null, is passed.
        AudioCacheService.requestSave(
          this, audioCacheService);

        // Clearing both flags lets onStart bind again. A binding still pending is unbound too.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
              fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // These views are looked up again after the next start; getSeekBar and updateSeekBar find
        // the bar anew.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fontColor) {
        // -1 means no background color. The font color still goes to applyControlColor, where -1
        // means reading the theme.
        if (bgColor != -1) {
            headerColor = bgColor;
            // The controls area and the episode header are both painted with the toolbar color.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(headerColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(headerColor);
            }
        }

        applyControlColor(fontColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,
          (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shows a saved position only when it is above 0. A 0 leaves the bar as it is, whereas
     * updateSeekBar resets it.
     */
    private void restoreDownloadProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to find parentIndex.
        return getResources().getStringArray(
          R.array.activity_000_classes);
    }

    /**
     * <p>Determines whether the audio service holds this playlist.</p>
     *
     * @return {@code true} if the playlist is active, {@code false} if not
     */
    private boolean isPlaylistActive() {
        // Only the playlists are compared; the track the service plays may differ from the
        // displayed one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * <p>Indicates if the file can be downloaded. Queued items and items that
     * are currently downloading, already downloaded or playing are not available to be
     * downloaded.</p>
     *
     * @param fromUri
     * @return {@code true} if the item can be downloaded, {@code false} if not
     */
    private boolean canDownload(String fromUri) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.State state =
          audioCacheService.getState(fromUri);

        // Any other state passes. For example, NONE, STREAMING, PAUSED or CANCELLED all allow a
        // download.
        return state != CacheItem.State.QUEUED &&
          state != CacheItem.State.DOWNLOADING &&
          state != CacheItem.State.DOWNLOADED &&
          state != CacheItem.State.PLAYING;
    }

    /**
     * <p>Pauses playback of the file and changes the cache state to use
     * the {@link CacheItem.State#PAUSED} status.</p>
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }

        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
        boolean isCurrentTrack = audioService.currentTrack == currentTrack;

        /*
          We only allow the user to pause the player if it is in the same playlist
          as the audio service and it is the same track.
         */
        if (!(inPlaylist && isCurrentTrack)) {
            return;
        }
        // The cache entry is marked PAUSED before the PAUSE action is sent to the service.
        if(audioCacheService != null) {
            audioCacheService.setState(getCurrentFileUrl(),
              CacheItem.State.PAUSED);
        }
        Intent pauseIntent = new Intent(
          "com.galrivio.abdurahmansudys.audio.action.PAUSE", null, getApplicationContext(),
          AudioService.class);
        startService(pauseIntent);
    }

    /**
     * <p>Retrieves the seeking position based on the current position of the seek bar.</p>
     *
     * @return The seeking position of the seek bar
     */
    private int getSeekPosition() {
        // Returns 0 when the bar is missing, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts the displayed track. Local and resource files play directly and cached remote files
     * play as well. Uncached remote files stream in STREAM mode and are otherwise downloaded with
     * the autoplay flag set.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist == null) {
            return;
        }
        // Returns early when currentTrack has no entry, for example -1 before any track is shown.
        if (!playlist.hasTrack(
          currentTrack)) {
            return;
        }
        // The service is given this playlist before the PLAY intent arrives, so the TRACK_INDEX
        // sent below refers to this list.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(currentTrack);
        if(item == null) {
            return;
        }

        if (item.isLocalFile() || item.isResourceFile()) {
            Intent intent = new Intent("com.galrivio.abdurahmansudys.audio.action.PLAY",
              null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.galrivio.abdurahmansudys.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.galrivio.abdurahmansudys.extra.PLAYER_TYPE", 2);

            // The bar position becomes both the SEEK_TO start and the saved progress, so playback
            // begins where the bar shows. A bar at 95000, for example, sends SEEK_TO 95000.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.galrivio.abdurahmansudys.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null) {
                audioCacheService.setProgress(item.url, seekPosition);
            }
            // The status is set before the service reports its state; later STATE_CHANGED
            // broadcasts overwrite it.
            setStatusText(CacheItem.State.PLAYING);
            startPlaybackService(intent);
        } else if(item.isUnplayable() || !item.isRemote()) {
            // Items that are unplayable, or are neither local, resource nor remote, start nothing.
            return;
        }
        else if(audioCacheService != null) {
            // A cached copy plays in either play mode.
            if(audioCacheService.isCached(item.url)) {
                Intent intent = new Intent("com.galrivio.abdurahmansudys.audio.action.PLAY",
                  null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.galrivio.abdurahmansudys.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.galrivio.abdurahmansudys.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.galrivio.abdurahmansudys.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.url, seekPosition);

                /*
                  If the service is streaming the current file, show the streaming state;
                  otherwise show the playing state.
                 */
                boolean isCurrentFile = audioService != null &&
                  isCurrentFile(audioService.getCurrentItem().url);
                boolean isStreaming;
                if (isCurrentFile) {
                    isStreaming = audioService.isStreaming();
                } else {
                    isStreaming = false;
                }
                CacheItem.State state;
                if (isStreaming) {
                    state = CacheItem.State.STREAMING;
                } else {
                    state = CacheItem.State.PLAYING;
                }
                setStatusText(state);
                startPlaybackService(intent);
            }
            else if(mode == PlayMode.STREAM) {
                // STREAM mode sends the PLAY action for an uncached remote file without
                // downloading it first.
                Intent intent = new Intent("com.galrivio.abdurahmansudys.audio.action.PLAY",
                  null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.galrivio.abdurahmansudys.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.galrivio.abdurahmansudys.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.galrivio.abdurahmansudys.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.url, seekPosition);

                /*
                  If the service is playing the current file from the cache, show the
                  playing state; otherwise show the streaming state.
                 */
                boolean isCurrentFile = audioService != null &&
                  isCurrentFile(audioService.getCurrentItem().url);
                boolean isPlaying;
                if (isCurrentFile) {
                    isPlaying = audioService.isPlayingFromCache();
                } else {
                    isPlaying = false;
                }
                CacheItem.State state;
                if (isPlaying) {
                    state = CacheItem.State.PLAYING;
                } else {
                    state = CacheItem.State.STREAMING;
                }
                setStatusText(state);
                startPlaybackService(intent);
            } else {
                // Download-first mode saves the bar position, then calls downloadFile with true,
                // the flag that the plain Download command passes as false. A failed start or
                // missing storage shows a toast.
                if(canDownload(item.url)) {
                    String sourceFile = item.url;
                    if(sourceFile != null && sourceFile.length() > 0) {
                        if (DownloadChecks.isStorageAvailable()) {
                            audioCacheService.setProgress(item.url, getSeekPosition());
                            boolean success =
                              audioCacheService.downloadFile(
                                sourceFile, true);
                            if (!success) {
                                Toast.makeText
                                  ( this, R.string.error_unable_to_start_download
                                    , Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText
                              (this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        else {
            // Without the cache service, remote files cannot be handled in any mode.
            Toast.makeText(this,
              R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * <p>Calls startService to deliver the given Intent to the AudioService. If the
     * AudioService isn't bound yet, the binding process is started; otherwise the seek bar
     * is updated.</p>
     *
     * @param intent the intent for the service, which should have a current track number set
     */
    private void startPlaybackService(Intent intent) {
        // startService delivers the action even while the binding is still pending.
        startService(intent);
        if (!audioServiceBound) {
            // Marking the binding as pending lets onStop unbind it even if it never completed.
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows exactly one of play and pause, and points the container's click at the matching
     * action.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsContainer == null) {
            buttonsContainer = findViewById
              (R.id.buttons);
        }

        /*
          Set the click listener for the buttons container to the current action.
          If the playing flag is set, set the pause listener, otherwise
          the play listener is set.
         */
        if (buttonsContainer != null) {
            buttonsContainer.setOnClickListener(
              isPlaying ? pauseClickListener : playClickListener);
        }

        /*
          Update the visibility of the two buttons, only the appropriate button is shown.
         */
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * <p>Shows the text for the given cache state in the status line. The stopped and ready
     * states clear the status line.</p>
     *
     * @param state {@link CacheItem.State}
     */
    private void setStatusText(CacheItem.State state) {
        if (statusText == null) {
            statusText = (TextView) findViewById
              (R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.State.STOPPED && state != CacheItem.State.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * <p>Sets the status message to the given string, overwriting whatever was displayed
     * in the status message field.</p>
     * @param msg the message string to display in the status field
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById
              (R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * <p>Gets the current file URL for the current playlist and track.</p>
     *
     * @return The current file URL
     */
    private String getCurrentFileUrl() {
        // Returns an empty string when there is no playlist or no item, and isCurrentFile treats
        // that as no match.
        String file = "";
        if (playlist != null) {
            AudioItem audioItem =
              playlist.getItem(currentTrack);
            if (audioItem != null) {
                file = audioItem.url;
            }
        }
        return file;
    }

    /**
     * The same test as isPlaylistActive plus the track check. It does not check that the service
     * is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) &&
          audioService.currentTrack == currentTrack;
    }

    /**
     * Shows the raw cache state. The playback state handlers use resolveCacheStatus instead, so
     * they can fall back when the state is NONE.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.State status =
              audioCacheService.getState(file);
            setStatusText(status);
        }
    }

    /**
     * Besides the service checks, this path needs currentTrack to be set and uses isCurrentTrack.
     * The menu is invalidated only when the visibility really changes.
     */
    private void updateGotoCurrentMenuItem() {
        if(gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null &&
              currentTrack != -1 && isPlaylistActive() && !isCurrentTrack();

            if(isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById
              (R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Keeps the download items in step with the cache and rebuilds the menu only on a real change,
     * so frequent progress broadcasts do not rebuild it every time.
     */
    private void updateMenuItems() {
        // With no cache service or no playlist, every visible download item is hidden.
        if(audioCacheService == null || playlist == null) {
            boolean menuUpdateRequired = false;
            if (downloadItem != null) {
                if(downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuUpdateRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                if(cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuUpdateRequired = true;
                }
            }
            if (deleteItem != null) {
                if(deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuUpdateRequired = true;
                }
            }
            if(menuUpdateRequired) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        boolean menuUpdateRequired = false;
        String sourceFile = getCurrentFileUrl();
        AudioItem sourceItem =
          playlist.getItem(currentTrack);

        boolean canCache = sourceItem != null &&
          sourceItem.isRemote() && !audioCacheService.isCached(sourceFile);

        if (downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean shouldBeVisible = canCache && canDownload(sourceFile);
            if (isVisible != shouldBeVisible) {
                downloadItem.setVisible(shouldBeVisible);
                menuUpdateRequired = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            // Here cancel follows only DOWNLOADING, while onPrepareOptionsMenu also shows it for
            // QUEUED.
            boolean shouldBeVisible = canCache && isDownloading(sourceFile);
            if (isVisible != shouldBeVisible) {
                cancelDownloadItem.setVisible(shouldBeVisible);
                menuUpdateRequired = true;
            }
        }
        if (deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            boolean shouldBeVisible = sourceItem != null && sourceItem.isRemote() &&
              audioCacheService.isCached(getCurrentFileUrl());
            if (isVisible != shouldBeVisible) {
                deleteItem.setVisible(shouldBeVisible);
                menuUpdateRequired = true;
            }
        }

        if(menuUpdateRequired) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * -1 reads the color of the toolbar theme's style. When the theme attribute resolves to 0, the
     * previous controlColor stays.
     */
    private void applyControlColor(int fontColor) {
        if (fontColor == -1) {
            final int toolbarThemeTypeIndex = ThemeUtils.getAttributeResource(this,
              R.attr.toolbar_theme);
            if (toolbarThemeTypeIndex != 0) {
                int style = ThemeUtils.getStyle(this,
                  toolbarThemeTypeIndex);
                fontColor = ThemeUtils.getColor(style);
                controlColor = fontColor;
            }
        } else {
            controlColor = fontColor;
        }

        // SRC_IN keeps each icon's alpha and replaces its color with controlColor; the text views
        // get the same color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        TextView nowPlaying = (TextView) findViewById(R.id.status_text);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(controlColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
        TextView displayText = (TextView) findViewById(R.id.track_text);
        if (displayText != null) {
            displayText.setTextColor(controlColor);
        }
        TextView releaseDate = (TextView) findViewById(R.id.date_text);
        if (releaseDate != null) {
            releaseDate.setTextColor(controlColor);
        }
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, each event is ignored unless its file
     * URI is the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FILENAME");
                if (fileName != null) {
                    // Both the current cache file and the merged file trigger a menu refresh.
                    if (fileName.equals("audio_cache.dat") ||
                      fileName.equals("Podcast23053_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.galrivio.abdurahmansudys.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        // A finished download, or a file already in the cache, hides the bar,
                        // refreshes the menu and shows DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.State.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 marks no bound audio service, or one playing another file. Then
                            // only the state is set and the stored position is kept.
                            int songPosition = -1;
                            if(audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
                                songPosition = audioService.getPosition();
                            }

                            if (songPosition != -1) {
                                audioCacheService.setProgress(
                                  fileUri, songPosition,
                                  CacheItem.State.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fileUri,
                                  CacheItem.State.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The deleted message stays for 4.5 seconds. After that, the status
                            // shows playback or the cache state again and the menu is refreshed.
                            handler.postDelayed(new Runnable() {
                                    /**
                                     * Restores the status line after the file was deleted.
                                     */
                                    @Override
                                    public final void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                setStatusText(CacheItem.State.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                setStatusText(CacheItem.State.PAUSED);
                                            } else {
                                                if(audioCacheService != null) {
                                                    setStatusText(audioCacheService.getState
                                                      (getCurrentFileUrl()));
                                                }
                                            }
                                        } else {
                                            if(audioCacheService != null) {
                                                setStatusText(audioCacheService.getState
                                                  (getCurrentFileUrl()));
                                            }
                                        }
                                        updateMenuItems();
                                    }
                                }, 4500L);
                        }

                        // A toast confirms the deletion right away, while the status line keeps
                        // the message until the delayed restore runs.
                        Toast.makeText(Podcast23053_Episode.this,
                          context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                          .show();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.State.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra
                          ("com.galrivio.abdurahmansudys.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(
                              R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.State.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI.
                String fileUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra
                          ("com.galrivio.abdurahmansudys.extra.STATUS");
                        if (statusName != null) {
                            // valueOf expects the exact name of a CacheItem.State constant; any
                            // other string throws IllegalArgumentException.
                            CacheItem.State wantedState = CacheItem.State.valueOf(statusName);
                            setStatusText(wantedState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service and keeps the buttons, bar and status in
     * line with them.
     */
    public class AudioServiceReceiver
      extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrivio.abdurahmansudys.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.STATE");
                int playerType = intent.getIntExtra
                  ("com.galrivio.abdurahmansudys.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra
                  ("com.galrivio.abdurahmansudys.extra.CURRENT_ITEM");
                // The broadcast applies only if the playlist's current index is the displayed
                // track and the item sent is the same as that entry.
                boolean isCurrentTrack = playlist != null && item != null &&
                  (playlist.getCurrentIndex() == currentTrack) &&
                  item.isSame(playlist.getCurrentItem());
                // In every other case, such as another player type or another track, the bar is
                // reset, the play button shows and blinking stops.
                if(playerType != 2 || playlist == null || item == null ||
                  !isCurrentTrack) {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    return;
                }
                // stateValue must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                updatePlayButtons(state == AudioService.PlaybackState.Playing);

                CacheItem.State status = CacheItem.State.NONE;

                switch (state) {
                    case Playing:
                        updateSeekBar();
                        stopBlinking();
                        // A cache state other than NONE wins over PLAYING. For example, a
                        // downloaded file shows DOWNLOADED while it plays.
                        status = resolveCacheStatus(getCurrentFileUrl(),
                          CacheItem.State.PLAYING);
                        break;

                    case Paused:
                        startBlinking();
                        status = CacheItem.State.PAUSED;
                        break;

                    case Stopped:
                        resetProgress();
                        stopBlinking();
                        status = resolveCacheStatus(getCurrentFileUrl(),
                          CacheItem.State.STOPPED);
                        break;

                    // Preparing shows buffering only for remote files that are not cached, and
                    // returns before setStatusText runs.
                    case Preparing:
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrack);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null ||
                                  !audioCacheService.isCached(currentItem.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;

                    // Any other state leaves the status line untouched.
                    default:
                        return;
                }

                setStatusText(status);

                // Only the Playing state re-evaluates the goto-current menu item.
                if (state == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentMenuItem();
                }
            } else if ("com.galrivio.abdurahmansudys.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrivio.abdurahmansudys.extra.FILE");
                /*
                  Only update the position when the file name matches the current file.
                 */
                if (isCurrentFile(fileName)) {
                    // The position is also stored in the cache, so it is still there after leaving
                    // the screen.
                    int seekPosition = intent.getIntExtra("com.galrivio.abdurahmansudys.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // do nothing

            } else if ("com.galrivio.abdurahmansudys.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra
                  ("com.galrivio.abdurahmansudys.extra.TRACK_INDEX", -1);

                // Follows the service to its new track. showTrack ignores an index without an
                // item, such as the -1 default.
                if (trackIndex != currentTrack) {
                    showTrack(trackIndex);
                }
            } else if ("com.galrivio.abdurahmansudys.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.State.ERROR);
                }
            }
        }

    }

    /**
     * Shows byte-level download progress and handles a cancelled or failed download of the
     * displayed file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progressBytes = intent.getLongExtra
                          ("com.galrivio.abdurahmansudys.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra
                          ("com.galrivio.abdurahmansudys.extra.TOTAL_BYTES", 0L);

                        // With a known size, the message shows both counts and the bar is filled.
                        // An unknown size of 0 shows only the bytes received.
                        if (totalBytes > 0L) {
                            setStatusMessage(FormatUtils.formatByteProgress(context,
                              progressBytes, totalBytes,
                              context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both counts go through toProgressValue before they feed the bar,
                            // which hides itself once progress reaches total.
                            int progress = FormatUtils.toProgressValue(progressBytes);
                            int total = FormatUtils.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById
                                  (R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress >= total) ?
                                  View.GONE : View.VISIBLE);
                            }
                        } else {
                            setStatusMessage(FormatUtils.formatByteCount(context,
                              progressBytes,
                              context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.State.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.galrivio.abdurahmansudys.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra
                  ("com.galrivio.abdurahmansudys.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra
                          ("com.galrivio.abdurahmansudys.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(
                              R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.State.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preferred playMode, unlike the context Stream command.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * For example, NONE from the cache, or no cache service at all, returns defaultValue, while
     * DOWNLOADED returns DOWNLOADED.
     */
    private CacheItem.State resolveCacheStatus(String file, CacheItem.State defaultValue) {
        CacheItem.State state =
          audioCacheService != null ?
            audioCacheService.getState(file): CacheItem.State.NONE;

        if (state != CacheItem.State.NONE) {
            return state;
        } else {
            return defaultValue;
        }
    }

    /**
     * Skips ids already present, so a command reached through two branches is listed once.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int labelId) {
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem == null) {
            menu.add(0, menuId, 0, labelId);
        }
    }

    /**
     * Zeroes the bar and the time text, looking the bar up first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blink cycle. It is used for the Paused state and when a paused service is found
     * on connect.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also makes the time visible again, so it is not left hidden mid-blink. Nothing
     * happens before currentTimeText has been found.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up on every call. It then either follows the service or shows the cached
     * position, installs the seek listener and sets the buttons. With no bound service it does
     * nothing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlaying;
                if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrack == currentTrack) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
                if (audioService.isPrepared() && isPlaying) {
                    // The service's duration replaces the maximum that showTrack set from the item
                    // duration.
                    seekBar.setMax(audioService.getDuration());

                    int seekPosition = audioService.getPosition();

                    /*
                      If the position is greater than 0, the seek bar will be updated. Otherwise,
                      we set both the current time and seek bar position to 0:00.
                     */
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime > 0 ? FormatUtils.formatTime(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second polling in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    AudioItem audioItem = null;
                    if(playlist != null) {
                        audioItem =
                          playlist.getItem(currentTrack);
                    }
                    if (audioCacheService != null && audioItem != null) {
                        /*
                          The audio service isn't playing this track, so use the position saved
                          in the cache for the file. If 0 is returned, the progress is cleared.
                         */
                        int value = audioCacheService.getProgress(
                          audioItem.url);

                        if (value > 0) {
                            seekBar.setProgress(value);
                            setCurrentTime(FormatUtils.formatTime(value));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // With no cache service or no item, the bar is zeroed but the time text is
                        // left as it is.
                        seekBar.setProgress(0);
                    }
                }

                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act on the service and cache; setProgress calls from
                        // code pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            boolean inPlaylist = playlist != null &&
                              playlist.matches(audioService.getPlaylist());
                            boolean isCurrentTrack = audioService.currentTrack == currentTrack;

                            // The service seeks only when it is on this track. Otherwise the
                            // position is just stored, and a later play sends it as SEEK_TO.
                            if (inPlaylist && isCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows only while the service plays this very track.
                updatePlayButtons(audioService.isPlaying() && isPlaying);
            }
        }
    }

    /**
     * Fills the screen for trackIndex and makes it the displayed track; an index with no item
     * changes nothing.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                currentTrack = trackIndex;

                String title = item.title;
                String description = item.description;
                String displayDate = "";

                // A parseable date is shown relative to now at minute resolution, and one that
                // does not parse is shown as stored.
                if(item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if(date != null) {
                        displayDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                          now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                          DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        displayDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Track numbers count from 1. For example, index 0 in a list of 12 items is
                    // passed as 1 and 12.
                    String trackNumberText = getString(R.string.x_of_y,
                      currentTrack + 1, playlist.getCount());
                    // Check that the track text is not null just to be
                    // safe.
                    if (trackText != null) {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (displayDate != null && displayDate.length() > 0) {
                    // Check that the date text is not null just to be safe.
                    if (dateText != null) {
                        dateText.setText(displayDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    if(description == null) {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                    else {
                        descriptionText.setText(description);
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.url);

                // The download bar stays visible only while the file is downloading.
                CacheItem.State status = getCacheStatus(item.url);
                if (status != CacheItem.State.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreDownloadProgress(item.url);

                // For example, a duration of 90 gives a bar maximum of 90000 and a formatted
                // total. updateSeekBar later replaces the maximum with the service's duration once
                // the service is prepared on this track.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus, buttons and status are refreshed for the new track.
                updateGotoCurrentMenuItem();
                updateMenuItems();
                refreshPlaybackState();

                getActivityTitleForAnalytics();

                StringBuilder section = new StringBuilder();
                section.append("Podcast (");
                section.append(ParentActivities.getName(this, parentIndex));
                section.append(")");
            }
        }
    }

    /**
     * <p>Gets the cache state of the file, or {@link CacheItem.State#NONE} when the
     * cache service isn't available.</p>
     *
     * @param file The file to get the status for
     * @return The {@link CacheItem.State cache state} for the file
     */
    private CacheItem.State getCacheStatus(String file) {
        if(audioCacheService != null) {
            return audioCacheService.getState(file);
        }
        return CacheItem.State.NONE;
    }

    /**
     * <p>Reads the playback state from the audio service and refreshes the
     * buttons, seek bar and status line.</p>
     */
    private void refreshPlaybackState() {
        // Applies the service state as it is. The STATE_CHANGED handler also filters by player
        // type and track first.
        if(audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);

            // A null state leaves the status line unchanged, after the buttons have already been
            // set.
            AudioService.PlaybackState state = audioService.getState();
            if (state == null) {
                return;
            }
            CacheItem.State status = CacheItem.State.NONE;

            switch (state) {
                case Playing:
                    updateSeekBar();
                    stopBlinking();
                    status = resolveCacheStatus(getCurrentFileUrl(),
                      CacheItem.State.PLAYING);
                    break;

                case Paused:
                    startBlinking();
                    status = CacheItem.State.PAUSED;
                    break;

                case Stopped:
                    resetProgress();
                    stopBlinking();
                    status = resolveCacheStatus(getCurrentFileUrl(),
                      CacheItem.State.STOPPED);
                    break;


                case Preparing:
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentTrack);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (audioCacheService == null ||
                              !audioCacheService.isCached(currentItem.url)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;

                default:
                    return;
            }

            setStatusText(status);
        }
    }
}
