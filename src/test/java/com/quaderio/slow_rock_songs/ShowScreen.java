package com.quaderio.slow_rock_songs;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one player screen in the host and prints the track titles it lists. Not part of the
 * test run; run it with
 * mvn -B -q test -Dtest=ShowScreen -Dactivity=Audioplayer_1582363351_d2f7928b8d
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String name = System.getProperty("activity", "Audioplayer_1582363351_d2f7928b8d");
        Host host = new Host();
        Audioplayer activity = (Audioplayer) Robolectric.buildActivity(
                Class.forName("com.quaderio.slow_rock_songs." + name).asSubclass(Audioplayer.class)).setup().get();
        ListView list = activity.findViewById(R.id.track_list);
        host.until(() -> list.getAdapter() != null, "the track list");
        System.out.println(name + " lists:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
