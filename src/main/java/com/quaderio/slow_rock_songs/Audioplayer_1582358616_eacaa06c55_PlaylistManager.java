/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread. LOAD, EXPAND and SAVE intents drive the work, and each outcome is reported through
 * in-process local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD has to finish first for them to have
 * anything to work on. Every status change goes to both the volatile field and shared preferences,
 * so the static query helpers can report progress from any component. A CANCEL intent is caught on
 * the main thread in onStartCommand, which marks the running loader or expander as cancelled and
 * stops the service.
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

public class Audioplayer_1582358616_eacaa06c55_PlaylistManager extends IntentService {

    /**
     * The worker thread writes this and onStartCommand and onDestroy read it on the main thread,
     * hence volatile. loadPlaylist and savePlaylist each replace it with a new loader, so a cancel
     * reaches whichever one ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the last value passed to setStatus. Broadcasts read this in-memory copy, while the
     * static query methods read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager
            localBroadcaster;
    // Set when a CANCEL action arrives through onStartCommand
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. A successful LOAD or EXPAND writes it, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private static final String PREF_NAME = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String PLAYLIST_PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.";

    private static final String ACTION_LOAD = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.quaderio.slow_rock_songs.Audioplayer_1582358616_eacaa06c55.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaderio.slow_rock_songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quaderio.slow_rock_songs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quaderio.slow_rock_songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quaderio.slow_rock_songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaderio.slow_rock_songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaderio.slow_rock_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaderio.slow_rock_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaderio.slow_rock_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits easily in int arithmetic. It only applies
     * when a LOAD intent carries no max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // ms

    public Audioplayer_1582358616_eacaa06c55_PlaylistManager() {
        super("Audioplayer_1582358616_eacaa06c55_PlaylistManager");
    }

    public static String getPrefix() {

        return PLAYLIST_PREFIX;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent. Max age 0 skips the staleness check in loadPlaylist, so a
     * file loaded this way is read whatever its age and STALE is never reported.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582358616_eacaa06c55_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // default to 0 for 'no limit'

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a service reference. It still returns the last stored status after the service has
     * stopped mid-task, and returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            // persistStatus only writes values produced by name(), so valueOf round-trips them; a
            // stored string that is not a constant name would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Example: after setStatus(EXPANDING), both this and isSavingOrExpanding return true, because
     * EXPANDING belongs to both pairs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running. In any other status, a loader that is still
        // loading or saving is switched to CANCELLED.
        if (status == PlaylistStatus.SAVING)
            ;
        else {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }

        // An expander that is still running or pending is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, which is why CANCEL
     * can interrupt the request the worker is handling. The CANCEL intent is still passed to super
     * and queued, but onHandleIntent matches none of its branches for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no id stops the service whatever other start requests are
                // pending, and onDestroy then applies the same cancellation again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Playlist playlist;

            final String action = intent.getAction();

            // LOAD sets LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            // One broadcast follows: ERROR for an empty name, ERROR with CANCELLED_LOADING,
            // NOT_LOADED, or LOADED.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading ends, so when a cancel arrived meanwhile, a playlist
                    // that was read anyway is discarded and currentPlaylist is left unchanged. An
                    // expander left cancelled by an earlier EXPAND in this instance also counts
                    // here.
                    if (cancelled || (loader != null && loader.isCancelled()
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist tells receivers the reason, for
                            // instance STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcaster.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Intents are handled one at a time in arrival order, so a LOAD queued before this
                // EXPAND has already set currentPlaylist.
                Playlist source = currentPlaylist;
                String id;
                if (source != null) {
                    id = source.id;
                    boolean save = false;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which does not equal the empty string, so the
                    // save flag is still read. savePlaylist then rejects the null name with
                    // ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);

                            if (expander != null) {
                                // Each of the four extras must name a string-array resource;
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not exist, such as the default 0.
                                String[] fileRefs = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The constructor only takes id and name, so these four fields are
                                // copied from the source before build.
                                expander.path = source.path;
                                expander.description = source.description;
                                expander.key = source.key;
                                expander.extra = source.extra;

                                playlist = expander.addTracks(fileRefs, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during expansion shows up here
                    // through the expander, not through the flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        // A null result from build counts as ERROR_EXPANDING and sends ERROR with
                        // the source id.
                        boolean expanded = playlist != null;
                        setStatus(expanded ? PlaylistStatus.EXPANDED : PlaylistStatus.ERROR_EXPANDING);
                        if (expanded) {
                            // AudioService is given the source playlist, and this happens before
                            // currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }

                            // The save runs synchronously in this same call, moving status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its
                            // own broadcast.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // No playlist is loaded yet, so ERROR is broadcast with neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader reports cancelled or
     * failed; status records which case applied.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // A failed open sets ERROR_LOADING without an exception, and the result stays
                // null.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.lastModified;
                        // Example: maxAge 86,400,000 and a file modified 25 hours ago give an age
                        // of 90,000,000, which is over the limit, so the status becomes STALE and
                        // null is returned. A lastModified in the future makes the age negative
                        // and is also STALE, unless maxAge is 0 or less, which accepts any age.
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the result of read before the caller
                            // sends its broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else if (maxAge > 0) {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Called for SAVE and after EXPAND. A null playlist, a null name or an empty name is refused
     * with ERROR_SAVING before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field so that a CANCEL in onStartCommand reaches this save;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy in step; it
     * sends no broadcast itself.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String prefKey, PlaylistStatus prefStatus) {

        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefKey, prefStatus.name());
                // commit writes synchronously, so once setStatus returns, getStatus from another
                // component already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Status is always included; the file name and id are added only when non-null, so receivers
     * must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }
}
