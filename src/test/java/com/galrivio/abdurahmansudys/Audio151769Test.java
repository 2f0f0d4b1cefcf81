/*
 * Robolectric tests of the Audio151769 track list and its track-info dialogs, driven through Host.
 * Each test opens the activity and lets Host run the playlist services until the list is filled.
 * It then checks the titles or asks for the first track's info. The shadow retriever fakes
 * metadata for the first track's URL. Three fields give a details dialog. No fields give the title
 * and location with a no-details note. An exception gives a toast and no dialog.
 */
package com.galrivio.abdurahmansudys;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio151769Test {
	static final String FIRST = "http://localhost:18080/audio/track1.wav";
	private Host host;
	private Audio151769 audio;

	@Before
	public void openTheTrackList() {
		host = new Host();
		audio = Robolectric.setupActivity(Audio151769.class);
		// Runs the services the activity started, so the playlist is loaded before each test.
		host.run();
	}

	private static DataSource source(String url) {
		// Built with a header map, the same way TrackInfoLoader opens web URLs, so the faked
		// metadata is keyed to the source the loader reads.
		return DataSource.toDataSource(url, new HashMap<String, String>());
	}

	/**
	 * Asks for the first track's info; dialog 3 shows until it is read.
	 *
	 * @return the text of dialog 2, or null when it isn't shown
	 */
	private String trackInfo() throws InterruptedException {
		audio.showTrackInfo(Audio151769_PlaylistManager.getCurrentPlaylist().getItem(0));
		assertTrue(shadowOf(audio).getDialogById(3).isShowing());
		// The loader reads on its own thread, so the test keeps running the app until dialog 3 is
		// gone, by which point the result has been shown.
		host.runUntil(() -> shadowOf(audio).getDialogById(3) == null);
		Dialog info = shadowOf(audio).getDialogById(2);
		// Null covers both a dialog 2 that was never made and one that is not showing.
		return info != null && info.isShowing() ? ((TextView) info.findViewById(android.R.id.message)).getText().toString() : null;
	}

	@Test
	public void listsTheTracks() {
		ListView tracks = (ListView) audio.findViewById(R.id.tracks);
		assertEquals(2, tracks.getAdapter().getCount());
		assertEquals("Track 1", tracks.getAdapter().getItem(0));
	}

	@Test
	public void showsTheTrackDetails() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(source(FIRST), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source(FIRST), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(source(FIRST), MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
		String info = trackInfo();
		assertEquals("Title: Track 1\nArtist: The Artist\nAlbum: The Album\nGenre: Recitation\nLocation: " + FIRST + "\n", info);
	}

	@Test
	public void showsTitleAndLocationOfATrackWithoutDetails() throws Exception {
		String info = trackInfo();
		assertEquals("Title: Track 1\nLocation: " + FIRST + "\nThe track has no details", info);
	}

	@Test
	public void saysWhenTheTrackCantBeRead() throws Exception {
		ShadowMediaMetadataRetriever.addException(source(FIRST), new IllegalArgumentException("unreadable"));
		// An unreadable track shows no dialog 2, only the toast.
		assertNull(trackInfo());
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
