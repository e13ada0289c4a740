/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. The current status is kept in a volatile field and also written to shared
 * preferences, so the static isLoading/isSaving/getStatus queries work from any context, even
 * after the service has gone. A loaded or expanded playlist is put in a static field read through
 * getSharedPlaylist(). An expand needs a load to have set that field first. A cancel is handled in
 * onStartCommand on the main thread, so it can reach a job already running on the worker thread.
 */
package com.quaderio.slow_rock_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582361339_2d21e26097_PlaylistManager extends IntentService {

	/**
	 * Action, broadcast and preferences names build on this prefix, but extras use EXTRA_PREFIX,
	 * which is a different string, so senders and receivers must use these constants rather than
	 * retyping them.
	 */
	private static final String PACKAGE_PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582361339_2d21e26097.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager.extra";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	private static final String STATUS_PREFS = PACKAGE_PREFIX;
	private static final String STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance; setSharedPlaylist and
	 * getSharedPlaylist do no locking.
	 */
	private static Playlist thePlaylist;
	private LocalBroadcastManager lbm;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true and never cleared, so after one cancel every later job on this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1582361339_2d21e26097_PlaylistManager() {
		super(Audioplayer_1582361339_2d21e26097_PlaylistManager.class.getSimpleName());
	}

	public static String getPackagePrefix() {
		// The trailing dot lets callers append a name directly after the prefix.
		return PACKAGE_PREFIX + ".";
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed
	 * by a save.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus theStatus = getStatus(c);
		return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus theStatus = getStatus(c);
		return (theStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus theStatus = getStatus(c);
		return ((theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			theStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return theStatus;
	}

	static void setSharedPlaylist(Playlist playlist) {
		thePlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return thePlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1582361339_2d21e26097_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while we're saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				// Only cancel a loader that is still working.
				&& (loader.isLoading() || loader.isSaving())) {
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}

		// Only cancel expanders that are working.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * reaches the job in progress; the cancel intent is still queued afterwards, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// The stop leads to onDestroy, which repeats the loader and expander cancellation.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			Playlist theNewPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

			// Cancellation is checked before the result, so a cancelled load sends an error
			// broadcast with CANCELLED_LOADING even if a playlist came back.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			} else if (theNewPlaylist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries whatever status loadPlaylist() left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				lbm.sendBroadcast(broadcastIntent);
			} else {
				if (theNewPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast goes out, so receivers
					// that call getSharedPlaylist() get the new one.
					setSharedPlaylist(theNewPlaylist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.id);
					lbm.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;

			Playlist currPlaylist = getSharedPlaylist();
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			String currPlaylistID = currPlaylist.id;

			// A missing extra gives 0, which is not a valid resource id, so all four ids are
			// required for getStringArray to succeed.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false; savePlaylist then
			// rejects it and reports ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currPlaylist.id);
				return;
			} else if (currPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field before its tracks are built, so
					// onStartCommand or onDestroy can cancel it mid-build.
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = currPlaylist.description;
						expander.date = currPlaylist.date;
						expander.author = currPlaylist.author;
						expander.image = currPlaylist.image;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currPlaylistID);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the playlist as it was before expansion, and this happens
					// before the shared playlist is replaced.
					AudioService.onPlaylistExpanded(currPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						lbm.sendBroadcast(broadcastIntent);
					}

					// The save runs on the same worker thread, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, currPlaylistID);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded, savePlaylist receives null and reports ERROR_SAVING.
			savePlaylist(getSharedPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Returns null on cancel, on failure, for a stale file, for a missing file and on an I/O
	 * error, each time leaving a status that onHandleIntent puts in its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist aPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open(), so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return aPlaylist;
				}
				// Example: a file modified 30 minutes ago has age 1,800,000 ms, under the one-day
				// default, so it is read. A negative age means a modification time in the future,
				// and it also counts as stale.
				long age = now - loader.lastModified;
				// Maximum allowable age of 0 means no limit.
				if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return aPlaylist;
				}
				// Reading happens only after the age check, so a stale file is never parsed.
				aPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(aPlaylist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return aPlaylist;
	}

	/**
	 * Each path that does not reach the early return on success ends in ERROR_SAVING and an error
	 * broadcast, including a null playlist and a null or empty filename.
	 */
	private void savePlaylist(Playlist currPlaylist, String filename) {
		if ((currPlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while status is SAVING keeps onDestroy from cancelling
			// this loader mid-save.
			loader = new Playlist.PlaylistLoader(currPlaylist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The in-memory copy supplies the broadcast extras; the persisted copy serves the static
	 * status queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String theKey, PlaylistStatus value) {
		android.content.SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(theKey, value.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the error's reason, so callers must set the status before
		// calling this; filename and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		lbm.sendBroadcast(broadcastIntent);
	}

}
