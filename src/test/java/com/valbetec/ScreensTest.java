/*
 * Checks three screens under Robolectric: the launch screen's version label, save folder and help
 * button; the sticker list's choice; and the music list's rows and its use button. Each test
 * builds its activity with setup() and then asserts on the views, on the activity the screen
 * started, or on the static choice field the screen writes.
 */
package com.valbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.activity.DaTouTieActivity;
import com.valbetec.activity.DouYingActivity;
import com.valbetec.activity.KeyExplainActivity;
import com.valbetec.activity.LaunchActivity;
import com.valbetec.adapter.DaTouTieAdapter;
import com.valbetec.data.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launchScreenShowsVersionCreatesFoldersAndOpensHelp() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        // The exact text is compared, so any change to the version name must also be made here.
        assertEquals("version:1.1.3", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        // setup() alone is expected to have created the photo and video save folder.
        assertTrue(new File(AppData.Path_Photo_Video_Save).isDirectory());
        activity.findViewById(R.id.ll_help).performClick();
        // The shadow records the Intent the click started instead of launching it, and only the
        // target class name is compared.
        assertEquals(KeyExplainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void stickerTapChoosesAndFinishes() {
        // chooseNum is static and survives between tests, so it is reset to -1 first; a later
        // value of 7 can then only come from this click.
        DaTouTieAdapter.chooseNum = -1;
        DaTouTieActivity activity = Robolectric.buildActivity(DaTouTieActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_datoutie);
        assertEquals(7, list.getAdapter().getCount());
        // getView is called directly for row 1 because the ListView is never laid out; the click
        // on its ll_datoutie_bg_3 cell is expected to set choice 7 and finish the activity.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.ll_datoutie_bg_3).performClick();
        assertEquals(7, DaTouTieAdapter.chooseNum);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicListShowsTracksAndUsePicksOne() {
        // Reset first because MusicTest also writes this static field.
        DouYingActivity.chosenTrack = -1;
        DouYingActivity activity = Robolectric.buildActivity(DouYingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 400);
        // Expects 15 tracks; the first row's name and duration are compared verbatim.
        assertEquals(15, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("我们不一样", ((TextView) first.findViewById(R.id.tv_musicName)).getText().toString());
        assertEquals("00:27", ((TextView) first.findViewById(R.id.tv_music_time)).getText().toString());
        // Tapping use on row 2 is expected to store index 2 as the chosen track and close the
        // screen.
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.tv_use).performClick();
        assertEquals(2, DouYingActivity.chosenTrack);
        assertTrue(activity.isFinishing());
    }
}
