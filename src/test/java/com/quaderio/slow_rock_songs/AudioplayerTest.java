/*
 * Runs the same player-screen tests against each Audioplayer_ subclass named in the parameter
 * table. Each class is loaded by name and driven through Robolectric and the shared Host. Setup
 * writes a five-track playlist, and the tests rely on its positions: 0 is a tagged file, 1 a
 * stream, 2 a missing file, 3 an unreadable file and 4 an untagged file. Each test saves that
 * playlist where the screen loads from, starts the activity and waits through Host.until for the
 * list to fill before tapping. The row parameters say which field holds the resolver message,
 * which tag value the tagged file's info shows, and which AudioItem field a stream's info shows.
 */
package com.quaderio.slow_rock_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the 9 player screens, each started as the host starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Each version: its id, the field that keeps the resolver's message, a tag value that its
     * info dialog shows, and the item field that it shows besides the title.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> versions() {
        // Each row feeds the constructor in order; the first column is the class-name suffix and
        // is also the test name the runner shows.
        return Arrays.asList(new Object[][] {
                {"1582358616_eacaa06c55", "lastSourceMessage", "Ballad", "location"},
                {"1582359306_f179b6cc02", "sourceErrorMessage", "comment", "artist"},
                {"1582359908_518ed9ccc7", "sourceErrorMessage", "1987", "description"},
                {"1582360474_0fd825d2e8", "errorMessage", "1987", "location"},
                {"1582361339_2d21e26097", "errorMessage", "Ballad", "location"},
                {"1582361979_23f0695ae7", "statusMessage", "comment", "location"},
                {"1582362418_bb72019968", "sourceErrorMessage", "comment", "location"},
                {"1582362882_3f2ba0292e", "lastErrorMessage", "1987", "description"},
                {"1582363351_d2f7928b8d", "errorMessage", "Ballad", "location"},
        });
    }

    /**
     * Loaded by name in the constructor, so a wrong suffix fails when the test is constructed
     * rather than inside a test body.
     */
    private final Class<? extends Audioplayer> activityClass;
    /**
     * Read by reflection in the missing-file test; it must name a field declared on the subclass
     * itself, because getDeclaredField does not search superclasses.
     */
    private final String messageField;
    /**
     * Must appear in the info shown for tagged.mp3 and be absent from the info shown for
     * untagged.mp3.
     */
    private final String tagValue;
    /**
     * Name of a public AudioItem String field, read with getField from the stream track.
     */
    private final String itemField;
    /**
     * Made fresh for each test; its shutdown in tearDown runs leftover service starts and destroys
     * the services.
     */
    private Host host;
    private Playlist playlist;
    /**
     * Set when a test starts the screen; the tap helper reads its mediaPlayer while waiting.
     */
    private Audioplayer activity;
    /**
     * Kept so tearDown can destroy whatever activity the test started.
     */
    private ActivityController<? extends Audioplayer> controller;

    @SuppressWarnings("unchecked")
    public AudioplayerTest(String id, String messageField, String tagValue, String itemField) throws Exception {
        activityClass = (Class<? extends Audioplayer>) Class.forName("com.quaderio.slow_rock_songs.Audioplayer_" + id);
        this.messageField = messageField;
        this.tagValue = tagValue;
        this.itemField = itemField;
    }

    /**
     * Artist and description are derived from the title, so whichever item field a class shows has
     * a known value; for example, the title Stream gives the artist "Stream band" and the
     * description "Stream description". The type field is left unset.
     */
    private void addTrack(String title, String location) {
        AudioItem track = new AudioItem();
        track.title = title;
        track.artist = title + " band";
        track.description = title + " description";
        track.location = location;
        playlist.tracks.add(track);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The shadow player needs media info for each data source it is given; this provider
        // answers for any source with a 3000 ms duration and no preparation delay, so the stream
        // and the local files can be prepared without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        playlist = new Playlist();
        // The order of these addTrack calls fixes the list positions that the tap and item-click
        // tests use.
        addTrack("Tagged", host.copyResource("tagged.mp3", "tagged.mp3"));
        addTrack("Stream", "https://example.org/audio/stream.mp3");
        // Only a path: the file is never created, which makes position 2 the missing-file case.
        addTrack("Missing", new File(host.app.getFilesDir(), "missing.mp3").getAbsolutePath());
        File unreadable = new File(host.app.getFilesDir(), "unreadable.mp3");
        // Plain text under an .mp3 name, for the case where the track info cannot be read.
        Files.write(unreadable.toPath(), "not audio".getBytes());
        addTrack("Unreadable", unreadable.getAbsolutePath());
        addTrack("Untagged", host.copyResource("untagged.mp3", "untagged.mp3"));
    }

    @After
    public void tearDown() {
        // Null when a test failed before it started an activity.
        if (controller != null) {
            controller.destroy();
        }
        // Runs after the activity is destroyed, so service work the activity triggered is settled
        // and the receiver is unregistered before the next test.
        host.shutdown();
    }

    private Audioplayer start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist when it returns.
        controller = Robolectric.buildActivity(activityClass).setup();
        return controller.get();
    }

    private ListView startWithSavedPlaylist() throws Exception {
        // The playlist is written to the file named playlist before the activity starts, so the
        // activity finds a saved playlist instead of making placeholders.
        new Playlist.PlaylistLoader(playlist).save(host.app, "playlist");
        activity = start();
        ListView list = activity.findViewById(R.id.track_list);
        // Loading is asynchronous, so Host steps the services and the main looper until all five
        // titles are in the adapter.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, "the track list");
        return list;
    }

    private String tap(int position) throws Exception {
        ListView list = startWithSavedPlaylist();
        // Clicks with no row view and with the id equal to the position.
        list.performItemClick(null, position, position);
        AudioItem item = playlist.tracks.get(position);
        // Waits for both the info dialog naming the tapped title and a playing MediaPlayer, so the
        // returned text reflects a fully handled tap.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(item.title)
                && activity.mediaPlayer != null && activity.mediaPlayer.isPlaying(), "dialog 2 and playback");
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstRunListsThePlaceholderTracksAndSavesThem() throws Exception {
        activity = start();
        ListView list = activity.findViewById(R.id.track_list);
        // With no saved file the activity makes its placeholder list and writes it, so the wait
        // covers both the adapter and the saved file.
        host.until(() -> list.getAdapter() != null && host.app.getFileStreamPath("playlist").exists(), "the placeholder tracks");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Placeholder Track 1", list.getAdapter().getItem(0));
        assertEquals("Placeholder Track 2", list.getAdapter().getItem(1));
    }

    @Test
    public void listsTheSavedPlaylist() throws Exception {
        ListView list = startWithSavedPlaylist();
        assertEquals("Tagged", list.getAdapter().getItem(0));
        assertEquals("Untagged", list.getAdapter().getItem(4));
    }

    @Test
    public void tapOnATaggedTrackShowsItsInfoAndPlaysIt() throws Exception {
        String info = tap(0);
        assertTrue(info, info.contains(tagValue));
    }

    @Test
    public void tapOnAStreamShowsTheItemAndPlaysIt() throws Exception {
        String info = tap(1);
        // Reads the row's item field from the stream track; for example, the item field artist
        // gives "Stream band".
        String value = (String) AudioItem.class.getField(itemField).get(playlist.tracks.get(1));
        assertTrue(info, info.contains(value));
    }

    @Test
    public void tapOnAnUntaggedTrackShowsNoTagValues() throws Exception {
        String info = tap(4);
        // Position 4 is untagged.mp3, so the tag value must come only from the tagged file's info.
        assertFalse(info, info.contains(tagValue));
    }

    @Test
    public void tapOnAMissingFileKeepsTheMessageAndPlaysNothing() throws Exception {
        startWithSavedPlaylist().performItemClick(null, 2, 2);
        // A single step rather than a wait: the message is expected to be set right after the
        // click, before any further work.
        host.step();
        String message = (String) activityClass.getDeclaredField(messageField).get(activity);
        // The expected text is the full path of the missing file followed by " was not found".
        assertEquals(playlist.tracks.get(2).location + " was not found", message);
        assertNull(activity.mediaPlayer);
        // A missing file must stop the flow before any info dialog or player is made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapOnAnUnreadableFileSaysSo() throws Exception {
        startWithSavedPlaylist().performItemClick(null, 3, 3);
        // The toast follows asynchronous work, so it is awaited rather than checked at once.
        host.until(() -> ShadowToast.getTextOfLatestToast() != null, "the toast");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mediaPlayer);
    }
}
