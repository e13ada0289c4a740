/*
 * Tracks which downloads hold the service in the foreground: startDownload raises foregroundCount
 * and posts the download notification, and each end message for a counted URI lowers it again.
 * When the count reaches zero, the current map is saved if lastChangeTime is newer than
 * lastSaveTime, and the notification is removed. The names in loadingFilename, savingFilename and
 * queuedFilename keep loads and saves of one cache file from overlapping. A queued load starts
 * only once the save that blocks it has reported back. Switching caches stores and saves the old
 * map under its own name before the new one becomes current. Downloads that finish for a cache
 * that is not current are handed to AudioCacheUpdater, and its replies come back through
 * AudioCacheUpdaterReceiver.
 */
package com.quaderio.slow_rock_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quaderio.slow_rock_songs.CacheItem.CacheState;
import com.quaderio.slow_rock_songs.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the current audio cache map, loads and saves cache files through the
 * AudioCacheLoader and AudioCacheSaver services, and manages the downloading (via the
 * FileDownloader service) and deleting of cached audio files.
 *
 * Status changes are passed on through the localBroadcastManager object. The AudioCacheMap
 * objects are kept in the static cacheMaps map, so that they outlive an instance of this service.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Receiver class for messages from the FileDownloader service.
     * Updates the current cache map, passes the messages on, and leaves foreground
     * mode when the last download of the current cache or of the pending downloads ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * The AUDIO_CACHE_FILENAME extra tells whether a message belongs to the current cache. A
         * message for another cache is still applied to cacheMap when the map already holds that
         * URI. Each end message (DOWNLOADED, CANCELLED, ERROR) for a counted download lowers
         * foregroundCount by one. When the count reaches zero, unsaved changes are saved and
         * foreground mode ends.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or names another file. For example, a download
            // started while cache "a" was current gives false once "b" is current, so the message
            // only touches cacheMap through the hasItem check.
            boolean isCurrentCache = audioCacheFilename!=null && audioCacheFilename.equals(currentCacheName);
            // DOWNLOADING is tested with a separate if, not as part of the else-if chain below. An
            // intent carries a single action, so at most one branch still runs.
            if( "com.quaderio.slow_rock_songs.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromURI = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI");
                if( fromURI!=null && fromURI.length()>0 && (isCurrentCache || cacheMap.hasItem(fromURI)) ) {
                    String toPath = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheState.DOWNLOADING);
                    // Recording the URI lets the end messages find it through isPendingDownload,
                    // including when this message concerns a cache other than the current one. A
                    // URI that is already recorded stays a single set entry.
                    addPendingDownload(fromURI);
                    Intent broadcastStatus = new Intent();
                    broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.DOWNLOADING");
                    broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FROM_URI", fromURI);
                    broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastStatus);
                }
            }
            // A DOWNLOADED message can do two things. It updates the current map when the URI
            // belongs to it, and for a cache that is not current it also hands the result to
            // AudioCacheUpdater. Both steps run when the URI is in cacheMap but the message names
            // another cache.
            if ( "com.quaderio.slow_rock_songs.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromURI = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI");
                if( fromURI!=null && fromURI.length()>0 ) {
                    if( isCurrentCache || cacheMap.hasItem(fromURI) ) {
                        String toPath = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.TO_PATH");
                        // The cached flag is set before the status, so that anything reacting to
                        // the DOWNLOADED status already sees the item as cached. A status change
                        // that reaches mapStatusListener moves lastChangeTime forward, which is
                        // what lets saveIfChanged below start a save.
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheState.DOWNLOADED);
                        // The PendingIntent that startDownload put into the downloader intent
                        // comes back in this message and is fired here. A cancelled PendingIntent
                        // is ignored, so the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY", false) ) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads.
                        // After the removal, isPendingDownload would return false, and a
                        // non-current download would no longer lower foregroundCount.
                        boolean isForegroundDownload = isCurrentCache || isPendingDownload(fromURI);
                        if( pendingDownloads!=null ) {
                            pendingDownloads.remove(fromURI);
                            if( pendingDownloads.isEmpty() ) {
                                // The empty set is dropped to null, the same state
                                // addPendingDownload and isPendingDownload treat as having no
                                // pending downloads.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Example: two counted downloads give a count of 2. The first DOWNLOADED
                        // leaves 1 and the notification stays. The second gives 0, which starts
                        // saveIfChanged and then stopForeground(true), which also removes the
                        // notification. Clamping keeps surplus end messages from driving the count
                        // below zero.
                        if( isForegroundDownload ) {
                            foregroundCount--;
                            if( foregroundCount<=0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch runs independently of the block above, so an item that is in
                    // cacheMap but was downloaded under another cache name is recorded in both
                    // places.
                    if( !isCurrentCache ) {
                        // Updating the other cache through the AudioCacheUpdater service:
                        String toPath = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.TO_PATH");
                        // The file name, the URI and the target path must all be non-empty,
                        // otherwise no updater is started and the other cache file keeps its old
                        // state.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromURI != null &&
                                !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.quaderio.slow_rock_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra of the downloader message forwards the
                                // AUTOPLAY and AUTOPLAY_INTENT extras. AudioCacheUpdaterReceiver
                                // reads extras with the same names from the updater's SAVED
                                // message.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // These putExtra calls come after putExtras, so they replace any
                            // copied extras with the same names.
                            updaterIntent.putExtra("com.quaderio.slow_rock_songs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.quaderio.slow_rock_songs.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.quaderio.slow_rock_songs.extra.PATH", toPath);
                            // On API 26 and above, ContextCompat.startForegroundService calls
                            // startForegroundService; below that it calls startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
                if ( "com.quaderio.slow_rock_songs.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromURI = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI");
                if( fromURI!=null && fromURI.length()>0 && (isCurrentCache || cacheMap.hasItem(fromURI)) ) {
                    long progressBytes = intent.getLongExtra("com.quaderio.slow_rock_songs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.quaderio.slow_rock_songs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.TO_PATH");
                    // The name shown is the part of the path after the last separator.
                    // "/x/y/song.mp3" gives "song.mp3". A path with only backslashes, such as
                    // "a\\b.mp3", gives "b.mp3". A path with no separator is shown whole, and a
                    // missing path gives empty text.
                    String toFilename = "";
                    if (toPath != null) {
                        toFilename = toPath;
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            toFilename = toPath.substring(separator + 1);
                        }
                    }
                    // Missing byte counts default to 0, and both counts are cast to int for
                    // setProgress. The shared builder keeps the title and flags from
                    // getNotificationBuilder, so only the text and the progress bar change.
                    Notification notification = getNotificationBuilder().
                            setContentText(toFilename).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();
                    // The same id that startForegroundNotification passes to startForeground is
                    // used here, so this update replaces the foreground notification instead of
                    // adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
                if( "com.quaderio.slow_rock_songs.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromURI = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI");
                if( fromURI!=null && fromURI.length()>0 && (isCurrentCache || cacheMap.hasItem(fromURI)) ) {
                    cacheMap.setStatus(fromURI, CacheState.CANCELLED);
                    // Here the URI is removed from pendingDownloads only inside the foreground
                    // check. Since isPendingDownload is true whenever the URI is in the set, every
                    // pending entry still gets removed.
                    boolean isForegroundDownload = isCurrentCache || isPendingDownload(fromURI);
                    if( isForegroundDownload ) {
                        if( pendingDownloads!=null ) {
                            pendingDownloads.remove(fromURI);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if( foregroundCount<=0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
                if( "com.quaderio.slow_rock_songs.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromURI = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI");
                if( fromURI!=null && fromURI.length()>0 && (isCurrentCache || cacheMap.hasItem(fromURI)) ) {
                    cacheMap.setStatus(fromURI, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.ERROR_MESSAGE");
                    if( errorMessage!=null && errorMessage.length()>0 ) {
                        broadcastErrorMessage(fromURI, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean isForegroundDownload = isCurrentCache || isPendingDownload(fromURI);
                    if( isForegroundDownload ) {
                        if( pendingDownloads!=null ) {
                            pendingDownloads.remove(fromURI);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if( foregroundCount<=0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver class for messages from the AudioCacheSaver. A finished operation clears
     * the saving status and starts loading the queued cache file, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only messages whose filename equals savingFilename are handled, so the result of an
         * older save that startSaver has since replaced is ignored. Every handled outcome clears
         * savingFilename, which lets startSaver save that file again, and then starts the queued
         * load, if there is one.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                if( filename!=null && filename.equals(savingFilename) ) {
                    // Only a successful save moves lastSaveTime. A cancelled or failed save
                    // therefore leaves hasUnsavedChanges true, and the next saveIfChanged tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastStatus = new Intent();
                    broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.SAVED");
                    broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastStatus);
                    savingFilename = "";
                    // The queued load runs only after the save has reported back, and
                    // queuedFilename is then emptied. startLoader also empties it when the names
                    // match.
                    if( queuedFilename!=null && queuedFilename.length()>0 ) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else
                if( "com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                if( filename!=null && filename.equals(savingFilename) ) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if( queuedFilename!=null && queuedFilename.length()>0 ) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else
                if( "com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                if( filename!=null && filename.equals(savingFilename) ) {
                    broadcastError();
                    savingFilename = "";
                    if( queuedFilename!=null && queuedFilename.length()>0 ) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver class for messages from the AudioCacheLoader. A finished operation clears
     * the loading status. In merge-and-delete mode the loaded cache map is merged with the
     * current one and its cache file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A normal load is accepted only when its file is still the current cache. A
         * merge-and-delete load, as started by requestLoad, folds the loaded map into the current
         * one under currentCacheName. It then deletes the loaded file and marks its name as not
         * found.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                if( filename!=null && filename.length()>0 ) {
                    // The loader reports the flag it was started with. Only requestLoad sets it to
                    // true.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.MERGE_AND_DELETE", false);
                    if( mergeAndDelete ) {
                        // Merging a file into itself is skipped. The method still returns below,
                        // without broadcasting LOADED.
                        if( !filename.equals(currentCacheName) ) {
                            // The loaded map is looked up in the static cacheMaps under the loaded
                            // file's name. If it is not there, nothing is merged, deleted or
                            // marked.
                            AudioCacheMap oldCacheMap = getCacheMap(filename);
                            if( oldCacheMap!=null ) {
                                if (oldCacheMap != null) {
                                    // The loaded map takes over this service's listeners, so the
                                    // status changes and deletions it reports from now on reach
                                    // this instance.
                                    oldCacheMap.deleteListener = deleteListener;
                                    oldCacheMap.statusListener = mapStatusListener;
                                    // merge is called on the loaded map with the current map as
                                    // its argument. The loaded map then replaces cacheMap and is
                                    // stored under currentCacheName, so its contents continue
                                    // under the current cache's name.
                                    if (oldCacheMap != cacheMap && cacheMap != null) {
                                        oldCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = oldCacheMap;
                                    putCacheMap(currentCacheName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. FileDeleteTask deletes the file, and its result
                                // is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // The result is not used.
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // The name is marked even when deleting the file fails, so
                                // requestLoad will not merge this file a second time.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length()>0 && cacheMaps!=null ) {
                                    // Only the entry under the loaded name is removed. The same
                                    // map object stays in cacheMaps under currentCacheName.
                                    cacheMaps.remove(filename);
                                }
                                // Moving lastChangeTime forward makes the next saveIfChanged write
                                // the merged map to the current cache file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        // The return keeps merge loads away from loadingFilename and
                        // queuedFilename, neither of which requestLoad sets.
                        return;
                    }
                    // A LOADED message for a file that is no longer current changes nothing here.
                    if( filename.equals(currentCacheName) ) {
                        // The current map is merged into the loaded one because loadImmediately is
                        // true, so downloads recorded while the load ran are kept. loadingFilename
                        // is cleared only afterwards. If the loaded map is missing, the
                        // startLoader call inside setCurrentItem therefore sees the same name
                        // still loading and does not start a second load.
                        setCurrentItem(filename, true);
                        if( filename.equals(queuedFilename) ) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else
            if( "com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                if( filename!=null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else
            if( "com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                // In merge-and-delete mode the missing cache file is marked as not found:
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                // In merge mode nothing is broadcast and loadingFilename is left as it is.
                // Otherwise only the file that is loading at the moment produces an ERROR
                // broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.MERGE_AND_DELETE", false);
                if( mergeAndDelete ) {
                    markNotFound(AudioCacheService.this, filename);
                } else
                if( filename!=null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else
            if( "com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.MERGE_AND_DELETE", false);
                // A merge load that fails is silent and its name is not marked, so a later
                // requestLoad can try that file again.
                if( !mergeAndDelete && filename!=null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receiver class for messages from the AudioCacheUpdater. Passes on the downloaded
     * items and ends the pending downloads that the messages refer to.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The KEY extra holds the download URI, as set by FileDownloaderReceiver. DOWNLOADED is
         * broadcast for every SAVED message, but only keys found in pendingDownloads lower
         * foregroundCount.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.PATH");
                    if (intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY", false) ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY_INTENT");
                        if( autoplayIntent!=null ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignored
                            }
                        }
                    }
                    // Updater messages concern caches other than the current one, so only
                    // pendingDownloads decides whether this download is counted.
                    boolean isForegroundDownload = isPendingDownload(key);
                    if( isForegroundDownload ) {
                        if( pendingDownloads!=null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        // For a counted download, the broadcast comes before the count drops, so
                        // listeners hear of the file before a possible save and stopForeground.
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if( foregroundCount<=0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if( "com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.KEY");
                if( key!=null && key.length()>0 ) {
                    boolean isForegroundDownload = isPendingDownload(key);
                    if( isForegroundDownload ) {
                        if( pendingDownloads!=null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if( foregroundCount<=0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if( "com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.KEY");
                if( key!=null && key.length()>0 ) {
                    boolean isForegroundDownload = isPendingDownload(key);
                    if( isForegroundDownload ) {
                        if( pendingDownloads!=null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if( foregroundCount<=0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Obtained in onCreate. It shows the progress updates under the same notification id as the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every outgoing AudioCache.broadcast.* message is sent through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * An optional second receiver of map status changes. mapStatusListener calls it after
     * broadcasting, but only when it is non-null.
     */
    private StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An empty name means no cache is selected yet. selectItem then adopts the new name, merging
     * into it, without saving anything first.
     */
    private String currentCacheName = "";
    /**
     * Holds the URIs whose end messages lower foregroundCount. It is null rather than empty when
     * nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by each startForegroundNotification call and lowered by each end message for a
     * counted download. It is clamped at zero.
     */
    private int foregroundCount;
    /**
     * Milliseconds from System.currentTimeMillis. Both values start at 0, so a new instance has no
     * unsaved changes until a change is recorded.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The file a normal load is running for, empty when none. It is null until onCreate registers
     * the loader receiver, and startLoader refuses to start a second load for the same name.
     */
    private String loadingFilename;
    /**
     * The file the saver is writing, empty when none. A new save for a different file replaces it,
     * and only results for the name stored here are handled.
     */
    private String savingFilename;
    /**
     * A load to start once the running save ends. It is emptied when that load starts.
     */
    private String queuedFilename = "";
    /**
     * Static, so the maps survive a destroyed service instance. It is null until putCacheMap first
     * creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int defaultCacheSize() {
        // This value is the first constructor argument of every AudioCacheMap created in this
        // class.
        return 1024;
    }

    /**
     * Starts foreground mode, and increases the foregroundCount by one.
     *
     * The foregroundCount will be used to decide when the service can leave foreground mode.
     */
    private void startForegroundNotification(Notification notification) {
        // The count goes up even when the service is already in the foreground. startForeground
        // with the same id only replaces the notification, so each call must be matched by exactly
        // one decrement in an end message.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores the cache map for the given filename in the cacheMaps Map.
     * A null cache map removes the entry of the filename.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename is ignored, so no map is ever stored under an empty key.
        if (filename != null && filename.length() > 0) {
            // The map is created lazily as a ConcurrentHashMap. That map rejects null values,
            // which is why a null cacheMap becomes a removal.
            if( cacheMaps==null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if( cacheMaps!=null ) {
                if( cacheMap!=null ) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets the cache map of the given filename from the cacheMaps Map.
     *
     * @return the cache map, or null when there is none
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, and also before any map has been stored.
        if (filename != null && filename.length() > 0) {
            if( cacheMaps!=null ) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Sets the "notfound_" + filename key in the preferences of this service, so that
     * requestLoad does not load that cache file again.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // apply() writes to disk in the background, but later reads of these preferences see
            // the value at once.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is "notfound_" followed by the file name, the same key requestLoad
                    // reads. This class only ever sets it to true and never removes it.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the AudioCacheSaver, in case it isn't saving the same file already.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A save of the file that is already being saved is skipped. A save of a different file
        // replaces savingFilename, so AudioCacheSaverReceiver then ignores the result of the
        // earlier save.
        if( filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFilename) ) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename and no map, so the map is first stored in the
            // static cacheMaps under that name.
            putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", filename);
            savingFilename = filename;
            // The saver is started as a foreground service on API 26 and above, while the loader
            // and the downloader are started with startService.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Sets "cacheMap" to the cache map for the given filename, and stores the filename
     * in currentCacheName.
     *
     * If the cache map is not found, a new instance is used and loading of the cache
     * file is started. Otherwise, when loadImmediately is true, the current cache map
     * is merged into the found one.
     */
    private void setCurrentItem(String filename, boolean loadImmediately) {
        // Example: selecting "b" when no map is stored for it creates an empty map, stores it
        // under "b" and starts loading "b". When a map for "b" is already stored, that map is
        // reused and no load starts.
        AudioCacheMap oldCacheMap = getCacheMap(filename);
        if( oldCacheMap==null ) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename, cacheMap);
            // startLoader does nothing when this name is already loading, which is what happens
            // when setCurrentItem is reached from a LOADED message.
            startLoader(filename);
        } else {
            // The listeners are attached again because a stored map may still hold those of an
            // earlier instance, or none at all, since onDestroy clears them.
            oldCacheMap.deleteListener = deleteListener;
            oldCacheMap.statusListener = mapStatusListener;
            // selectItem passes false after saving the old map under its own name, so the switch
            // does not merge. A LOADED message passes true, which keeps items recorded while the
            // load ran.
            if( loadImmediately && cacheMap!=null && oldCacheMap!=cacheMap ) {
                oldCacheMap.merge(cacheMap);
            }
            cacheMap = oldCacheMap;
        }
        currentCacheName = filename;
    }

    /**
     * Saves the current cache map if it has been changed since the last save.
     */
    private void saveIfChanged() {
        // Does nothing when no change has come after the last successful save, and also when that
        // file is already being saved.
        if( hasUnsavedChanges() ) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Broadcasts the ALREADY_IN_CACHE message.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FROM_URI", from);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Returns true if the cache was changed after the last save.
     *
     * @return true when changed
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms and a save at 4000 ms gives true. A later SAVED message
        // sets lastSaveTime to about 6000 ms, which gives false until the next change.
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Returns notification builder. Creates notification builder when necessary.
     *
     * @return notificationBuilder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once with channel id "audio_cache", which onCreate registers on API 26 and
            // above. Text and progress set on this shared builder persist between builds, so
            // startDownload resets the text to "" but leaves any earlier progress in place.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cache map under the given cache filename.
     */
    private void saveCache(String cacheFilename) {
        // Saves whatever map is current under the given name. startSaver ignores an empty name,
        // which happens for SAVE_CACHE when no cache is selected.
        startSaver(cacheFilename, cacheMap);
    }

    /**
     * Broadcasts the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String cacheFilePath, boolean success) {
            // A successful deletion is broadcast as DELETED. A failure becomes an ERROR broadcast
            // whose localized message contains the file path.
            if( success ) {
                broadcastDeleted(key, cacheFilePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cacheFilePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * created. mapStatusListener is declared further down, so this first map gets its status
     * listener only in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Adds the given key to the pending downloads set.
     *
     * The pendingDownloads set may be null when there are no pending downloads.
     */
    private void addPendingDownload(String key) {
        // Created lazily as an ArraySet. Adding a URI that is already present leaves a single
        // entry, so the DOWNLOADING message after startDownload does not duplicate it.
        if( pendingDownloads==null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts loading of the cache with the given cacheFilename.
     *
     * When cacheFilename is null, empty or already loading, the loading will not be started.
     */
    void startLoader(String cacheFilename) {
        // loadingFilename is set before the service starts, so a second request for the same file
        // made before the result arrives is refused.
        if( cacheFilename!=null && cacheFilename.length()>0 && !cacheFilename.equals(loadingFilename) ) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", cacheFilename);
            loadingFilename = cacheFilename;
            startService(loadIntent);
            // A load that was queued for this name is now running, so the queue entry is dropped.
            if( cacheFilename.equals(queuedFilename) ) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Marks the cache as changed and broadcasts the status received from the
     * current cacheMap.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheState state) {
            // Every status change reported by the current map counts as a change for saving. The
            // broadcast carries the enum constant name, for example "DOWNLOADED", under the STATUS
            // extra.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastStatus = new Intent();
            broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.STATUS_CHANGE");
            broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.STATUS", state.name());
            broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(broadcastStatus);
            if( statusListener!=null ) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Sets the progress of the item in the current cache map.
     *
     * @param key File name of the audio file in the cache to be updated
     * @param progress Progress value
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if( cacheMap!=null ) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sets the progress and state of the item in the current cache map.
     *
     * @param key File name of the audio file in the cache to be updated
     * @param progress Progress value
     * @param state Item cache state
     */
    @Override
    public void setItemState(String key, int progress, CacheState state) {
        if( cacheMap!=null ) {
            // Progress and state are set in one call on the map, not as separate setProgress and
            // setStatus calls.
            cacheMap.setProgressAndStatus(key, progress, state);
        }
    }

    /**
     * Sets the state of the item in the current cache map.
     *
     * @param key File name of the audio file in the cache to be updated
     * @param state Item cache state
     */
    @Override
    public void setItemStatus(String key, CacheState state) {
        if( cacheMap!=null ) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Broadcasts the DOWNLOADED status update to the local broadcast manager.
     */
    void broadcastDownloaded(String from, String to) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.DOWNLOADED");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FROM_URI", from);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Broadcasts the DELETED status update to the local broadcast manager.
     */
    void broadcastDeleted(String from, String to) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.DELETED");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FROM_URI", from);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Broadcasts the LOADED status update to the local broadcast manager.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.LOADED");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Broadcasts the CANCELLED status update to the local broadcast manager.
     */
    void broadcastCancelled(String filename) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.CANCELLED");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Broadcasts the ERROR status update to the local broadcast manager.
     */
    void broadcastError() {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.ERROR");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Broadcasts the ERROR status update with an error message to the local broadcast manager.
     *
     * @param file Cache item key
     * @param errorMessage Error message
     */
    void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastStatus = new Intent();
        broadcastStatus.setAction("com.quaderio.slow_rock_songs.AudioCache.broadcast.ERROR");
        broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.ERROR_MESSAGE", errorMessage);
        broadcastStatus.putExtra("com.quaderio.slow_rock_songs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastStatus);
    }

    /**
     * Sets the flag of the item in the current cache map.
     *
     * @param key audio file name in cache
     * @param loadInBackground the flag value
     */
    @Override
    public void setItemFlag(String key, boolean loadInBackground) {
        if( cacheMap!=null ) {
            // The value is stored through setCached, the same flag that isCached reads and that
            // startDownload and deleteItem check.
            cacheMap.setCached(key, loadInBackground);
        }
    }

    @Override
    public boolean startDownload(String from, boolean overwrite, boolean play, PendingIntent playIntent) {
        // Returns true when the URI is already pending, when a cached file exists and overwrite is
        // false, or when a download has been started. Returns false when there is no map, the URI
        // is null or empty, or there is no connection. A pending URI is not queued a second time.
        if( isPendingDownload(from) ) {
            return true;
        }
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                // An item that is flagged as cached but whose file is missing is downloaded again
                // instead of being reported as ALREADY_IN_CACHE.
                if (!overwrite && cacheMap.isCached(from)) {
                    String to = cacheMap.getPath(from);
                    File cached = new File(to);
                    if( cached.exists() ) {
                        cacheMap.setStatus(from, CacheState.READY);
                        broadcastAlreadyInCache(from, to);
                        return true;
                    }
                }
                if (ConnectivityChecker.isConnected()) {
                    cacheMap.setStatus(from, CacheState.QUEUED);
                    // Making sure that the cache directory exists:
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A new target path is created and stored in the map, then read back through
                    // getPath, so the intent carries whatever path the map holds.
                    String to = cacheMap.createPath(from);
                    cacheMap.setPath(from, to);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.FROM_URI", from);
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.TO_PATH", cacheMap.getPath(from));
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY", play);
                    // The current cache name travels with the download, so FileDownloaderReceiver
                    // can tell later whether its messages belong to a cache that has since been
                    // replaced.
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if( playIntent!=null ) {
                        downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // OVERWRITE is always false in the download intent, whatever the overwrite
                    // argument was. That argument only decides whether the ALREADY_IN_CACHE
                    // shortcut above is skipped.
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.quaderio.slow_rock_songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Foreground mode starts before the downloader is asked to run, and
                    // foregroundCount goes up by one. That increment is balanced by the single end
                    // message that FileDownloaderReceiver or AudioCacheUpdaterReceiver handles for
                    // this URI.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    addPendingDownload(from);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getCacheDirectory() {
        if( cacheMap!=null ) {
            // Returns an empty string once onDestroy has dropped the map.
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Requests loading of the given cache file, merging its data with the current cache
     * map and deleting the cache file afterwards, unless the cache file is marked as not
     * found in the preferences.
     *
     * When cacheName is the same as currentCacheName, nothing is loaded.
     */
    public void requestLoad(String cacheName) {
        // A merge load does not set loadingFilename, so it can run alongside a normal load, and
        // the loader receiver tells the two apart by the MERGE_AND_DELETE extra.
        if( cacheName.length()>0 ) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // true when the file was marked as not found; it is then skipped.
                    notFound = prefs.getBoolean("notfound_" + cacheName, false);
                }
            }
            if( !notFound ) {
                // The current cache is never merged into itself. Names already marked as not found
                // are skipped above.
                if( !cacheName.equals(currentCacheName) ) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", cacheName);
                    intent.putExtra("com.quaderio.slow_rock_songs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void selectItem(String cacheName) {
        // Example: with "a" current, selecting "b" stores the map under "a", saves it to "a", and
        // then makes the map for "b" current without merging. With nothing current yet, "b" is
        // adopted with a merge, so items recorded before the selection are kept. Selecting the
        // current name changes nothing.
        if (cacheName.length() > 0 ) {
            if( cacheMap!=null ) {
                if( cacheName.equals(currentCacheName) ) {
                    return;
                }
                if( currentCacheName==null || currentCacheName.length()<=0 ) {
                    setCurrentItem(cacheName, true);
                    return;
                }
                putCacheMap(currentCacheName, cacheMap);
                saveCache(currentCacheName);
            }
            // When cacheMap is null, the old map is neither stored nor saved, and the switch goes
            // straight to the new name.
            setCurrentItem(cacheName, false);
        }
    }

    /**
     * Returns true when the given key is in the pendingDownloads set.
     *
     * Note that the pendingDownloads may be null when there are no pending downloads.
     * This method returns false in those cases.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

    @Override
    public boolean downloadItem(String from) {
        // The same as startDownload with no overwrite and no autoplay.
        return startDownload(from, false, false, null);
    }

    @Override
    public void cancelDownload(String from) {
        if( cacheMap!=null ) {
            if (from != null && from.length() > 0) {
                CacheState state = cacheMap.getStatus(from);
                // Only QUEUED and DOWNLOADING items can be cancelled. The map is not changed here,
                // because the CANCELLED message handled in FileDownloaderReceiver sets the status
                // later.
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent downloadIntent = new Intent("com.quaderio.slow_rock_songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.FROM_URI", from);
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.TIMESTAMP", System.currentTimeMillis());
                    downloadIntent.putExtra("com.quaderio.slow_rock_songs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    startService(downloadIntent);
                }
            }
        }
    }

    @Override
    public boolean deleteItem(String from) {
        if (cacheMap != null) {
            // Returns false when there is no map, the key is empty, there is no connection, or the
            // item is not flagged as cached. Returns true once a cached item is found, even when
            // its path is empty and nothing is done.
            if (from != null && from.length() > 0 && ConnectivityChecker.isConnected() ) {
                if (cacheMap.isCached(from)) {
                    final String to = cacheMap.getPath(from);
                    if( to!=null && to.length()>0 ) {
                        File cacheFile = new File(to);
                        if(cacheFile.exists()) {
                            // The file is deleted by FileDeleteTask, and the map is updated in the
                            // callback only when deletion succeeds. A failure leaves the item
                            // flagged as cached and broadcasts an ERROR with the path.
                            new FileDeleteTask(new DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if( success ) {
                                        // The callback reads the cacheMap field when it runs, not
                                        // when the task was started, so after a cache switch it
                                        // updates the map that is current at that moment.
                                        cacheMap.setCached(from, false);
                                        cacheMap.setStatus(from, CacheState.READY);
                                        broadcastDeleted(from, to);
                                    } else {
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                                    }
                                }
                            }).execute(to);
                        } else {
                            // A file that is already missing is handled at once: the item is
                            // unflagged and set to READY, and no DELETED message is broadcast.
                            cacheMap.setCached(from, false);
                            cacheMap.setStatus(from, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String filename) {
        if( cacheMap!=null ) {
            return cacheMap.getItem(filename);
        }
        // Once onDestroy has dropped the map, an empty CacheItem is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String file) {
        if( cacheMap!=null ) {
            return cacheMap.hasItem(file);
        }
        return false;
    }

    public boolean isItemCached(String file) {
        if( cacheMap!=null ) {
            return cacheMap.isCached(file);
        }
        return false;
    }

    @Override
    public String getItemPath(String file) {
        if( cacheMap!=null ) {
            return cacheMap.getPath(file);
        }
        return "";
    }

    @Override
    public String getItemFileName(String file) {
        if( cacheMap!=null ) {
            return cacheMap.getFileName(file);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, the notification channel must exist before the "audio_cache"
            // builder's notifications can be shown. Low importance, secret lock-screen visibility,
            // and no badge, lights or vibration keep the download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the AudioCacheMap.EMPTY instance, is replaced by a new one before the
        // status listener is attached.
        if( cacheMap==null || cacheMap==AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The listener is attached here because the field initializer for cacheMap ran before
        // mapStatusListener was set.
        cacheMap.statusListener = mapStatusListener;
        // Preparing a broadcast receiver for the download status:
        if( downloaderReceiver==null ) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.slow_rock_songs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quaderio.slow_rock_songs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quaderio.slow_rock_songs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quaderio.slow_rock_songs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quaderio.slow_rock_songs.FileDownloader.broadcast.ERROR");
            // An IntentFilter accepts an intent only if every category of the intent is in the
            // filter. Listing CATEGORY_DEFAULT therefore matches messages sent with that category
            // as well as messages sent with none.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver!=null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if( saverReceiver==null ) {
            IntentFilter saverIntentFilter = new IntentFilter("com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver!=null ) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The saving and loading names start empty together with their receivers, so the
                // first startSaver or startLoader call is not blocked.
                savingFilename = "";
            }
        }
        if( loaderReceiver==null ) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver!=null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if( updaterReceiver==null ) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver!=null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one of the public methods. The return values of startDownload and
        // deleteItem are not used here.
        String action = intent.getAction();
        if( action.equals("com.quaderio.slow_rock_songs.AudioCache.action.START") ) {
        } else
        if( action.equals("com.quaderio.slow_rock_songs.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
            // An empty name falls back to the current cache. When both names are empty, saveCache
            // reaches startSaver, which ignores an empty name.
            if( (filename==null || filename.length()==0) && currentCacheName!=null && currentCacheName.length()>0 ) {
                // When the filename is empty, the current cache filename is used:
                filename = currentCacheName;
            }
            // With ONLY_IF_CHANGED set, a save starts only when a change has come after the last
            // successful save. Without it, the save always starts unless that file is already
            // being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.ONLY_IF_CHANGED", false);
            if( !onlyIfChanged || hasUnsavedChanges() ) {
                saveCache(filename);
            }
        } else
        if( action.equals("com.quaderio.slow_rock_songs.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
            if( (filename==null || filename.length()==0) && currentCacheName!=null && currentCacheName.length()>0 ) {
                // When the filename is empty, the current cache filename is used:
                filename = currentCacheName;
            }
            startLoader(filename);
        } else
        if( action.equals("com.quaderio.slow_rock_songs.AudioCache.action.SET_ITEM") ) {
        } else
        if( action.equals("com.quaderio.slow_rock_songs.AudioCache.action.DOWNLOAD") ) {
            startDownload(intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.quaderio.slow_rock_songs.extra.AUTOPLAY_INTENT"));
        } else
        if( action.equals("com.quaderio.slow_rock_songs.AudioCache.action.DELETE") ) {
            deleteItem(intent.getStringExtra("com.quaderio.slow_rock_songs.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it does not recreate it until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper message can change the state while the
        // service is being torn down.
        if( downloaderReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is reset before saveIfChanged below, so a save already running for
            // the current file does not block this final save.
            savingFilename = "";
        }
        if( loaderReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if( updaterReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save is started after the saver receiver is gone, so this instance never
        // receives its result.
        saveIfChanged();
        if( cacheMap!=null ) {
            // The map stays in the static cacheMaps after this instance is gone. Clearing its
            // listeners stops it from calling back into a destroyed service, and setCurrentItem
            // attaches new ones in the next instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

}
