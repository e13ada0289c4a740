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

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 * Provides several actions to load, expand, save and cancel loading or saving playlist files.
 */
public class Audioplayer_1582363351_d2f7928b8d_PlaylistManager extends IntentService {

	// the id used for the actions, the broadcast intents and the preferences file
	private static final String ID = "com.quaderio.slow_rock_songs.Audioplayer_1582363351_d2f7928b8d.PlaylistManager";
	/**
	 * Extras use this shorter prefix, while actions and broadcasts use ID. Senders and receivers
	 * must use these constants rather than retyping the strings.
	 */
	private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager";

	// Actions for the intent service
	private static final String ACTION_LOAD = ID + ".action.LOAD";
	private static final String ACTION_CANCEL = ID + ".action.CANCEL";
	private static final String ACTION_SAVE = ID + ".action.SAVE";
	private static final String ACTION_EXPAND = ID + ".action.EXPAND";

	// extra parameters and properties
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	protected static final String BROADCAST_PLAYLIST_LOADED = ID + ".broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ID + ".broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ID + ".broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ID + ".broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR = ID + ".broadcast.ERROR";

	// the current status of the playlist manager, which can be either loading, saving or expanding the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// the name of our shared preferences file
	private static final String PREFS_NAME = ID;

	// the currently loaded playlist
	private static Playlist currentPlaylist = null;

	// the playlist loader used for loading or saving a playlist
	private volatile Playlist.PlaylistLoader playlistFile = null;

	// the playlist expander used for expanding the playlist
	private volatile Playlist.PlaylistExpander expander = null;

	// the boolean flag indicating whether the loading or expanding of a playlist was cancelled
	private volatile boolean cancelled = false;

	// the broadcast manager used to inform registered components in the app
	// about finished loading or saving, and about thrown exceptions
	private LocalBroadcastManager broadcastManager;

	/**
	 * the creator of this PlaylistManager IntentService class
	 */
	public Audioplayer_1582363351_d2f7928b8d_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audioplayer_1582363351_d2f7928b8d_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action LOAD with the given parameters.
	 * @param context the context, typically either an activity or a service
	 * @param iFileName the file name of the XML playlist file
	 * @return the intent for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String iFileName) {
		Intent intent = new Intent(context, Audioplayer_1582363351_d2f7928b8d_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, iFileName);
		// An explicit 0 overrides the one-day default in onHandleIntent and turns the age check
		// off, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * the method that does the actual loading of the playlist
	 * @param iFileName the required filename of the XML playlist file
	 * @param iMaxAgeMilliSecs the maximum age of the playlist file, or 0 for any age
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String iFileName, long iMaxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// load the playlist from the playlist file
				long currentMilliSecs = System.currentTimeMillis();
				playlistFile.open(this, iFileName);
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// When the loader is cancelled, this method sets no status and returns null. The
				// caller reports the outcome.
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {

						// The current time was read before open, so time spent opening the file
						// does not add to the age.
						long ageMilliSecs = currentMilliSecs - playlistFile.lastModified;
						// The age check runs only when a positive maximum is given. A timestamp in
						// the future (negative age) also counts as stale. With the one-day default
						// of 86400000, a file written 25 hours ago has an age of 90000000, so the
						// status is STALE and null is returned.
						if (iMaxAgeMilliSecs > 0l && (ageMilliSecs < 0l || ageMilliSecs > iMaxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * will read the last status of the playlist manager from the preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper iContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = iContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// try to read the status from the preferences
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Statuses are stored by their enum name, so renaming a PlaylistStatus constant
				// changes which stored values can be read back.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * returns the prefix for this Playlist Manager
	 * @return the prefix, ending with a dot
	 */
	public static String getPrefix() {
	    // Returns ID followed by a single '.', the same name used for the preferences file.
	    return PREFS_NAME + '.';
    }

	/**
	 * sets the currently loaded playlist
	 * @param iPlaylist the playlist to use as the current playlist
	 */
	static void setCurrentPlaylist(Playlist iPlaylist) {
		currentPlaylist = iPlaylist;
	}

	/**
	 * saves the given playlist to the given file
	 * @param iExpandedPlaylist the playlist that should be saved
	 * @param iFileName the filename of the playlist file where the playlist should be saved
	 */
	private void savePlaylist(Playlist iExpandedPlaylist, String iFileName)
	{
		// A null playlist or a null or empty file name is reported as ERROR_SAVING without
		// touching any file.
		if (iExpandedPlaylist == null || iFileName == null || "".equals(iFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(iFileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(iExpandedPlaylist);
			if (playlistFile != null)
			{
				try {
					playlistFile.save(this, iFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(iFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(iFileName, null);
				}
			}
		}
	}

	/**
	 * sets the current status and saves it in the preferences
	 */
	private void setStatus(PlaylistStatus iStatus)
	{
		status = iStatus;
		// The status is stored under the same "STATUS" key that readStatus reads. This lets other
		// components query it through the static helpers without a service instance.
		saveStatus("STATUS", iStatus);
	}

	private void broadcastPlaylistSaved(String iFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, iFileName);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Saves the status to the preferences
	 */
	private void saveStatus(String iKey, PlaylistStatus iStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(iKey, iStatus.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * broadcast an error message
	 * @param iFileName the filename of the playlist that could not be handled, or null
	 * @param iPlaylistId the id of the playlist that could not be handled, or null
	 */
	private void broadcastError(String iFileName, String iPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before this call, for example ERROR_SAVING or
		// CANCELLED_LOADING, as the reason for the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (iFileName != null) {
			intent.putExtra(EXTRA_FILENAME, iFileName);
		}
		if (iPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, iPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * gets the currently loaded playlist
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * returns the status whether the playlist manager is currently expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper iContext) { return readStatus(iContext) == PlaylistStatus.EXPANDING; }

	/**
	 * returns the status whether the playlist manager is currently loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper iContext) {
		PlaylistStatus status = readStatus(iContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * returns the status whether the playlist manager is currently saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper iContext) {
		PlaylistStatus status = readStatus(iContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel the loading of the file or expanding of the playlist
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent iIntent) {
		if (iIntent != null) {
			final String intentAction = iIntent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = iIntent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = iIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Update the UI if the task hasn't been cancelled
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Any of the three cancel signals wins over a successfully loaded
						// playlist. That playlist is then neither stored as current nor announced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance.
							// Later EXPAND and SAVE intents read it from here.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, fileName);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, also when the loader failed without an exception.
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent);
					}
				}

			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static playlist once, so the whole expansion works on the same object
				// even if currentPlaylist is replaced meanwhile.
				final Playlist iPlaylist = currentPlaylist;
				String originalPlaylistId = "";
				if (iPlaylist != null) {
					originalPlaylistId = iPlaylist.id;
					// Callers must pass all four string-array ids. The default 0 is not a valid
					// resource id for getStringArray.
					int filesResId = iIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = iIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = iIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = iIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String iFileName = iIntent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off even when it was requested. A null name
					// is passed on to savePlaylist, which reports ERROR_SAVING.
					boolean shouldSave = "".equals(iFileName) ? false :
							iIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, iPlaylist.id);
						return;
					} else if (iPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(iPlaylist.id, iPlaylist.name);
							if (expander != null) {

								String[] newFiles = resources.getStringArray(filesResId);
								String[] newTitles = resources.getStringArray(titlesResId);
								String[] newDescriptions = resources.getStringArray(descriptionsResId);
								String[] newTrackTypes = resources.getStringArray(trackTypesResId);

								// prepare the expander
								expander.creator = iPlaylist.creator;
								expander.info = iPlaylist.info;
								expander.annotation = iPlaylist.annotation;
								expander.image = iPlaylist.image;

								// expand the playlist
								expandedPlaylist = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(iPlaylist);
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}

						// Saving starts only after the EXPANDED broadcast, so receivers see the
						// expanded playlist before the SAVING and SAVED statuses.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, iFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded yet, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, iIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent iIntent, int flags, int startId) {
		if (iIntent != null) {
			final String action = iIntent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread before the
			// intent is queued. onHandleIntent processes intents one at a time on a worker thread,
			// so there it would wait behind the load or expansion it is meant to stop. The
			// volatile fields let the worker see these changes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on, so it also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(iIntent, flags, startId);
	}

}
