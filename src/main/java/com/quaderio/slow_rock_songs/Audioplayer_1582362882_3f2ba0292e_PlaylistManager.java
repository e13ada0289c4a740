/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, handling queued
 * intents one at a time. Results go out as local broadcasts. Each step writes its status both to a
 * volatile field and to shared preferences, so the static readStatus, isBusy, isExpanding and
 * isLoading work from any component without a service instance. The loaded playlist lives in a
 * static field that a load or expand replaces and that expand and save read, so a load must
 * succeed before either of them can do anything. Cancel intents are handled in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks.
 */
package com.quaderio.slow_rock_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582362882_3f2ba0292e_PlaylistManager extends IntentService {
	/**
	 * Serves both as the prefix of actions and broadcasts and as the name of the
	 * shared-preferences file that holds the status; getPrefix returns it with a trailing dot.
	 */
	private static final String PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582362882_3f2ba0292e.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	/**
	 * Extras use a shorter prefix than actions and broadcasts, so senders must use these constants
	 * rather than building keys from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	// Key under which the current status is kept in the shared preferences
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a service instance and is shared with other classes through
	 * getLoadedPlaylist; it is replaced only after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * read it, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand, on the main thread, cancels these while the worker thread
	 * is using them; each is reassigned by the next load, save or expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, later queued actions in the same instance
	 * also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age is read; a load intent without this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1582362882_3f2ba0292e_PlaylistManager.class);
		intent.putExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return Audioplayer_1582362882_3f2ba0292e_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it answers correctly from an
	 * activity; true only while SAVING or EXPANDING.
	 */
	static boolean isBusy(final ContextWrapper context) {
		 PlaylistStatus status = Audioplayer_1582362882_3f2ba0292e_PlaylistManager.readStatus(context);
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		 
	}

	static boolean isExpanding(final ContextWrapper context) {
		 PlaylistStatus status = Audioplayer_1582362882_3f2ba0292e_PlaylistManager.readStatus(context);
		 return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final  PlaylistStatus status = Audioplayer_1582362882_3f2ba0292e_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; values written by saveStatus use name(),
	 * so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				Audioplayer_1582362882_3f2ba0292e_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						Audioplayer_1582362882_3f2ba0292e_PlaylistManager.PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return Audioplayer_1582362882_3f2ba0292e_PlaylistManager.PREFIX + ".";
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		Audioplayer_1582362882_3f2ba0292e_PlaylistManager.loadedPlaylist = playlist;
	}

	public Audioplayer_1582362882_3f2ba0292e_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1582362882_3f2ba0292e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so they reach receivers in this app only, and
		// it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audioplayer_1582362882_3f2ba0292e_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audioplayer_1582362882_3f2ba0292e_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Status is set first so isLoading is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				long millis = intent.getLongExtra(
						Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null filename sends the error broadcast with no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, millis);
				// The load is reported as cancelled if any of the three flags is set; a cancelled
				// expander left from an earlier expand in this instance also counts.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result means loadPlaylist stopped early; its status, one of STALE,
					// NOT_FOUND or ERROR_LOADING, goes out in EXTRA_STATUS so receivers can tell
					// the cases apart.
					if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcast
								.putExtra(
										Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcastManager.sendBroadcast(broadcast);
					} else if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent so receivers calling
						// getLoadedPlaylist get the new playlist.
						Audioplayer_1582362882_3f2ba0292e_PlaylistManager
								.setLoadedPlaylist(loadedPlaylist);
						broadcast
								.putExtra(
										Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME,
										filename);
						broadcast
								.putExtra(
										Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (Audioplayer_1582362882_3f2ba0292e_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = Audioplayer_1582362882_3f2ba0292e_PlaylistManager
						.getLoadedPlaylist();
				// Expansion needs a playlist from an earlier load or expand.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = loadedPlaylist.id;
				// A missing extra gives id 0, which is not a valid resource, so getStringArray
				// below throws Resources.NotFoundException.
				final int filesResId = intent
						.getIntExtra(
								Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILES_RES_ID,
								0);
				final int titlesResId = intent
						.getIntExtra(
								Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_TITLES_RES_ID,
								0);
				final int descrResId = intent
						.getIntExtra(
								Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
								0);
				final int typesResId = intent
						.getIntExtra(
								Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
								0);
				String filename = intent
						.getStringExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this test, so saving can be requested with no name;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent
							.getBooleanExtra(
									Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
				}
				Playlist expandedPlaylist = null;
				// Checked before any resource arrays are read, so a cancel that arrived earlier
				// skips the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so onStartCommand or onDestroy can cancel it
						// mid-build; the four resource arrays are passed to addTracks as parallel
						// lists.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							String[] fileRefs = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descrResId);
							String[] types = res.getStringArray(typesResId);
							expander.title = loadedPlaylist.title;
							expander.description = loadedPlaylist.description;
							expander.subtitle = loadedPlaylist.subtitle;
							expander.summary = loadedPlaylist.summary;
							expandedPlaylist = expander.addTracks(fileRefs, titles, descriptions, types)
									.build();
						}
					}
				}
				// Cancellation is checked after building and takes precedence over any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist as it was before expansion; the
					// static field is then replaced by the expanded one, whose id goes in the
					// broadcast.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1582362882_3f2ba0292e_PlaylistManager
								.setLoadedPlaylist(expandedPlaylist);
						broadcast
								.putExtra(
										Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (save) {
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else if (Audioplayer_1582362882_3f2ba0292e_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the static field currently holds; savePlaylist reports
				// an error if it or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist loadedPlaylist = Audioplayer_1582362882_3f2ba0292e_PlaylistManager
						.getLoadedPlaylist();
				String filename = intent
						.getStringExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (Audioplayer_1582362882_3f2ba0292e_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a loader kept in the field. On success it sets SAVED and sends
	 * the saved broadcast; on IOException it sets ERROR_SAVING and sends the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, fails to open or read, or the load is
	 * cancelled; the status left behind tells callers which case occurred.
	 */
	private Playlist loadPlaylist(final String filename, final long millis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed open sets ERROR_LOADING, and the next check then skips the read, so the
				// method returns null.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the file at open time. Example: start 5,000 and lastModified 2,000 give
					// 3,000 ms.
					long age = start - loader.lastModified;
					// A negative age, from a lastModified later than now, also counts as stale. A
					// millis of 0 or less skips the check.
					if (millis > 0 && (age < 0 || age > millis)) {
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					// FRESH is set only once read returns, and AudioService is notified before
					// onHandleIntent sends the loaded broadcast.
					loadedPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Keeps the field and the stored preference in step; the status is written on every call,
	 * including repeated ones.
	 */
	private void setStatus(final PlaylistStatus status) {
		 this.status = status;
         saveStatus(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.PREF_STATUS, status);
	}
	
	private void saveStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				Audioplayer_1582362882_3f2ba0292e_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcast.putExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (id != null) {
			broadcast
					.putExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audioplayer_1582362882_3f2ba0292e_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled while the status is SAVING, so a save in
		// progress is not cut short when the service is destroyed; loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
