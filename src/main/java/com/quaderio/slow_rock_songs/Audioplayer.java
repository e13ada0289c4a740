package com.quaderio.slow_rock_songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen that all versions share: it lists the tracks of the version's current
 * playlist, plays a tapped track and shows its info in dialog 2 (dialog 3 shows while the info
 * is read). Each version gives its own playlist service and its four helpers.
 */
public abstract class Audioplayer extends Activity implements AdapterView.OnItemClickListener {

    /** The extras of the playlist services; the same in every version. */
    static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.PlaylistManager.extra.";
    /** The playlist file of the player. */
    static final String PLAYLIST_FILENAME = "playlist";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };
    private ListView trackList;
    private List<AudioItem> tracks = new ArrayList<>();
    private SourceResult source;
    MediaPlayer mediaPlayer;
    private String playingLocation;
    private String infoText = "";
    private AlertDialog infoDialog;

    /** The prefix of the actions and broadcasts of the version's playlist service. */
    abstract String getPlaylistPrefix();

    abstract Class<?> getPlaylistService();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract SourceResolver.SourceListener createSourceListener(AudioItem item);

    abstract InfoListener createInfoListener(AudioItem item);

    /** The helper run when the track has no info to read. */
    abstract Runnable createInfoFallback(AudioItem item);

    /** The helper run when reading the track info fails. */
    abstract Runnable createInfoError();

    /** The version's info fields that dialog 2 shows. */
    abstract String[] getInfoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = (ListView) findViewById(R.id.track_list);
        trackList.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter(getPlaylistPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILENAME));
    }

    /**
     * Lists the loaded or expanded playlist. When there is no playlist file yet, the playlist is
     * built from the app's track list and saved.
     */
    private void onPlaylistBroadcast(Intent intent) {
        if ((getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                setPlaylist(new Playlist());
                Intent expandIntent = new Intent(getPlaylistPrefix() + "action.EXPAND", null, this, getPlaylistService());
                expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
                expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
                expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
                expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            }
            return;
        }
        Playlist playlist = getPlaylist();
        tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        List<String> titles = new ArrayList<>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        SourceResolver.resolve(this, item, createSourceListener(item));
    }

    /**
     * Keeps the source of the item, and reads its track info off the main thread while dialog 3
     * shows. A stream has no tag to read.
     */
    void setAudioPath(final AudioItem item, final SourceResult result) {
        source = result;
        showDialog(3);
        if (!result.isLocalFile()) {
            runOnUiThread(createInfoFallback(item));
            return;
        }
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(new File(result.location));
                runOnUiThread(() -> createInfoListener(item).onTrackInfo(trackInfo));
            } catch (Exception e) {
                runOnUiThread(createInfoError());
            }
        }).start();
    }

    /**
     * Clears the text of the info dialog.
     */
    void resetTrackInfoData() {
        showInfoText("");
    }

    /**
     * Shows the non-empty info fields of the version in the info dialog, one a line.
     */
    void setInfoViewFields() {
        StringBuilder text = new StringBuilder();
        for (String field : getInfoFields()) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        showInfoText(text.toString());
    }

    private void showInfoText(String text) {
        infoText = text;
        // A managed dialog is created once and then reused, so its text is set here.
        if (infoDialog != null) {
            infoDialog.setMessage(text);
        }
    }

    /**
     * Plays the kept source, from the start when it is the one already playing.
     */
    void playOrStartOver() {
        if (source == null) {
            return;
        }
        if (mediaPlayer != null && source.location.equals(playingLocation)) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            return;
        }
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(source.location);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
            playingLocation = source.location;
        } catch (IOException e) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playingLocation = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).create();
            return infoDialog;
        }
        if (id == 3) {
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            return loadingDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        releasePlayer();
        super.onDestroy();
    }
}
