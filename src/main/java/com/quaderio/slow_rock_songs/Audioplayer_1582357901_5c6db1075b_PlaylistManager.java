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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Cancel is handled in onStartCommand on the main thread so it can reach work already running.
 * Each status change is also written to shared preferences, so the static is* and readStatus
 * methods work without a service instance.
 */
public class Audioplayer_1582357901_5c6db1075b_PlaylistManager extends IntentService
{
    /**
     * Prefix for action and broadcast names only. Extra keys use EXTRA_PREFIX, which does not
     * start with this prefix.
     */
    private static final String PACKAGE_PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582357901_5c6db1075b.PlaylistManager.";

    /**
     * Preferences file that keeps the last status under the key STATUS. writeStatus and readStatus
     * must both use this name.
     */
    private static final String PREFERENCES_NAME = "com.quaderio.slow_rock_songs.Audioplayer_1582357901_5c6db1075b.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    /**
     * This action is acted on in onStartCommand. onHandleIntent ignores it.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load finished without cancellation but produced no playlist. EXTRA_STATUS holds
     * whatever status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for bad input, cancellation, or a failed expand or save. It carries EXTRA_STATUS, plus
     * the filename or playlist id when one is known.
     */
    public static final String BROADCAST_ERROR =
        PACKAGE_PREFIX + "broadcast.ERROR";

    // Statuses
    public static final String STATUS = "STATUS";

    // Extras
    private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Long value. 0 turns off the age check. If a load intent omits it, onHandleIntent uses
     * 86400000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Each of the four resource ids below must name a string array. 0 is used when the extra is
     * missing.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Local broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // A reference to the PlaylistLoader used by this service
    private volatile Playlist.PlaylistLoader storage;

    // A reference to the PlaylistExpander used by this service
    private volatile Playlist.PlaylistExpander expander;

    // The currently loaded playlist
    private static Playlist currentPlaylist;

    // This flag is set by the cancel action to prevent broadcast of a "not
    // loaded" response while still allowing broadcast of an "error loading"
    // response
    private volatile boolean cancelled;

    // The playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns an Intent that will cause the service to load a playlist
     * from the specified filename.
     *
     * @param filename the filename
     * @return an Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so the request goes to this service rather than to any receiver of the
        // action.
        Intent i = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1582357901_5c6db1075b_PlaylistManager.class
            );

        i.putExtra(EXTRA_FILENAME, filename);

        // Always load a playlist even if it is not fresh
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Loads a playlist from storage.
     *
     * @param filename the filename from which to load the playlist
     * @return a Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns null when the file is stale, missing or unreadable, or when the loader reports
        // cancelled or failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while it
        // loads.
        storage = new Playlist.PlaylistLoader();

        if (storage != null)
        {
            // The clock is read before loading, so time spent loading does not count toward the
            // file's age.
            try
            {
                // Get the current time
                long now = System.currentTimeMillis();

                // Load the playlist file
                storage.open(this, filename);
                if (storage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Make sure the load operation wasn't cancelled
                if (! storage.isCancelled() && ! storage.hasFailed())
                {
                    // Subtract the last modified time from the current time
                    // to get the age of the file
                    long age = now - storage.lastModified;

                    // If an age check was requested and the file is not fresh enough
                    if (maxAgeMillisecs > 0L &&
                        (age < 0 || age > maxAgeMillisecs))
                    {
                        // Example: with maxAge 86400000, a file modified 90000000 ms ago is stale.
                        // A negative age (a modification time ahead of the clock) is also stale.
                        // maxAge 0 accepts any age.
                        setStatus(PlaylistStatus.STALE);
                    }

                    // The file is fresh enough
                    else
                    {
                        // Create a playlist from the loaded data
                        playlist = storage.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }

            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                e.printStackTrace();
                // The caller still sends PLAYLIST_NOT_LOADED here, not ERROR, because the load was
                // not cancelled.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist or null
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the playlist outlives any single service instance. It is written from the
        // worker thread.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // With no playlist or no filename, nothing is written. The status becomes ERROR_SAVING and
        // an error is broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in storage. onDestroy leaves it running while the status is SAVING, but a
            // cancel action still marks it cancelled.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError copies this.status into EXTRA_STATUS.
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Writes a named status to the shared preferences.
     *
     * @param name the name of the entry
     * @param value the status
     */
    private void writeStatus(String name, PlaylistStatus value)
    {
        SharedPreferences settings =
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                // Stored by enum name and parsed back with valueOf. Renaming a PlaylistStatus
                // constant makes an already stored value fail to parse.
                editor.putString(name, value.name());

                // Flush the event to disk
                editor.commit();
            }
        }
    }

    /**
     * Returns the status of the most recent activity by reading the
     * value from the shared preferences.
     *
     * @param context A context
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains(STATUS))
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the last value passed to setStatus, so callers set the status before calling
        // this.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the PackagePrefix field.
     *
     * @return the PackagePrefix field
     */
    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns true if a playlist is being expanded by this service.
     *
     * @return true if a playlist is being expanded by this service
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, not live state. A value written by an instance that has
        // since stopped remains until it is overwritten.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is being loaded by this service.
     *
     * @return true if a playlist is being loaded by this service
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if a playlist is being saved by this service.
     *
     * @return true if a playlist is being saved by this service
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, because an expand may end with a save.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1582357901_5c6db1075b_PlaylistManager()
    {
        // Name given to the worker thread.
        super("Audioplayer_1582357901_5c6db1075b_PlaylistManager");
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Create a local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system before the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // A running load is cancelled here. A save, shown by status SAVING, is left to finish.
        if ((status != PlaylistStatus.SAVING) && (storage != null) &&
            (storage.isLoading() || storage.isSaving()))
        {
            storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to
     * process.  Only one Intent is processed at a time.
     *
     * @param intent the value passed to Context.startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The 24-hour default applies only when the extra is missing. createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs =	intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                    );

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (! "".equals(filename)))
                {
                    final Playlist _playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the user did not cancel the load operation and neither
                    // the loader nor the expander was cancelled
                    if (! cancelled &&
                        ((storage == null) || ! storage.isCancelled()) &&
                        (expander == null || ! expander.isCancelled()))
                    {
                        // If the playlist was loaded successfully
                        if (_playlist != null)
                        {
                            if (_playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                setCurrentPlaylist(_playlist);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }

                        // The playlist was not loaded
                        else
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }

                    else
                    {
                        // Reached when the cancel flag is set or when the loader or expander
                        // reports cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();

                // Expansion builds on the current playlist. Without one, ERROR_EXPANDING is
                // reported with no playlist id.
                if (oldPlaylist != null)
                {
                    final String oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    final int filenameResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titleResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypeResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                            );

                    // Checked only once, before expansion starts. A later cancel acts through
                    // expander.cancel().
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    else if (oldPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.name
                                );

                            if (expander != null)
                            {
                                final String[] filenames =
                                    res.getStringArray(filenameResId);

                                final String[] titles =
                                    res.getStringArray(titleResId);

                                final String[] descriptions =
                                    res.getStringArray(descriptionResId);

                                final String[] trackTypes =
                                    res.getStringArray(trackTypeResId);

                                // Copy the old playlist's settings to the expander
                                expander.startIndex = oldPlaylist.startIndex;
                                // Position indexes and play mode are carried over, so playback
                                // state survives the expansion.
                                expander.lastTrackIndex = oldPlaylist.lastTrackIndex;
                                expander.currentIndex = oldPlaylist.currentIndex;
                                expander.playMode = oldPlaylist.playMode;

                                newPlaylist = expander.addTracks(
                                    filenames,
                                    titles,
                                    descriptions,
                                    trackTypes
                                    ).build();
                            }
                        }
                    }

                    // If the expansion operation was not cancelled
                    if (expander == null || ! expander.isCancelled())
                    {
                        // If a new playlist exists
                        if (newPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the old playlist, before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if (newPlaylist != null)
                            {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(newPlaylist, filename);
                        }

                        // The playlist was not expanded
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }

                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the intent contains a request to cancel
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker. That is why cancellation is done here rather than in the queue.
            if (ACTION_CANCEL.equals(action))
            {
                // Only this line assigns the flag, so later requests on this instance also see it
                // as cancelled.
                cancelled = true;

                if (storage != null)
                    storage.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which cancels any loader or expander still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and it reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
