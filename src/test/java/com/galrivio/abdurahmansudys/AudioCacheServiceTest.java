/*
 * Robolectric tests of the episode cache, with a local StubAudioServer serving the audio and Host
 * running the services and recording their local broadcasts. The first test takes one service
 * through a download, a repeat request, a delete, an early cancel and a rejected non-audio
 * download. The second checks AudioCacheMap's eviction past its capacity. The third covers saving
 * and reloading the cache file, merging the podcast's old cache file, and recording a download
 * that belongs to another cache file.
 */
package com.galrivio.abdurahmansudys;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import android.os.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String EPISODE = "http://localhost:18080/podcast/episode1.wav";
	/**
	 * Prefix of the extra keys that the cache and the downloader put in their broadcasts.
	 */
	static final String EXTRA = "com.galrivio.abdurahmansudys.extra.";
	private static StubAudioServer server;

	@Before
	public void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves the whole class: started before the first test and stopped after the
		// last.
		server = StubAudioServer.start(StubAudioServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsKeepsCancelsAndDeletesAnEpisode() throws Exception {
		final Host host = new Host().listen(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_DELETED, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED,
				FileDownloader.BROADCAST_ERROR);
		AudioCacheService cache = host.cacheService();
		// The cache file is chosen and its load run to completion before the first download is
		// asked for.
		cache.setCurrentFile("audio_cache.dat");
		host.run();

		// A queued download puts the item in QUEUED and the service in the foreground with a
		// notification, until the run below completes it.
		assertTrue(cache.downloadFile(EPISODE, false));
		assertEquals(CacheItem.State.QUEUED, cache.getState(EPISODE));
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		host.run();
		assertNotNull(host.last(AudioCacheService.BROADCAST_DOWNLOADED));
		assertEquals(8044L, host.last(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertTrue(cache.isCached(EPISODE));
		assertEquals(CacheItem.State.DOWNLOADED, cache.getState(EPISODE));
		final File file = new File(cache.getPath(EPISODE));
		// The cached file holds exactly the bytes the server sent for episode one.
		assertArrayEquals(StubAudioServer.wav(1), Files.readAllBytes(file.toPath()));
		// The service leaves the foreground once nothing is left to download.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Asking again for a cached URL is answered with ALREADY_IN_CACHE instead of a new
		// download, and the service stays out of the foreground.
		cache.downloadFile(EPISODE, false);
		host.run();
		assertEquals(EPISODE, host.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Deletion finishes off the main thread, so the test waits for the DELETED broadcast;
		// afterwards the item is READY again rather than gone.
		assertTrue(cache.deleteCachedFile(EPISODE));
		host.runUntil(() -> host.last(AudioCacheService.BROADCAST_DELETED) != null);
		assertFalse(file.exists());
		assertFalse(cache.isCached(EPISODE));
		assertEquals(CacheItem.State.READY, cache.getState(EPISODE));

		// A cancel that reaches the downloader before the download runs.
		String second = "http://localhost:18080/podcast/episode2.wav";
		cache.downloadFile(second, false);
		cache.cancelDownload(second);
		// Two services were started, the download first and then the cancel. The cancel is
		// delivered before the download, so the downloader already knows of it when the download
		// runs. Host sends CANCEL actions through onStartCommand, not onHandleIntent.
		Intent download = shadowOf(host.app).getNextStartedService();
		host.deliver(shadowOf(host.app).getNextStartedService());
		host.deliver(download);
		host.run();
		// The cancelled download ends in CANCELLED, with no file in the cache.
		assertEquals(second, host.last(FileDownloader.BROADCAST_CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.State.CANCELLED, cache.getState(second));
		assertFalse(cache.isCached(second));

		// A web page is not kept as audio.
		String page = "http://localhost:18080/podcast/page.html";
		// The response's text/html type is rejected, the item ends in ERROR, and no file is left
		// at its path.
		cache.downloadFile(page, false);
		host.run();
		assertEquals("Not audio: text/html", host.last(FileDownloader.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(CacheItem.State.ERROR, cache.getState(page));
		assertFalse(new File(cache.getPath(page)).exists());
	}

	@Test
	public void dropsTheOldestItemPastItsCapacity() throws Exception {
		final Host host = new Host();
		File file = File.createTempFile("episode", ".wav");
		final List<String> deleted = new ArrayList<String>();
		// Capacity 1: with EPISODE downloaded, adding progress for a second URL evicts EPISODE.
		// Its file is deleted and the listener gets its key, path and whether the delete
		// succeeded.
		AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteListener() {
			@Override
			public void onDelete(String key, String path, boolean success) {
				deleted.add(key + " " + path + " " + success);
			}
		});
		map.setPath(EPISODE, file.getAbsolutePath());
		map.setDownloaded(EPISODE, true);
		map.setProgress("http://localhost:18080/podcast/episode2.wav", 5);
		// The delete happens on another thread, so the test waits for the listener to be called.
		host.runUntil(() -> !deleted.isEmpty());
		assertEquals(EPISODE + " " + file.getAbsolutePath() + " true", deleted.get(0));
		assertFalse(file.exists());
		assertFalse(map.containsItem(EPISODE));
	}

	@Test
	public void savesLoadsMergesAndRecordsDownloadsOfOtherFiles() throws Exception {
		final Host host = new Host().listen("com.galrivio.abdurahmansudys.AudioCacheUpdater.broadcast.SAVED");
		AudioCacheService cache = host.cacheService();
		// An entry set before the first file is chosen is kept in it.
		cache.setProgress(EPISODE, 99, CacheItem.State.READY);
		cache.setCurrentFile("audio_cache.dat");
		host.run();
		assertEquals(99, cache.getProgress(EPISODE));
		cache.setProgress(EPISODE, 1234, CacheItem.State.READY);
		// The save runs in a started service that host.run delivers; afterwards the file exists in
		// the app's files directory.
		AudioCacheService.requestSave(host.app, cache);
		host.run();
		assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

		// A new service instance loads the file back.
		cache.onDestroy();
		// The registered map is cleared, so the new instance has to read the file rather than
		// reuse the map held in memory.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// Built directly rather than through Host, so it is a new instance, not the destroyed one.
		final AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		loaded.setCurrentFile("audio_cache.dat");
		host.run();
		assertEquals(1234, loaded.getProgress(EPISODE));

		// The podcast's old cache file is merged into the current one and deleted.
		String old = "http://localhost:18080/podcast/episode3.wav";
		// A separate map with one entry is written straight to the podcast's old cache file name.
		AudioCacheMap oldMap = new AudioCacheMap(8, null);
		oldMap.setProgress(old, 777);
		OutputStream out = host.app.openFileOutput("Podcast23053_cache.dat", 0);
		oldMap.write(out);
		out.close();
		final File oldFile = host.app.getFileStreamPath("Podcast23053_cache.dat");
		// The merge loads that file in a started service; once the file is gone, the merged entry
		// and the existing one are both present.
		loaded.mergeAndDelete("Podcast23053_cache.dat");
		host.runUntil(() -> !oldFile.exists());
		assertEquals(777, loaded.getProgress(old));
		assertEquals(1234, loaded.getProgress(EPISODE));
		// Once merged, the file is flagged and not loaded again.
		loaded.mergeAndDelete("Podcast23053_cache.dat");
		assertNull(shadowOf(host.app).getNextStartedService());

		// A download that belongs to another cache file is recorded there.
		String other = "http://localhost:18080/other.wav";
		// A downloader broadcast that names other.dat as its cache file, not the current one.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(FileDownloader.BROADCAST_DOWNLOADED)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", other)
				.putExtra(EXTRA + "TO_PATH", "/sdcard/other.wav").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
		host.run();
		// The first recorded SAVED broadcast names the downloaded URL under KEY.
		assertEquals(other, host.broadcasts.get(0).getStringExtra(EXTRA + "KEY"));
		// The entry lands in other.dat's own map, and that map is written to its file.
		AudioCacheMap otherMap = AudioCacheService.getCacheMap("other.dat");
		assertTrue(otherMap.isDownloaded(other));
		assertEquals("/sdcard/other.wav", otherMap.getPath(other));
		assertTrue(host.app.getFileStreamPath("other.dat").exists());
	}
}
