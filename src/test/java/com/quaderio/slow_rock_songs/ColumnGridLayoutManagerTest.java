package com.quaderio.slow_rock_songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The column count of a ColumnGridLayoutManager of model count 3 on a RecyclerView made in code.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView view;
    private ColumnGridLayoutManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RecyclerView(activity);
        manager = new ColumnGridLayoutManager(activity, 3);
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
    public void inLandscapeTheColumnsOfTheBaseWidthAreKept() {
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // not laid out yet: the model count until the layout happens
        assertEquals(0, view.getWidth());
        assertEquals(3, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, view.getWidth());
        // base 1200 / 3 gives 400-pixel columns; 1800 / 5 = 360 is the closest
        assertEquals(5, manager.getSpanCount());

        // detached and attached again, the count is worked out from the model count once more
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
    public void aViewLaidOutBeforeGetsItsCountWhenTheManagerIsSet() {
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.setLayoutManager(manager);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1800dp-port-mdpi")
    public void inPortraitTheModelCountIsKept() {
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, view.getWidth());
        assertEquals(3, manager.getSpanCount());

        // also at a width that landscape would adapt to
        view.setLayoutManager(null);
        view.layout(0, 0, 1800, 100);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        assertEquals(3, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }
}
