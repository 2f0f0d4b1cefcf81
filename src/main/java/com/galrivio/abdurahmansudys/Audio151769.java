/*
 * Lists the tracks of the audio section and shows a track's details on request. onStart shows the
 * playlist held by Audio151769_PlaylistManager, or asks that service to load it from
 * PLAYLIST_FILENAME. Its local broadcasts come back through playlistReceiver, and when the file
 * could not be loaded the screen asks for the playlist to be built from the section's resource
 * arrays. A long press offers track info: a TrackInfoLoader reads the track while progress dialog
 * 3 shows. Its listener then fills the shared track fields on the main thread, builds the text and
 * shows dialog 2.
 */
package com.galrivio.abdurahmansudys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The audio section: its track list, from Audio151769_PlaylistManager like the podcast's, and the
 * track info of a track, read by TrackInfoLoader while dialog 3 shows and then shown in dialog 2.
 */
public class Audio151769 extends AndromoActivity {
	/**
	 * The same name is used for loading and for saving after expanding, so a built playlist is
	 * found on the next start.
	 */
	static final String PLAYLIST_FILENAME = "Audio151769_playlist.dat";
	private static final int Cmd_TrackInfo = 21;

	/**
	 * Appended to the dialog text. showTrackInfo clears it, so a previous track's message never
	 * carries over.
	 */
	String trackStatusMessage = "";
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackLocation = "";
	/**
	 * True from just before dialog 2 is shown until it is dismissed.
	 */
	boolean showingTrackInfo;
	private String trackInfoText = "";
	/**
	 * Non-null only while a read runs. Dialog 3's cancel stops the read through this reference.
	 */
	private TrackInfoLoader trackInfoLoader;
	private Playlist playlist;
	private ListView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded both mean the manager now holds the playlist, so it is read back
			// from there and not from the intent.
			if (Audio151769_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) ||
					Audio151769_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				showPlaylist(Audio151769_PlaylistManager.getCurrentPlaylist());
			} else if (Audio151769_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist yet, so it is built from the resources.
				expandPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio151769_activity_title);
		trackList = (ListView) findViewById(R.id.tracks);
		registerForContextMenu(trackList);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered before the playlist is checked or a load is started, so a
		// result broadcast that arrives quickly is not missed. The DEFAULT category must match the
		// category of the broadcasts it should receive.
		IntentFilter filter = new IntentFilter(Audio151769_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio151769_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio151769_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		Playlist current = Audio151769_PlaylistManager.getCurrentPlaylist();
		// An empty current playlist counts as none, so the load is started again.
		if (current != null && current.getCount() > 0) {
			showPlaylist(current);
		} else {
			startService(Audio151769_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onStop() {
		// Pairs with the registration in onStart, so no update reaches a stopped screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onStop();
	}

	private void expandPlaylist() {
		// An empty playlist with this section's title and owner becomes current first. The service
		// then gets the four resource arrays of files, titles, descriptions and track types, and
		// is asked to save the result under PLAYLIST_FILENAME, which the next load reads.
		Playlist partial = new Playlist("Audio151769", "Audio151769");
		partial.title = getString(R.string.Audio151769_activity_title);
		partial.ownerClassName = Audio151769.class.getName();
		partial.ownerTag = "Audio151769";
		Audio151769_PlaylistManager.setCurrentPlaylist(partial);
		Intent intent = new Intent(Audio151769_PlaylistManager.ACTION_EXPAND, null, this, Audio151769_PlaylistManager.class);
		intent.putExtra(Audio151769_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio151769_files);
		intent.putExtra(Audio151769_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio151769_titles);
		intent.putExtra(Audio151769_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio151769_descriptions);
		intent.putExtra(Audio151769_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio151769_track_types);
		intent.putExtra(Audio151769_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio151769_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// Titles are laid out in playlist order, so a list position is also the playlist index
		// that onContextItemSelected uses.
		String[] titles = new String[playlist.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlist.getItem(i).title;
		}
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, Cmd_TrackInfo, 0, R.string.track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Before the first playlist is shown there is nothing to look up, so the item falls
		// through to the default handling.
		if (item.getItemId() == Cmd_TrackInfo && playlist != null) {
			int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
			showTrackInfo(playlist.getItem(position));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows dialog 3 while the track's details are read.
	 */
	void showTrackInfo(AudioItem item) {
		if (item == null) {
			return;
		}
		// The status message is cleared before the read, so only this track's onStatus can set it.
		// The loader reports back through a TrackInfoListener bound to this item.
		trackStatusMessage = "";
		showDialog(3);
		trackInfoLoader = new TrackInfoLoader(this, item.url, new TrackInfoListener(this, item));
		trackInfoLoader.start();
	}

	/**
	 * On the main thread: the details go to dialog 2 (TrackDetailsDisplay), a track without details
	 * shows its title and location (TitleAndLocationDisplay), and a track that could not be read
	 * shows a toast (TrackInfoErrorToast).
	 */
	static void deliverTrackInfo(final Audio151769 audio, final AudioItem item, final TrackInfo info) {
		// A null result means the read failed. A result without details still shows the title and
		// location.
		if (info == null) {
			audio.runOnUiThread(new TrackInfoErrorToast(audio));
		} else if (info.details == null) {
			audio.runOnUiThread(new TitleAndLocationDisplay(audio, item));
		} else {
			audio.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new TrackDetailsDisplay(audio, item).onTrackDetails(info.details);
				}
			});
		}
	}

	/**
	 * Builds dialog 2's text from the track fields, with the loader's status message.
	 */
	static void buildTrackInfoText(Audio151769 audio) {
		StringBuilder text = new StringBuilder();
		// Null and empty fields add no line. A track titled "Sura 1" with only a URL gives a title
		// line and a location line, each formatted by its label string, followed by any status
		// message.
		appendLine(audio, text, R.string.track_info_title, audio.trackTitle);
		appendLine(audio, text, R.string.track_info_artist, audio.trackArtist);
		appendLine(audio, text, R.string.track_info_album, audio.trackAlbum);
		appendLine(audio, text, R.string.track_info_genre, audio.trackGenre);
		appendLine(audio, text, R.string.track_info_comment, audio.trackComment);
		appendLine(audio, text, R.string.track_info_location, audio.trackLocation);
		if (audio.trackStatusMessage != null && audio.trackStatusMessage.length() > 0) {
			text.append(audio.trackStatusMessage);
		}
		audio.trackInfoText = text.toString();
	}

	private static void appendLine(Context context, StringBuilder text, int labelId, String value) {
		if (value != null && value.length() > 0) {
			text.append(context.getString(labelId, value)).append('\n');
		}
	}

	/**
	 * The loader is done.
	 */
	static void clearTrackInfoLoader(Audio151769 audio) {
		audio.trackInfoLoader = null;
	}

	/**
	 * Drops the dialog 2 built before, so that showDialog(2) builds it with the new fields.
	 */
	static void removeTrackInfoDialog(Audio151769 audio) {
		audio.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A managed dialog is created once per id and reused by later showDialog calls. That is
		// why dialog 2 is removed before each show and dialog 3 is removed rather than just
		// hidden.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running read. The null check covers a cancel after the
					// loader has already been cleared.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel();
						trackInfoLoader = null;
					}
				}
			});
			return progress;
		}
		if (id == 2) {
			// The message is fixed when the dialog is built, so trackInfoText must be ready before
			// showDialog(2).
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Bound to one activity and item. It forwards track info and keeps the status message only for
	 * STATUS_NO_DETAILS and STATUS_ERROR.
	 */
	static final class TrackInfoListener implements TrackInfoLoader.TrackListener
	{
		final Audio151769 audio;
		final AudioItem item;

		TrackInfoListener(Audio151769 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			Audio151769.deliverTrackInfo(audio, item, info);
		}

		@Override
		public final void onStatus(String message, int code)
		{
			// Any other status code is ignored and leaves the message that showTrackInfo cleared.
			if(code == TrackInfoLoader.STATUS_NO_DETAILS || code == TrackInfoLoader.STATUS_ERROR)
				audio.trackStatusMessage = message;
		}
	}

	static final class TrackDetailsDisplay implements TrackDetailsListener {

		final Audio151769 audio;
		final AudioItem item;

		TrackDetailsDisplay(Audio151769 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackDetails(TrackDetails details)
		{
			// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
			audio.removeDialog(3);
			// The reference is dropped because the read is over and dialog 3 can no longer cancel
			// it.
			Audio151769.clearTrackInfoLoader(audio);
			audio.trackTitle = item.title;
			// Null details blank out artist, album and genre, so values from a previous track never
			// show.
			if(details != null)
			{
				audio.trackArtist = details.artist;
				audio.trackAlbum = details.album;
				audio.trackGenre = details.genre;
			} else
			{
				audio.trackGenre = "";
				audio.trackAlbum = "";
				audio.trackArtist = "";
			}
			// The details carry no comment, so this field is always blank here. The location is
			// the item's URL.
			audio.trackComment = "";
			audio.trackLocation = item.url;
			Audio151769.buildTrackInfoText(audio);
			// The flag is set before showDialog(2) so the dialog is built in the track-info state.
			audio.showingTrackInfo = true;
			Audio151769.removeTrackInfoDialog(audio);
			audio.showDialog(2);
		}
	}

	/**
	 * Fallback that shows dialog 2 with only the title and location; every other field is blank.
	 */
	static final class TitleAndLocationDisplay implements Runnable
	{

		final Audio151769 audio;
		final AudioItem item;

		TitleAndLocationDisplay(Audio151769 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same steps as TrackDetailsDisplay, except the old dialog 2 is dropped first. Both
			// orders still remove it before showDialog(2).
			audio.removeDialog(3);
			Audio151769.clearTrackInfoLoader(audio);
			Audio151769.removeTrackInfoDialog(audio);
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
			audio.trackLocation = item.url;
			Audio151769.buildTrackInfoText(audio);
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
	 */
	static final class TrackInfoErrorToast implements Runnable
	{
		final Audio151769 audio;

		TrackInfoErrorToast(Audio151769 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			// Only the progress dialog goes away; the earlier track fields and dialog 2 stay as
			// they were.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
