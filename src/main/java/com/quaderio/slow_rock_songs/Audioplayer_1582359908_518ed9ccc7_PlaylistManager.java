/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from the loaded one plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Every status change is kept in the volatile status field
 * and committed under the key STATUS to a private SharedPreferences file, which the static
 * getStatus helpers read back from any component. Results go out as local broadcasts. A successful
 * load or expand replaces the static loadedPlaylist that EXPAND and SAVE work on, so a LOAD has to
 * finish before either has input. A CANCEL intent is handled in onStartCommand on the main thread,
 * which marks the running loader or expander cancelled while the worker checks for it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582359908_518ed9ccc7_PlaylistManager extends IntentService {

  /**
   * Shared stem of the action and broadcast names; with its trailing dot removed it also names the
   * SharedPreferences file used by getStatus and saveStatus.
   */
  public static String getPrefix() {
    return "com.quaderio.slow_rock_songs.Audioplayer_1582359908_518ed9ccc7.PlaylistManager.";
  }

  /**
   * Static, so it outlives one service instance and is shared with the rest of the package; it is
   * written on the worker thread after a successful load or expand and read as the input to EXPAND
   * and SAVE.
   */
  private static Playlist loadedPlaylist;

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audioplayer_1582359908_518ed9ccc7_PlaylistManager.loadedPlaylist = playlist;
  }

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * error broadcasts report its name as the reason for a failure.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Reads the last committed status rather than a live service field, so it works when no service
   * is running; if STATUS was never written the result is UNKNOWN. Enum valueOf throws
   * IllegalArgumentException for a stored string that is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Kept in fields so the main thread can mark the running loader or expander cancelled from
   * onStartCommand or onDestroy while the worker is inside it.
   */
  private volatile Playlist.PlaylistLoader fileHandler;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set on the main thread by a CANCEL intent and read by the worker after loading and before
   * expanding.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Callers set the status first, because the broadcast carries its name, such as
   * CANCELLED_LOADING or ERROR_SAVING, so receivers can tell which step failed; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * commit writes to disk before returning, so the stored status is in place before the next step
   * or broadcast runs.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
        getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1),
            MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Every transition goes through here so the in-memory field and the stored value stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", this.status);
  }

  public Audioplayer_1582359908_518ed9ccc7_PlaylistManager() {
    super("Audioplayer_1582359908_518ed9ccc7_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge >
   * 0; an intent built without this extra gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(getPrefix() + "action.LOAD",
        null, context, Audioplayer_1582359908_518ed9ccc7_PlaylistManager.class);
    intent.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the file opened, wasn't cancelled, wasn't too old and was read.
   * Otherwise it returns null and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND),
   * or leaves LOADING on a cancel. On success it also notifies AudioService before returning.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    fileHandler = new Playlist.PlaylistLoader();
    if (fileHandler != null) {
      try {
        // The time is taken before open, so the time spent opening does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        fileHandler.open(this, fileName);
        if (fileHandler.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancel returns without setting a status, so the status stays LOADING. The caller then
        // checks for cancellation.
        if (fileHandler.isCancelled()
            || fileHandler.hasFailed()) {
          return null;
        }
        // Example: with maxAge 86400000 and a file changed two days ago, ageMillis is 172800000,
        // which is more than maxAge, so the result is STALE; a negative age, meaning a modified
        // time after now, also counts as stale.
        long ageMillis = now - fileHandler.lastModified;
        if (maxAge > 0
            && (ageMillis < 0
                || ageMillis > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = fileHandler.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
   * broadcast, without touching any file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
        || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in the field so onDestroy can see the save; onDestroy does not cancel it while status
    // is SAVING.
    fileHandler = new Playlist.PlaylistLoader(playlist);
    if (fileHandler != null) {
      try {
        fileHandler.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = null;
    if (intent != null) {
        action = intent.getAction();
        if ((getPrefix() + "action.CANCEL").equals(action)) {
          cancelled = true;
          if (fileHandler != null) {
            fileHandler.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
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
  public void onDestroy() {
    // A save in progress is not cancelled here because status is SAVING while it runs; a load or
    // expansion that is still running is marked cancelled.
    if (status != PlaylistStatus.SAVING
            && fileHandler != null
            && (fileHandler.isLoading()
                || fileHandler.isSaving())) {
      fileHandler.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    }
    if (expander != null
        && (expander.isPending()
          || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ((getPrefix() + "action.LOAD").equals(action)) {
      // Set before the filename is checked, so isLoadingOrExpanding reports true from the start of
      // the job.
      setStatus(PlaylistStatus.LOADING);
      final String fileName =
          intent.getStringExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME");
      // defaults to one day
      final long maxAge =
          intent.getLongExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
              86400000L);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after loadPlaylist and takes priority over its result, so even a
      // playlist read before the cancel is dropped and reported as CANCELLED_LOADING.
      if (cancelled
          || (fileHandler != null && fileHandler.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so a receiver that calls getLoadedPlaylist gets this
          // playlist.
          Audioplayer_1582359908_518ed9ccc7_PlaylistManager.loadedPlaylist = playlist;
          broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the failure status (STALE, NOT_FOUND or ERROR_LOADING) so receivers can
        // tell why loading failed.
        broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if ((getPrefix() + "action.EXPAND").equals(action)) {
      // EXPAND needs a playlist left by an earlier LOAD or EXPAND; if there is none it fails with
      // ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = Audioplayer_1582359908_518ed9ccc7_PlaylistManager.loadedPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // All four resource ids must name string arrays, because each is passed to getStringArray;
      // the default of 0 is not a valid resource id.
      final int filesResId =
          intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId =
          intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId =
              intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId =
          intent.getIntExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String saveFileName =
          intent.getStringExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME");
      // Saving after expansion needs SAVE_AFTER_EXPANDING set to true and a filename that is not
      // empty; a null filename passes this test and savePlaylist then refuses it with
      // ERROR_SAVING.
      final boolean saveFile =
          !"".equals(saveFileName)
            && intent.getBooleanExtra(
              "com.quaderio.slow_rock_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist = null;
      Resources res;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if ((res = getResources()) != null) {
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander != null) {
          String[] files = 
              res.getStringArray(filesResId);
          String[] titles =
              res.getStringArray(titlesResId);
          String[] descriptions =
                  res.getStringArray(descriptionsResId);
          String[] trackTypes =
              res.getStringArray(trackTypesResId);
          // Carries the source playlist's description, genre, image URL and category over to the
          // expander before building.
          expander.description = playlist.description;
          expander.genre = playlist.genre;
          expander.imageUrl = playlist.imageUrl;
          expander.category = playlist.category;
          expandedPlaylist =
              expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
      }
      // Checked after building, so a cancel that arrives while addTracks or build is running
      // discards the result.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (expandedPlaylist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaces the loaded playlist before the broadcast, so a later SAVE or EXPAND works on
          // the expanded playlist.
          Audioplayer_1582359908_518ed9ccc7_PlaylistManager.loadedPlaylist = expandedPlaylist;
          broadcast.putExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.PLAYLIST_ID",
              expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        if (saveFile) {
          savePlaylist(expandedPlaylist, saveFileName);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ((getPrefix() + "action.SAVE").equals(action)) {
      final String fileName =
          intent.getStringExtra("com.quaderio.slow_rock_songs.PlaylistManager.extra.FILENAME");
      // Set here, and savePlaylist then sets it again or replaces it with ERROR_SAVING when the
      // playlist or filename is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(Audioplayer_1582359908_518ed9ccc7_PlaylistManager.loadedPlaylist, fileName);
    } else if ((getPrefix() + "action.CANCEL").equals(action)) {
      // nothing to do here; cancelling is handled in onStartCommand
    }
  }

}
