/*
 * Runs playlist work on the IntentService worker thread. A load request reads a playlist file, an
 * expand request adds tracks from string-array resources to the current playlist, and a save
 * request writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so static helpers such as readStatus and
 * isLoadingOrExpanding can answer from any component without a service instance. Results go out as
 * local broadcasts, and the loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save read, so a load or setCurrentPlaylist must come first.
 */
package com.quaderio.slow_rock_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582360474_0fd825d2e8_PlaylistManager extends IntentService {

    //<editor-fold desc="Private constants">
    private static final String ACTION_PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582360474_0fd825d2e8.PlaylistManager.";

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so
     * it can reach work already running.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager, each with CATEGORY_DEFAULT and some
     * of the extras below.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaderio.slow_rock_songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.quaderio.slow_rock_songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.quaderio.slow_rock_songs.PlaylistManager.extra.STATUS";
    //</editor-fold>

    //<editor-fold desc="Private fields">
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are written by onStartCommand and onDestroy on the main thread while onHandleIntent
     * reads them on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled, so every broadcast below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    //</editor-fold>

    //<editor-fold desc="Private static fields">
    private static Playlist currentPlaylist;
    //</editor-fold>

    public Audioplayer_1582360474_0fd825d2e8_PlaylistManager() {
        super("Audioplayer_1582360474_0fd825d2e8_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra onHandleIntent would apply its 24 hour default.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1582360474_0fd825d2e8_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled
     * open leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the age below is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example: with maxAgeMillisecs 86,400,000 and a file last modified 25 hours ago,
                // age is 90,000,000, so the status becomes STALE and nothing is read; a
                // modification time in the future gives a negative age and is also STALE.
                long age = now - loader.lastModified;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set, and AudioService is told, only after read returns without an
                // exception.
                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                // Kept apart from other IOExceptions so receivers can tell a missing file from an
                // unreadable one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN if nothing was stored yet; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name is ACTION_PREFIX without its final dot; putStatus must use the
        // same name or the two would not meet.
        SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise ends as SAVED with a saved broadcast, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can flag this loader if a cancel arrives during
        // the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes to both places, so the instance field and what the static helpers
     * read stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, which is acceptable here because the callers run on the worker
     * thread; if the preferences or editor are null the status is only kept in the field.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor e = sp.edit();
        if (e == null) {
            return;
        }
        e.putString(key, newStatus.name());
        e.commit();
    }

    /**
     * Sends the current status as the reason, so callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status only, so they reflect the last step recorded by
     * any instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Running loads are flagged as cancelled, but not while the status is SAVING, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        // Only a running or pending expander is cancelled; a finished one is left alone.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands requests over one at a time in arrival order, so loads, expands and
        // saves never overlap within the service.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        Playlist playlist;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24 hour default, 86,400,000 ms, applies only when the extra is absent; 0 or less
            // disables the age check.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel can arrive from onStartCommand while
            // loadPlaylist runs; the error broadcast then carries CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the static currentPlaylist, so it fails with ERROR_EXPANDING if
            // nothing has been loaded or set.
            setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // These four resource ids default to 0 and are passed straight to getStringArray, so a
            // request must supply all of them.
            int filesResId = intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the filename is not empty and the flag is true; a null
            // filename still passes this test, and savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    ?
                    intent.getBooleanExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    :
                    false;

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this point skips all resource work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {

                    // Kept in the field so onStartCommand or onDestroy can cancel it; the new
                    // playlist keeps the id, name, folder, cover, source and extra of the current
                    // one.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.folderPath = playlist.folderPath;
                        expander.cover = playlist.cover;
                        expander.sourceUrl = playlist.sourceUrl;
                        expander.extra = playlist.extra;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // build may finish even when cancel was called meanwhile, so the expander's own flag
            // decides whether the result is thrown away.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, as in the load branch, so later saves and
                    // receivers use the expanded playlist.
                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs in the same request, so the expanded playlist is written before the next
                // queued request starts.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // flag the loader or expander of a request still running on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // The cancel intent is still queued; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
