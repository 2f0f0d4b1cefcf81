/*
 * Robolectric tests of the podcast screens against the local stub audio server. They cover the
 * episode list, one episode's playback controls, downloading to and deleting from the cache, and
 * how the play-mode preference changes the play button. One server serves the whole class. setUp
 * marks external storage as mounted, registers the first episode's duration with the media player
 * shadow and makes a fresh Host for each test. openEpisode installs the current playlist, binds
 * the services and builds the episode screen, keeping its controller in a field that the tests use
 * to recreate the activity or cycle it. Each action is followed by host.run() before its results
 * are asserted.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	/**
	 * Track 0's URL: the media info registered in setUp and the cache lookups all use this exact
	 * string.
	 */
	static final String FIRST = "http://localhost:18080/podcast/episode1.wav";
	private static StubAudioServer server;
	private Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		// A single server is enough for the class, because its handler keeps no state between
		// requests.
		server = StubAudioServer.start(StubAudioServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowMediaPlayer needs registered media info for each data source it prepares. This
		// gives the first episode a duration of 60000 ms, which the seek to 30000 later falls
		// within.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 0));
		host = new Host();
	}

	@Test
	public void listsTheEpisodesAndOpensTheOneTapped() {
		Podcast23053 podcast = Robolectric.setupActivity(Podcast23053.class);
		host.run();
		ListView episodes = (ListView) podcast.findViewById(R.id.episodes);
		assertEquals(3, episodes.getAdapter().getCount());
		assertEquals("Episode 2", episodes.getAdapter().getItem(1));
		assertTrue(episodes.getParent() instanceof ScrimInsetsRelativeLayout);
		// Opening the list also leaves the playlist written under PLAYLIST_FILENAME.
		assertTrue(host.app.getFileStreamPath(Podcast23053.PLAYLIST_FILENAME).exists());

		// Item 1 is Episode 2, and the episode screen receives that position as TRACK_INDEX.
		shadowOf(episodes).performItemClick(1);
		Intent opened = shadowOf(podcast).getNextStartedActivity();
		assertEquals(Podcast23053_Episode.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
	}

	private Podcast23053_Episode openEpisode() {
		Resources res = host.app.getResources();
		// The playlist is built in memory from the same four arrays the manager would read, so no
		// manager service runs. The services are bound before the activity is built, and track 0
		// is opened.
		Podcast23053_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast23053", "Podcast23053")
				.addTracks(res.getStringArray(R.array.Podcast23053_files), res.getStringArray(R.array.Podcast23053_titles),
						res.getStringArray(R.array.Podcast23053_descriptions), res.getStringArray(R.array.Podcast23053_track_types))
				.toPlaylist());
		host.bindServices();
		controller = Robolectric.buildActivity(Podcast23053_Episode.class,
				new Intent(host.app, Podcast23053_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		host.run();
		return controller.get();
	}

	/**
	 * Set by openEpisode; tests use it to recreate the activity or to cycle it through pause and
	 * resume.
	 */
	private ActivityController<Podcast23053_Episode> controller;

	private static String text(Podcast23053_Episode episode, int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	/**
	 * The ids of the context menu's commands.
	 */
	private static List<Integer> contextMenu(Podcast23053_Episode episode) {
		// The menu is built for the play button, the view whose context menu carries the download
		// and play commands.
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		return ids;
	}

	/**
	 * onPrepareOptionsMenu runs after onCreateOptionsMenu, as the framework does, so item
	 * visibility reflects the episode's current state. Build a new menu after each change rather
	 * than reusing an old one.
	 */
	private static Menu optionsMenu(Podcast23053_Episode episode) {
		RoboMenu menu = new RoboMenu(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void showsAnEpisodeAndControlsItsPlayback() {
		Podcast23053_Episode episode = openEpisode();
		assertEquals("Episode 1", text(episode, R.id.title_text));
		// track_text is one-based: index 0 of 3 tracks reads 1 of 3.
		assertEquals("1 of 3", text(episode, R.id.track_text));
		assertEquals("The first placeholder episode.", text(episode, R.id.description_text));
		assertEquals("Not downloaded", text(episode, R.id.status_text));

		episode.findViewById(R.id.play).performClick();
		host.run();
		AudioService service = host.audioService();
		assertTrue(service.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals("Streaming", text(episode, R.id.status_text));

		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// The listener is read by reflection because SeekBar has no getter for it. Calling it with
		// fromUser set to true simulates a drag to 30000 ms.
		SeekBar.OnSeekBarChangeListener seekListener = ReflectionHelpers.getField(seekBar, "mOnSeekBarChangeListener");
		seekListener.onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service.getPosition());
		// 30000 ms is shown as minutes and seconds, 0:30.
		assertEquals("0:30", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(service.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		// While paused, the current time blinks: it is hidden right after the pause and visible
		// again once the main looper has advanced 500 ms.
		assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());

		episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.rewind));
		host.run();
		assertEquals(0, service.getPosition());
		// Played again, it streams; Stop clears the status line.
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(service.isPlaying());
		assertEquals("Streaming", text(episode, R.id.status_text));
		episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.stop));
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		// The service moves to another track; a recreated screen keeps it.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(AudioService.BROADCAST_TRACK_CHANGED)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
		host.run();
		controller.recreate();
		host.run();
		episode = controller.get();
		assertEquals("3 of 3", text(episode, R.id.track_text));
		// Go to the current track: the one the service last played.
		Menu menu = optionsMenu(episode);
		assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
		episode.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		// The service last played track 0, so going to the current track shows 1 of 3, not the 3
		// of 3 set by the broadcast.
		assertEquals("1 of 3", text(episode, R.id.track_text));
	}

	@Test
	public void downloadsPlaysFromTheFileAndDeletesAnEpisode() throws Exception {
		final Podcast23053_Episode episode = openEpisode();
		// cache is fetched once here; after the deletes below, the test reads it again through
		// host.cacheService().
		AudioCacheService cache = host.cacheService();
		// Download and play, download, stream.
		assertEquals(Arrays.asList(11, 12, 14), contextMenu(episode));
		Menu menu = optionsMenu(episode);
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		// Another file plays while this one downloads: its position is not kept for this one.
		String other = "http://localhost:18080/other.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(60000, 0));
		host.audioService().setPlaylist(AudioServiceTest.playlist("other", other));
		host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_SEEK_TO, 5000));
		host.run();

		episode.onOptionsItemSelected(menu.findItem(R.id.download));
		host.run();
		assertTrue(cache.isCached(FIRST));
		assertEquals(0, cache.getProgress(FIRST));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertEquals(7, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
		menu = optionsMenu(episode);
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(menu.findItem(R.id.delete).isVisible());
		// Play and delete.
		assertEquals(Arrays.asList(15, 19), contextMenu(episode));

		// The cached file is a new data source for the media player shadow, so it needs its own
		// media info before it can be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(FIRST)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audioService().isPlayingFromCache());
		assertEquals("Downloaded", text(episode, R.id.status_text));
		// Paused and played again, it reads Downloaded while it plays and after Stop.
		episode.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals("Paused", text(episode, R.id.status_text));
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audioService().isPlaying());
		assertEquals("Downloaded", text(episode, R.id.status_text));
		episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.stop));
		host.run();
		assertEquals("Downloaded", text(episode, R.id.status_text));

		episode.onOptionsItemSelected(menu.findItem(R.id.delete));
		// runUntil keeps running until the status reads Deleted, rather than relying on a single
		// run.
		host.runUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
		assertFalse(cache.isCached(FIRST));

		// Download and play: the download's end starts the track.
		assertTrue(episode.onContextItemSelected(new RoboMenuItem(11)));
		host.run();
		assertTrue(cache.isCached(FIRST));
		assertTrue(host.audioService().isPlayingFromCache());
		host.app.startService(new Intent(AudioService.ACTION_STOP, null, host.app, AudioService.class));
		host.run();
		episode.onOptionsItemSelected(menu.findItem(R.id.delete));
		host.runUntil(() -> !host.cacheService().isCached(FIRST));

		// A download cancelled before it runs.
		episode.onOptionsItemSelected(menu.findItem(R.id.download));
		// The download and the cancel are both only queued here. The cancel is delivered before
		// the download, so the download meets the cancel before it runs and the status reads
		// Cancelled.
		episode.onOptionsItemSelected(menu.findItem(R.id.cancel_download));
		Intent download = shadowOf(host.app).getNextStartedService();
		host.deliver(shadowOf(host.app).getNextStartedService());
		host.deliver(download);
		host.run();
		assertEquals("Cancelled", text(episode, R.id.status_text));
	}

	@Test
	public void thePreferencesChangeWhatThePlayButtonDoes() {
		Podcast23053_Episode episode = openEpisode();
		episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

		// commit() writes synchronously, so the mode is stored before the activity is cycled.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// Cycling from pause back to resume before clicking lets the screen pick up the changed
		// preference without being rebuilt.
		controller.pause().stop().start().resume();
		host.run();
		episode.findViewById(R.id.play).performClick();
		// In DOWNLOAD mode, play starts FileDownloader; in STREAM mode, below, it starts
		// AudioService.
		assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
		controller.pause().stop().start().resume();
		host.run();
		episode.findViewById(R.id.play).performClick();
		assertEquals(AudioService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}
}
