/*
 * Runs playlist loading, expanding and saving as queued jobs on one background worker thread,
 * picking each job by the intent action. Load reads a file through a PlaylistLoader. Expand adds
 * tracks from resource string arrays to the cached playlist through a PlaylistExpander. Save
 * writes a playlist back to a file. Each result or failure goes out as a local broadcast, and each
 * status is kept in a field and in shared preferences so other components can poll it; the static
 * loadedPlaylist links the jobs, while cancel requests bypass the queue through onStartCommand.
 */
package com.quaderio.slow_rock_songs;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582359306_f179b6cc02_PlaylistManager extends IntentService {

    /**
     * Held in a field rather than a local so that onStartCommand and onDestroy, on the main
     * thread, can flag it cancelled while the worker thread is inside open or save; volatile makes
     * that write visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by the expand job and kept after it ends, so the load job's cancel check also
     * consults the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Cache of the last playlist loaded or expanded, shared by every instance of this service;
     * expand and save act on it, and both end in an error broadcast while it is null.
     */
    private static Playlist loadedPlaylist;

    private static final String ACTION_PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582359306_f179b6cc02.PlaylistManager.";

    private static final String PREFS_NAME = "com.quaderio.slow_rock_songs.Audioplayer_1582359306_f179b6cc02.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            ACTION_PREFIX
                    + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX
                    + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX
                    + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX
                    + "action.CANCEL";

    /**
     * Extras use a shorter prefix than actions, and the broadcast extra names below reuse the same
     * strings, so EXTRA_FILENAME equals EXTRA_FILENAME_BROADCAST and EXTRA_STATUS equals
     * EXTRA_STATUS_BROADCAST.
     */
    private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager.";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX
                    + "extra.FILENAME";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX
                    + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX
                    + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX
                    + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX
                    + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX
                    + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX
                    + "extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX
                    + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX
                    + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX
                    + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX
                    + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR =
            ACTION_PREFIX
                    + "broadcast.ERROR";

    private static final String EXTRA_PREFIX_BROADCAST = EXTRA_PREFIX;

    public static final String EXTRA_FILENAME_BROADCAST =
            EXTRA_PREFIX_BROADCAST
                    + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID_BROADCAST =
            EXTRA_PREFIX_BROADCAST
                    + "extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS_BROADCAST =
            EXTRA_PREFIX_BROADCAST
                    + "extra.STATUS";

    /**
     * Read by the load job; when the extra is absent it defaults to one day, and a value of 0 or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX
                    + "extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel request and tested by the load and expand jobs; nothing in this class resets
     * it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; the broadcasts read it, while other components read
     * the copy that setStatus writes to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582359306_f179b6cc02_PlaylistManager() {
        super("Audioplayer_1582359306_f179b6cc02_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
     * intent never ends STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1582359306_f179b6cc02_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a later job sees
        // loadedPlaylist as the earlier ones left it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The result is broadcast only if this check passes. The cancel flag, a loader
                    // that reports cancelled, or a cancelled expander each send the
                    // CANCELLED_LOADING error instead.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Reached when loadPlaylist returned null without a cancel; the
                            // broadcast carries the status it left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existingPlaylist = loadedPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;

                    // The four ids name string array resources read below; an id absent from the
                    // intent arrives as 0.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, and the flag defaults to false when
                    // absent.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started stops it here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before addTracks runs, so a cancel
                            // on the main thread can reach it while the build is in progress.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] trackTypes = resources.getStringArray(track_types_res_id);

                                // keep the name and url of the unexpanded version
                                expander.name = existingPlaylist.name;
                                expander.url = existingPlaylist.url;

                                // keep the same playlist type and tag as the unexpanded version
                                expander.type = existingPlaylist.type;
                                expander.tag = existingPlaylist.tag;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after the build: a cancel that reached the expander during addTracks
                    // wins over any result, and nothing is broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success broadcastPlaylistExpanded puts the expanded playlist into the
                    // cache before the optional save writes it.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No cached playlist to expand; playlistId is still null, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached now; with nothing cached or no filename, savePlaylist
                // ends with ERROR_SAVING.
                final Playlist existingPlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(existingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running instead of waiting behind it. The cancel intent is still passed to super and
     * queued, and onHandleIntent then does nothing with it.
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
                // stopSelf() is called without a start id, so the service ends and onDestroy
                // cancels any loader or expander still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on a loader that is cancelled or failed, on a stale file, or on an IOException;
     * the status tells which. Example with the one-day default: lastModified 25 h before now gives
     * age 90000000 > 86400000, so STALE. A negative age, where lastModified is after now, is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new loader replaces the field for each load, so a cancel only reaches the loader of
        // the current job.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancel leaves the status LOADING. The caller then treats it as a cancel.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // no need to proceed
                } else {
                    long age = now - loader.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh read notifies AudioService; the playlist reaches the cache
                        // later, in broadcastPlaylistLoaded, and only if no cancel intervened.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach the SAVED broadcast ends with ERROR_SAVING and an error
     * broadcast that names the file when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the error tail below, which covers bad arguments and an
                    // IOException alike.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // we also persist the status, so that it can be read back with getStatus()
        saveStatus(PREF_KEY_STATUS, status);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously before the broadcast that follows, so a receiver
                // calling getStatus already sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Lets any component with a context poll progress without binding to the service; UNKNOWN when
     * no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // valueOf needs an exact constant name; saveStatus stores value.name(), so values
                // written by this class always match.
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // we also cache it in a static variable, so that a subsequent expansion can find it
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status name so receivers can tell STALE, NOT_FOUND and the other failure
        // causes apart.
        intent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
        intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // we also cache it in a static variable, so that a subsequent expansion can find it
            loadedPlaylist = playlist;

            // note: the filename is not sent back here
            intent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the failure cause from the status name; filename and playlist id are added
     * only when known, so either may be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Skips the loader while the status is SAVING, so a write still in progress is not marked
     * cancelled; otherwise a loader that is loading or saving is set to CANCELLED.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Lets other classes build or match action strings with the prefix that this service's actions
     * and broadcasts share.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
