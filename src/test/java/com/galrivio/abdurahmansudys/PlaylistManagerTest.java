/*
 * Runs one shared scenario against each of the three playlist manager services. Each call passes
 * the manager's class, its action prefix, its static current-playlist accessors, its status getter
 * and the one playlist field expected to survive a save and load. The scenario drives the manager
 * only through intents: a LOAD of a missing file, an EXPAND from resource arrays with save, a SAVE
 * followed by fresh and stale LOADs, and a CANCEL before a LOAD. After each step it checks the
 * status, the current playlist and the broadcasts caught. Later steps depend on the list.dat file
 * left by earlier ones, so the order of steps matters.
 */
package com.galrivio.abdurahmansudys;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are the same for all three managers; only action and broadcast names take the
	 * per-manager prefix.
	 */
	private static final String EXTRA = "com.galrivio.abdurahmansudys.PlaylistManager.extra.";

	@Test
	public void podcastManager() {
		loadsExpandsSavesAndCancels(Podcast23053_PlaylistManager.class, Podcast23053_PlaylistManager.getActionPrefix(),
				Podcast23053_PlaylistManager::getCurrentPlaylist, Podcast23053_PlaylistManager::setCurrentPlaylist,
				Podcast23053_PlaylistManager::readStatus, playlist -> playlist.description);
	}

	@Test
	public void audioManager() {
		// Audio151769 gets its prefix as a literal string, while the other two managers supply
		// theirs through getActionPrefix.
		loadsExpandsSavesAndCancels(Audio151769_PlaylistManager.class, "com.galrivio.abdurahmansudys.Audio151769.PlaylistManager.",
				Audio151769_PlaylistManager::getCurrentPlaylist, Audio151769_PlaylistManager::setCurrentPlaylist,
				Audio151769_PlaylistManager::getStatus, playlist -> playlist.category);
	}

	@Test
	public void audioplayerManager() {
		loadsExpandsSavesAndCancels(Audioplayer_1587892450_5db204e0e8_PlaylistManager.class,
				Audioplayer_1587892450_5db204e0e8_PlaylistManager.getActionPrefix(),
				Audioplayer_1587892450_5db204e0e8_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1587892450_5db204e0e8_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1587892450_5db204e0e8_PlaylistManager::getStatus, playlist -> playlist.languageString);
	}

	private void loadsExpandsSavesAndCancels(Class<?> manager, String prefix, Supplier<Playlist> current,
			Consumer<Playlist> setCurrent, Function<ContextWrapper, LoadStatus> status, Function<Playlist, String> copiedField) {
		// The receiver is registered before any service starts, so no broadcast from the first
		// step is missed; last and actions below read what it caught.
		Host host = new Host().listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");

		// Not found.
		host.app.startService(load(host, manager, prefix, 0L));
		host.run();
		// No list.dat has been written yet, so even with a max age of 0 the load reports
		// NOT_FOUND, and the broadcast carries the status name as a string.
		assertEquals(LoadStatus.NOT_FOUND, status.apply(host.app));
		assertEquals("NOT_FOUND", host.last(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Expanded from the resource arrays, then saved.
		Playlist partial = new Playlist("list", "list");
		// All three fields are set to About, so whichever field a manager copies, copiedField can
		// check it after the reload.
		partial.description = "About";
		partial.category = "About";
		partial.languageString = "About";
		// The id list set here is the one the AudioService step below asks for.
		setCurrent.accept(partial);
		Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager);
		// All four arrays come from Podcast23053 for every manager, so the expected count of 3 and
		// the title Episode 2 hold for each.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23053_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23053_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23053_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23053_track_types);
		expand.putExtra(EXTRA + "FILENAME", "list.dat");
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		host.app.startService(expand);
		host.run();
		// PLAYLIST_NOT_LOADED from the first step is still listed, because the caught broadcasts
		// are only cleared at the cancel step.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
		assertEquals(LoadStatus.SAVED, status.apply(host.app));
		assertEquals(3, current.get().getCount());
		assertEquals("Episode 2", current.get().getItem(1).title);
		// AudioService plays the expanded playlist by its id.
		host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "list"));
		host.run();
		// assertSame requires the service to hold the very instance the manager holds as current.
		assertSame(current.get(), host.audioService().getPlaylist());

		// Saved, then loaded fresh: the fields copied survive.
		host.app.startService(new Intent(prefix + "action.SAVE", null, host.app, manager).putExtra(EXTRA + "FILENAME", "list.dat"));
		// Clearing the current playlist before the LOAD means the checks below can only pass if
		// the playlist was read back from the file.
		setCurrent.accept(null);
		host.app.startService(load(host, manager, prefix, 60000L));
		host.run();
		// The file was just written and the max age is 60000 ms, so the load is FRESH.
		assertEquals(LoadStatus.FRESH, status.apply(host.app));
		assertEquals("list", host.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = current.get();
		assertEquals("http://localhost:18080/podcast/episode3.wav", loaded.getItem(2).url);
		assertEquals("About", copiedField.apply(loaded));

		// Stale: older than the age given.
		File file = host.app.getFileStreamPath("list.dat");
		// Backdating the file by 120000 ms, twice the 60000 ms allowed, makes the same LOAD report
		// STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 120000L));
		host.app.startService(load(host, manager, prefix, 60000L));
		host.run();
		assertEquals(LoadStatus.STALE, status.apply(host.app));

		// Cancelled: a CANCEL stops the load.
		host.broadcasts.clear();
		host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
		host.app.startService(load(host, manager, prefix, 0L));
		host.run();
		assertEquals(LoadStatus.CANCELLED_LOADING, status.apply(host.app));
		// A cancelled load sends ERROR and no PLAYLIST_NOT_LOADED or PLAYLIST_LOADED.
		assertEquals(Arrays.asList("ERROR"), host.actions());
	}

	/**
	 * Builds a LOAD intent for list.dat. maxAge is in milliseconds; the steps above pass 0 and
	 * 60000.
	 */
	private static Intent load(Host host, Class<?> manager, String prefix, long maxAge) {
		Intent intent = new Intent(prefix + "action.LOAD", null, host.app, manager);
		intent.putExtra(EXTRA + "FILENAME", "list.dat");
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}
}
