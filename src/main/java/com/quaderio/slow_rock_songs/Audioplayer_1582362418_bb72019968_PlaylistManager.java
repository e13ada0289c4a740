package com.quaderio.slow_rock_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to load, expand and save playlists.
 */
public class Audioplayer_1582362418_bb72019968_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, while extras use EXTRA_PREFIX.
     * Senders and receivers must use these exact strings to match.
     */
    public static String getActionPrefix() {
        return "com.quaderio.slow_rock_songs.Audioplayer_1582362418_bb72019968.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED
        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Reference to the playlist that is being managed.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it. Every later load or
     * expand handled by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1582362418_bb72019968_PlaylistManager() {
        super("Audioplayer_1582362418_bb72019968_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist.
     * @param context the context to use to create the intent
     * @param filename name of the file containing the playlist to load
     * @return the intent
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1582362418_bb72019968_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check. Without this extra, a load falls back to 86400000
        // ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist from a file.
     * @param filename name of the file containing the playlist
     * @param maxAgeMillisecs the maximum age in milliseconds of the playlist. If the
     * playlist was saved earlier (longer than maxAgeMillisecs ago), it won't be loaded.
     * A value of 0 or less means there's no maximum age and always load the playlist.
     * @return the playlist
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist playlist;
        
        // Kept in a field so onStartCommand and onDestroy can cancel the running load.
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
            playlist = null;
        } else {
            try {
                // Taken before open, so time spent opening the file does not count towards the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (loader.isCancelled() || loader.hasFailed()) {
                    // User cancelled loading, or the loader failed.
                    playlist = null;
                } else {
                    // Example: a playlist saved 90000000 ms ago with a limit of 86400000 ms gives
                    // STALE. A negative age, meaning a saved time later than now, is also STALE,
                    // but only when a limit is set.
                    final long playlistAgeMillis
                        = currentTimeMillis - loader.lastModified;
                    if (maxAgeMillisecs > 0L &&
                            (playlistAgeMillis < 0L
                              || playlistAgeMillis > maxAgeMillisecs)) {
                        // Saved playlist is too old.
                        playlist = null;
                        
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Only a fresh load notifies AudioService; stale, missing or failed loads
                        // do not.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException one, so a missing file is reported
                // as NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * @param contextWrapper the ContextWrapper to use to find the shared preferences
     * @return the status in SharedPreferences or PlaylistStatus.UNKNOWN if none
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match those used by saveStatus, or
        // these readers only ever see UNKNOWN.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.quaderio.slow_rock_songs.Audioplayer_1582362418_bb72019968.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored values are enum names, so renaming a PlaylistStatus constant makes valueOf
            // throw for a previously saved value.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * @param playlist the playlist to save
     * @param filename the file name of the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename fails before any file is touched. When the filename is null,
        // the error broadcast omits that extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onDestroy sees this loader. While status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    // Not much we can do except log the status and broadcast an error.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and writes it to the shared preferences.
     * @param newStatus the new status
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it, so callers must set the status
        // before broadcasting.
        status = newStatus;
        saveStatus("STATUS", newStatus);        
    }

    /**
     * Broadcast intent saying the playlist was saved.
     * @param filename the file name of the playlist
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores a status value in SharedPreferences.
     * @param key SharedPreferences key to put value in
     * @param value the PlaylistStatus value to store
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.quaderio.slow_rock_songs.Audioplayer_1582362418_bb72019968.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() blocks until the value is written. That is acceptable here because
                // every setStatus call comes from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error intent containing the current status, optional
     * filename and optional playlist id.
     * @param filename the file name of the playlist for the error
     * @param playlistId playlist id for the error
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error causes apart by this status name, for example CANCELLED_LOADING
        // versus ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the shared preferences say the service is expanding a playlist.
     * @param contextWrapper the ContextWrapper to use to find the shared preferences
     * @return whether a playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These readers use the persisted status, so they need no service instance. Nothing in
        // this class resets that status when the service stops.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the shared preferences say the service is loading or expanding.
     * @param contextWrapper the ContextWrapper to use to find the shared preferences
     * @return whether a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the shared preferences say the service is saving or expanding.
     * @param contextWrapper the ContextWrapper to use to find the shared preferences
     * @return whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in onHandleIntent goes through this, and onCreate runs before any intent
        // is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, onDestroy leaves a running save alone and cancels only
        // loads and expansions.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Request that the loader cancel what it's doing, unless saving.
            if (loader.isLoading() || loader.isSaving()) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Request that the expander cancel what it's doing
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService handles queued intents one at a time on a single worker thread, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so isLoadingOrExpanding reports true even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist
                        = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading returns, so a cancel that arrives during open or read
                    // overrides whatever loadPlaylist reported.
                    if (cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // User cancelled loading or expanding,
                        // so broadcast error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Broadcast that the playlist couldn't be loaded,
                            // along with the current status and the playlist's filename.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set in loadPlaylist, for example STALE or NOT_FOUND,
                            // tells receivers why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast that the playlist was loaded successfully,
                            // along with the playlist's id.
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so a receiver calling getCurrentPlaylist
                                // already gets the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                final Playlist existingPlaylist = getCurrentPlaylist();
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist.
                // Without one, the error carries no id.
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    playlistId = existingPlaylist.id;
                    // All four resource ids are required. A missing one defaults to 0, which
                    // getStringArray cannot resolve.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one passes this test and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (existingPlaylist == null) {
                        // Leave playlist as null to broadcast error.
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the existing id and title, and the lines
                            // below copy author, source, description and notes.
                            expander = new Playlist.PlaylistExpander(
                                    existingPlaylist.id, existingPlaylist.name);
                            if (expander != null) {
                                final String [] files =
                                    resources.getStringArray(filesResId);
                                final String [] titles =
                                    resources.getStringArray(titlesResId);
                                final String [] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String [] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Carry over the existing playlist's details.
                                expander.author = existingPlaylist.author;
                                expander.source = existingPlaylist.source;
                                expander.description = existingPlaylist.description;
                                expander.notes = existingPlaylist.notes;
                                playlist = expander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation takes precedence over a built playlist, so a cancelled expansion
                // never replaces the current playlist.
                if (expander != null && expander.isCancelled()) {
                    // Expanding was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(existingPlaylist);

                        // Broadcast that the playlist was expanded successfully,
                        // along with the playlist's id.
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later ACTION_SAVE writes the
                            // expanded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    
                    if (playlist != null) {
                        // Runs after the EXPANDED broadcast, so receivers see the status move on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the playlist to the specified file
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and the status becomes ERROR_SAVING if no
                // playlist is current.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would reach it only
        // after the current job finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
