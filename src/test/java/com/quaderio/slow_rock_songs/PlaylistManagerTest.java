/*
 * Runs one suite against each of ten Audioplayer_<suffix>_PlaylistManager service classes. Each
 * class's current playlist, status and load-intent builder are reached by reflection, matched by
 * signature rather than by name. Each test starts the service through Host.start with explicit
 * intents whose action and broadcast names carry the class's own prefix, while extra keys use the
 * shared EXTRA prefix. Host.await then takes the broadcast the service sends back. setUp clears
 * the static current playlist, and the tests check load, save, expand and cancel along with the
 * PlaylistStatus each leaves behind.
 */
package com.quaderio.slow_rock_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the 10 playlist services, each started by intents as the host starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are the same for every class, unlike the action and broadcast names, which are
     * built from prefix.
     */
    static final String EXTRA = "com.quaderio.slow_rock_songs.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> versions() {
        // One single-element row per class suffix; the suffix also serves as the test name.
        List<Object[]> versions = new ArrayList<>();
        for (String id : new String[] {"1582357901_5c6db1075b", "1582358616_eacaa06c55", "1582359306_f179b6cc02",
                "1582359908_518ed9ccc7", "1582360474_0fd825d2e8", "1582361339_2d21e26097", "1582361979_23f0695ae7",
                "1582362418_bb72019968", "1582362882_3f2ba0292e", "1582363351_d2f7928b8d"}) {
            versions.add(new Object[] {id});
        }
        return versions;
    }

    /**
     * The service class under test and the component of every intent built here.
     */
    private final Class<?> manager;
    private final String prefix;
    private Host host;

    public PlaylistManagerTest(String id) throws Exception {
        manager = Class.forName("com.quaderio.slow_rock_songs.Audioplayer_" + id + "_PlaylistManager");
        // Action and broadcast names use a dot before PlaylistManager where the class name uses an
        // underscore; for example, the LOAD action becomes prefix plus "action.LOAD".
        prefix = "com.quaderio.slow_rock_songs.Audioplayer_" + id + ".PlaylistManager.";
    }

    /** The version's static method with the given parameter types and return type. */
    private Object call(Class<?> returnType, Class<?>[] parameterTypes, Object... arguments) throws Exception {
        // Picks the first static method whose return and parameter types match exactly.
        // getDeclaredMethods has no fixed order, so each signature used here must pick out a
        // single method once names starting with "is" or "access$" are left out.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
                    && java.util.Arrays.equals(method.getParameterTypes(), parameterTypes)
                    && !method.getName().startsWith("is") && !method.getName().startsWith("access$")) {
                // Needed because the matched method need not be public.
                method.setAccessible(true);
                // The receiver is null because the method is static; an exception thrown inside
                // arrives wrapped in InvocationTargetException.
                return method.invoke(null, arguments);
            }
        }
        // Reached when no method of the class has the requested signature.
        throw new AssertionError("no such method in " + manager);
    }

    private Playlist current() throws Exception {
        // The static no-argument method returning Playlist, read as the service's current
        // playlist.
        return (Playlist) call(Playlist.class, new Class<?>[0]);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The static void method taking one Playlist, used to put a playlist in place or to clear
        // it with null.
        call(void.class, new Class<?>[] {Playlist.class}, playlist);
    }

    private PlaylistStatus status() throws Exception {
        // Passes the application as the ContextWrapper argument that the status lookup takes.
        return (PlaylistStatus) call(PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, host.app);
    }

    private Intent intent(String action, String filename) {
        // Builds an explicit intent to the service class; Host.start reads the component's class
        // name, so the component is required.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent loadIntent(String filename) throws Exception {
        // Uses the class's own load-intent builder instead of intent("LOAD"), so its action and
        // extras are whatever that builder sets.
        return (Intent) call(Intent.class, new Class<?>[] {Context.class, String.class}, host.app, filename);
    }

    private Intent expandIntent(String filename) {
        // Points the expansion at the app's track arrays and asks for a save afterwards, which is
        // why the expand test also waits for PLAYLIST_SAVED.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String broadcast(String name) {
        return prefix + "broadcast." + name;
    }

    /** A playlist with every field set and two tracks. */
    static Playlist fullPlaylist() throws Exception {
        // String fields get their name plus " value", so id becomes "id value". Int fields get 1,
        // 2 and so on in getFields order. As a result, no String or int field keeps its default of
        // null or 0.
        Playlist playlist = new Playlist();
        int number = 1;
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(playlist, field.getName() + " value");
            } else if (field.getType() == int.class) {
                field.set(playlist, number++);
            }
        }
        // Two tracks, each with title, artist, description, location and type set.
        for (int i = 1; i <= 2; i++) {
            AudioItem track = new AudioItem();
            track.title = "Title " + i;
            track.artist = "Artist " + i;
            track.description = "Description " + i;
            track.location = "/music/" + i + ".mp3";
            track.type = "audio/mpeg";
            playlist.tracks.add(track);
        }
        return playlist;
    }

    static void assertSamePlaylist(Playlist expected, Playlist actual) throws Exception {
        for (Field field : Playlist.class.getFields()) {
            // Only String and int fields are compared here; the tracks are compared below field by
            // field rather than through AudioItem equality.
            if (field.getType() == String.class || field.getType() == int.class) {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            // Every public AudioItem field is compared, whatever its type.
            for (Field field : AudioItem.class.getFields()) {
                assertEquals(field.getName(), field.get(expected.tracks.get(i)), field.get(actual.tracks.get(i)));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Host collects only broadcasts whose actions are listed here, so any other broadcast the
        // service sends is ignored.
        host = new Host(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("PLAYLIST_EXPANDED"),
                broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        // Clears the static current playlist so that state left by an earlier test does not leak
        // in.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void loadGivesThePlaylistOfTheFile() throws Exception {
        // The expected values below are the contents of the playlist.xml test resource.
        host.copyResource("playlist.xml", "playlist");
        host.start(loadIntent("playlist"));

        // await removes the broadcast it returns, so later awaits in the same test see only newer
        // ones.
        Intent loaded = host.await(broadcast("PLAYLIST_LOADED"));
        assertEquals("playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("evening-ballads", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertEquals("Evening Ballads", playlist.name);
        assertEquals("Ballads", playlist.description);
        assertEquals(2, playlist.playMode);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Second Band", playlist.tracks.get(1).artist);
        assertEquals("/sdcard/Music/second.mp3", playlist.tracks.get(1).location);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsMissingStaleUnusableAndUnnamedFiles() throws Exception {
        host.start(loadIntent("missing"));
        // No file named missing exists, which gives NOT_FOUND.
        assertEquals("NOT_FOUND", host.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        host.copyResource("playlist.xml", "old");
        File old = host.app.getFileStreamPath("old");
        // Backdates the file by 25 hours (90,000,000 ms), one hour past the 86,400,000 ms limit
        // passed below.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        // Built by hand so the MAX_AGE_MILLISECS extra can be added.
        host.start(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
        assertEquals("STALE", host.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = host.app.openFileOutput("garbage", Context.MODE_PRIVATE)) {
            out.write("not a playlist <".getBytes());
        }
        // The file's text is not a playlist, so loading fails with ERROR_LOADING.
        host.start(loadIntent("garbage"));
        assertEquals("ERROR_LOADING", host.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty file name is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, and it leaves no current playlist.
        host.start(loadIntent(""));
        assertEquals("ERROR_LOADING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(current());
    }

    @Test
    public void saveWritesThePlaylistThatLoadGivesBack() throws Exception {
        Playlist playlist = fullPlaylist();
        // Save writes whichever playlist is current.
        setCurrent(playlist);
        host.start(intent("SAVE", "saved"));
        assertEquals("saved", host.await(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the comparison below shows that the playlist came back from the file.
        setCurrent(null);
        host.start(loadIntent("saved"));
        host.await(broadcast("PLAYLIST_LOADED"));
        assertSamePlaylist(playlist, current());
    }

    @Test
    public void expandBuildsTheTracksOfTheArraysAndSavesThem() throws Exception {
        Playlist old = fullPlaylist();
        setCurrent(old);
        // The current playlist supplies the fields that are carried over, while the tracks come
        // from the resource arrays.
        host.start(expandIntent("expanded"));

        assertEquals("id value", host.await(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertEquals("id value", expanded.id);
        assertEquals("name value", expanded.name);
        // each version carries some of the old fields over (at least three besides id and name)
        int carried = 0;
        // Each String or int field must either equal its old value or be left at null or 0.
        // fullPlaylist gives every such field a non-default value, so the two cases cannot be
        // confused. At least five fields must be carried, id and name included.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class || field.getType() == int.class) {
                Object value = field.get(expanded);
                if (value != null && value.equals(field.get(old))) {
                    carried++;
                } else {
                    assertTrue(field.getName(), value == null || value.equals(0));
                }
            }
        }
        assertTrue("carried " + carried, carried >= 5);
        assertEquals(2, expanded.tracks.size());
        assertEquals("https://example.org/audio/track2.mp3", expanded.tracks.get(1).location);
        assertEquals("Placeholder Track 2", expanded.tracks.get(1).title);
        assertEquals("The second placeholder track", expanded.tracks.get(1).description);
        assertEquals("audio/mpeg", expanded.tracks.get(1).type);

        // SAVE_AFTER_EXPANDING makes a save follow the expansion; waiting for it keeps the reload
        // from reading a file that is not yet written.
        host.await(broadcast("PLAYLIST_SAVED"));
        setCurrent(null);
        host.start(loadIntent("expanded"));
        host.await(broadcast("PLAYLIST_LOADED"));
        assertSamePlaylist(expanded, current());
    }

    @Test
    public void saveAndExpandWithoutPlaylistReportErrors() throws Exception {
        // No playlist is current, because setUp cleared it, so saving fails and writes no file.
        host.start(intent("SAVE", "saved"));
        assertEquals("ERROR_SAVING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertTrue(!host.app.getFileStreamPath("saved").exists());

        host.start(expandIntent("expanded"));
        assertEquals("ERROR_EXPANDING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        host.copyResource("playlist.xml", "playlist");
        // The cancel intent carries no file name. Host keeps one service instance per class, so
        // the later intents go to the same instance that received the cancel.
        host.start(new Intent(prefix + "action.CANCEL", null, host.app, manager));
        host.start(loadIntent("playlist"));
        assertEquals("CANCELLED_LOADING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load leaves the current playlist unset.
        assertNull(current());

        Playlist old = fullPlaylist();
        setCurrent(old);
        host.start(expandIntent("expanded"));
        assertEquals("CANCELLED_EXPANDING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion must leave the very same playlist object in place, not a copy.
        assertSame(old, current());
    }
}
