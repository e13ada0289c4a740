/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistLoader, rejects it when it is older than the requested age, and publishes it as the
 * static current playlist. An expand builds a new playlist from that current playlist plus four
 * string-array resources, and can then save it. Every stage is written to a volatile field and to
 * shared preferences, so the static helpers can query it from other components without a service
 * instance. Cancel intents are caught in onStartCommand on the main thread, where they flag the
 * running loader or expander.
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

public class Audioplayer_1582361979_23f0695ae7_PlaylistManager extends IntentService
{
	/**
	 * PREFS_NAME is derived from this prefix, so changing it also renames the preferences file,
	 * and earlier stored status would no longer be found.
	 */
	public static final String ACTION_PREFIX = "com.quaderio.slow_rock_songs.Audioplayer_1582361979_23f0695ae7.PlaylistManager.";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Obtained in onCreate, which runs before any intent is handled; local broadcasts stay inside
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Only a positive value enables the staleness check in loadPlaylist; zero or a negative value
     * loads regardless of age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Each of these four extras names a string-array resource read during an expand; a missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onDestroy on the main thread; setStatus keeps it
     * equal to the persisted preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared, so after a cancel this instance reports each
     * later load with a filename as CANCELLED_LOADING and stops each later expand before it
     * builds.
     */
    private volatile boolean cancelled;

    public static final String PREFS_NAME = ACTION_PREFIX.substring(0,
    		ACTION_PREFIX.length()-1); //remove trailing "."
    public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance and is shared through the accessors; a
     * successful load or expand replaces it, and expand and save read it once into a local.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so the main thread can cancel the object the worker is using; volatile makes
     * a newly created loader or expander visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1582361979_23f0695ae7_PlaylistManager() {
        super(Audioplayer_1582361979_23f0695ae7_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context,
    		final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
        		context, Audioplayer_1582361979_23f0695ae7_PlaylistManager.class);
        intent.putExtra(Audioplayer_1582361979_23f0695ae7_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check, so the playlist is always loaded
        intent.putExtra(Audioplayer_1582361979_23f0695ae7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        		0L);
        return intent;
    }

    /*
     * This method runs on a background thread, so it must be thread safe
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null when the playlist is stale, not found, failed or cancelled. After a cancel,
        // status stays as the caller set it; a failed open sets ERROR_LOADING.
        Playlist playlist = null;

        // Assigned to the field before open so that a cancel arriving during open can switch its
        // mode.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is taken before open, so the age compares the file's last modification
            	// with the moment the request started.
            	final long now = System.currentTimeMillis();
            	loader.open(this, filename);
            	if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}

            	// A failed open has already set ERROR_LOADING above and skips the read; a
            	// cancelled one reads nothing.
            	if (!(loader.isCancelled() || loader.hasFailed())) {
            		final long ageMillis = now - loader.lastModified;
            		// With the 24-hour default, a file modified 25 hours ago has ageMillis
            		// 90,000,000, which is above 86,400,000, so it is STALE; a modification time
            		// later than now gives a negative age and also counts as stale.
            		if ((maxAgeMillis > 0) &&
            				((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
            			// ignore loading stale playlists
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
            		}

            		playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent stores it as
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
            	}
            }
            catch (final FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers need only a context; it returns UNKNOWN when nothing
     * is stored, and valueOf throws IllegalArgumentException if the stored text matches no
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
            		PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * This method runs on a background thread, so it must be thread safe
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
   		// A null playlist, or a null or empty filename, skips saving and falls through to
   		// ERROR_SAVING with an error broadcast.
   		if (!((null == playlist) || (null == filename) || "".equals(filename))) {
            // SAVING is set again here because expand calls this method directly; while this
            // status holds, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel from onStartCommand now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
            	return;
            }

    		try {
				loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
    			// Returning here keeps a successful save out of the error path below; an
    			// IOException falls through to it.
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
   		}

   		setStatus(PlaylistStatus.ERROR_SAVING);
   		broadcastError(filename, null);
    }

    /**
     * Each status change is persisted at once, so readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        writeStatusPref(PREFS_KEY_STATUS, status);
    }

    /**
     * Carries the current status name so receivers can tell a cancel from a failure; the filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * This method runs on a background thread, so it must be thread safe
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * These checks read the persisted value rather than the field, so they report the last status
     * set by any instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.LOADING == status) ||
        		(PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status) ||
        		(PlaylistStatus.EXPANDING == status));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Unless status is SAVING, a loader that is still loading or saving is switched to
    	// CANCELLED; during SAVING the write is left to finish.
    	if ((PlaylistStatus.SAVING != status) && (null != loader) &&
    			(loader.isLoading() || loader.isSaving())) {
    		loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    	}

    	if ((null != expander) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    /*
     * This method runs on a background thread (worker), so it must be thread safe
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is 24 hours
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			86400000L);
                // A null or empty filename never reaches loadPlaylist and ends with ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // broadcast result of loading, regardless of whether or
                    //  not the playlist was retrieved

                    if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) &&
        					expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != loadedPlaylist) {
                        if (null != loadedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // can fetch it through getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Stale, missing and failed loads land here; EXTRA_STATUS carries the
                        // status that loadPlaylist set, for example STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a concurrent change to the static field cannot swap the base
                // mid-expansion.
                Playlist baseCurrentPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (null != baseCurrentPlaylist) {
                	final String playlistID = baseCurrentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when requested and the filename is not empty; a null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean savePlaylist = (!"".equals(filename) &&
                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this intent ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseCurrentPlaylist.id);
                        return;
                    }
                    // Proceed if we have a baseline playlist to extend
                    else if (null != baseCurrentPlaylist) {
                    	final Resources res = this.getResources();
                        if (null != res) {
                            // The new playlist keeps the base playlist's id and name; the lines
                            // below copy the rest of its metadata before addTracks.
                            expander = new Playlist.PlaylistExpander(
                            		baseCurrentPlaylist.id,
                            		baseCurrentPlaylist.name);
                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.modifiedDate = baseCurrentPlaylist.modifiedDate; // modified date
                                expander.displayName = baseCurrentPlaylist.displayName; // display name
                                expander.description = baseCurrentPlaylist.description; // description
                                expander.shuffleMode = baseCurrentPlaylist.shuffleMode; // shuffle mode
                                expandedPlaylist = expander.addTracks(files, titles,
                                		descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a built result, as in the load
                    // branch.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the base playlist; currentPlaylist is switched to
                        // the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(baseCurrentPlaylist);

                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the expanded broadcast, so the status moves through
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // Without a current playlist nothing can be expanded, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        	else if (ACTION_SAVE.equals(action)) {
                // A save writes whatever playlist is current at this moment; savePlaylist turns a
                // null one into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

        		final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
        	}
        	else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
                if (null != loader) {
                	loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (null != expander) {
                	expander.cancel();
                }
        		// terminate playlist manager service since no
        		//  longer required
        		stopSelf();
        	}
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
