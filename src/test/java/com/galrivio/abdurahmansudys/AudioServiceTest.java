/*
 * Robolectric test of one AudioService session. The first track plays as a stream, then is paused,
 * seeked and resumed. It is left to reach its end so the service moves to the second track, which
 * is downloaded and plays from its cached file. Finally playback stops. ShadowMediaPlayer is told
 * that both sources last 3000 ms. Host delivers the started service intents and records the state,
 * track and position broadcasts.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	static Playlist playlist(String id, String... urls) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		return expander.addTracks(urls, urls, urls, null).toPlaylist();
	}

	@Test
	public void playsPausesSeeksStopsAndMovesOnToTheNextTrack() throws Exception {
		Host host = new Host().listen(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
				AudioService.BROADCAST_POSITION_CHANGED);
		String first = "http://localhost:18080/a.wav";
		String second = "http://localhost:18080/b.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The second track is downloaded: it plays from its file.
		File file = File.createTempFile("track", ".wav");
		// An empty file is enough, because the shadow player takes the duration from the media
		// info added for its path.
		new FileOutputStream(file).close();
		AudioCacheMap cache = new AudioCacheMap(4, null);
		cache.setPath(second, file.getAbsolutePath());
		cache.setDownloaded(second, true);
		// The service finds the second track in this registered map and plays its file rather than
		// its URL, as isPlayingFromCache later confirms.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

		AudioService service = host.audioService();
		service.setPlaylist(playlist("list", first, second));
		// Autoplay lets the service go on to the next track when one ends.
		service.setAutoPlay(true);
		host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));
		host.run();
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		// One track change, then Preparing, then Playing; actions() keeps only the part of each
		// action after its last dot.
		assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), host.actions());
		assertEquals("Preparing", host.broadcasts.get(1).getStringExtra(AudioService.EXTRA_STATE));
		assertEquals("Playing", host.broadcasts.get(2).getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(first, ((AudioItem) host.broadcasts.get(2).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).url);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);

		host.app.startService(new Intent(AudioService.ACTION_PAUSE, null, host.app, AudioService.class));
		host.run();
		assertTrue(service.isPaused());
		service.seekTo(1500);
		host.run();
		assertEquals(1500, host.last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		assertEquals(1500, service.getPosition());

		host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		host.run();
		assertTrue(service.isPlaying());
		// Resumed at 1500 ms, a further 1600 ms passes the 3000 ms end, so the track completes and
		// autoplay moves to index 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		host.run();
		assertEquals(1, host.last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(1, service.currentTrack);
		// The second track plays from its cached file.
		assertTrue(service.isPlayingFromCache());

		host.app.startService(new Intent(AudioService.ACTION_STOP, null, host.app, AudioService.class));
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Stopped", host.last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
	}
}
