/*
 * Shows the podcast's episode titles in a list, and a tap opens the episode screen for that row's
 * index. On start it registers for the playlist manager's local broadcasts. It then either shows
 * the current playlist at once or starts a load of the saved file. A loaded or expanded broadcast
 * shows the list. A not-loaded broadcast makes it rebuild the playlist from the resource arrays
 * and save it. An error broadcast without a filename extra raises a toast. Broadcasts are heard
 * only between onStart and onStop, so onStart checks the current playlist itself.
 */
package com.galrivio.abdurahmansudys;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The podcast's episode list. Its playlist comes from Podcast23053_PlaylistManager: the saved file
 * is loaded, or else the playlist is expanded from the podcast's resource arrays and saved.
 */
public class Podcast23053 extends AndromoActivity {
	static final String PLAYLIST_FILENAME = "Podcast23053_playlist.dat";

	private ListView episodeList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Podcast23053_PlaylistManager.BR_PLIST_LOADED.equals(action) ||
					Podcast23053_PlaylistManager.BR_PLIST_EXPANDED.equals(action)) {
				showPlaylist(Podcast23053_PlaylistManager.getCurrentPlaylist());
			} else if (Podcast23053_PlaylistManager.BR_PLIST_NOTLOADED.equals(action)) {
				expandPlaylist();
			} else if (Podcast23053_PlaylistManager.BR_ERROR.equals(action) &&
					intent.getStringExtra(Podcast23053_PlaylistManager.EXTRA_FILENAME) == null) {
				Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The intent that AudioCacheService sends once the episode is downloaded: it plays the track
	 * of the playlist.
	 */
	static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
		// The playlist is handed to AudioService before the intent is built; the intent itself
		// carries only the playlist's id, the track index and the title.
		AudioService.onPlaylistLoaded(playlist);
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, context.getApplicationContext(), AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that matches this
		// intent and request code. Callers therefore pass distinct codes, for example from
		// RequestCodes.next(), to keep two autoplay intents apart. FLAG_IMMUTABLE keeps the sender
		// from changing them.
		return PendingIntent.getService(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast23053_activity_title);
		episodeList = (ListView) findViewById(R.id.episodes);
		episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Podcast23053.this, Podcast23053_Episode.class);
				// The list position serves as the track index, which holds because showPlaylist
				// lists every item in playlist order.
				intent.putExtra("TRACK_INDEX", position);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(Podcast23053_PlaylistManager.BR_PLIST_LOADED);
		filter.addAction(Podcast23053_PlaylistManager.BR_PLIST_NOTLOADED);
		filter.addAction(Podcast23053_PlaylistManager.BR_PLIST_EXPANDED);
		filter.addAction(Podcast23053_PlaylistManager.BR_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		Playlist playlist = Podcast23053_PlaylistManager.getCurrentPlaylist();
		// A playlist with no items is treated like no playlist and is loaded again.
		if (playlist != null && playlist.getCount() > 0) {
			showPlaylist(playlist);
		} else {
			// The result arrives later through playlistReceiver, which was registered just above
			// so that a quick reply is not missed.
			startService(Podcast23053_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onStop() {
		// Pairs with the registration in onStart; a load that finishes while stopped goes unseen,
		// and the next onStart looks at the current playlist again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onStop();
	}

	/**
	 * Makes a partial playlist current and has the manager expand it from the resource arrays and
	 * save it.
	 */
	private void expandPlaylist() {
		// Only the identity, title and owner fields are set here; the tracks come from the
		// resource arrays passed to the manager below.
		Playlist partial = new Playlist("Podcast23053", "Podcast23053");
		partial.title = getString(R.string.Podcast23053_activity_title);
		partial.ownerClassName = Podcast23053.class.getName();
		partial.ownerTag = "Podcast23053";
		// Made current before the service starts, so getCurrentPlaylist returns this playlist
		// rather than an older one while the expansion runs.
		Podcast23053_PlaylistManager.setCurrentPlaylist(partial);
		Intent intent = new Intent(Podcast23053_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, Podcast23053_PlaylistManager.class);
		intent.putExtra(Podcast23053_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast23053_files);
		intent.putExtra(Podcast23053_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast23053_titles);
		intent.putExtra(Podcast23053_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast23053_descriptions);
		intent.putExtra(Podcast23053_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast23053_track_types);
		intent.putExtra(Podcast23053_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist under PLAYLIST_FILENAME, so a later
		// start can load it instead of expanding again.
		intent.putExtra(Podcast23053_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		// Item i becomes row i, the correspondence the click listener relies on; an empty playlist
		// gives an empty list.
		String[] titles = new String[playlist.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlist.getItem(i).title;
		}
		episodeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}
}
