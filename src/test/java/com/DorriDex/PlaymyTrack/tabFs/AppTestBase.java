/*
 * Before each test, resets the app's mutable static fields, writes four silent WAV files, hosts
 * them through Start.host and builds MainActivity. The helpers build on one another: select picks
 * a tab and runs the looper; list, rows and rowTitle reach into the selected fragment's
 * RecyclerView; tapRow sends a real down and up touch to a row. Time passes only through idle and
 * wait, which run the main looper.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.DorriDex.PlaymyTrack.MainActivity;
import com.DorriDex.PlaymyTrack.R;
import com.DorriDex.PlaymyTrack.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app as the start does, on four silent songs: "Rain" by Ann (3 s), "Sun" by Bob (4 s),
 * a long title by Cat (5 s) and "Wind" with no artist (2 s), and touches it as a user would.
 */
public abstract class AppTestBase {
    static final String LONG_TITLE = "A title that runs past the cut";
    /**
     * Tab indices, in the order MainActivity adds the tabs.
     */
    static final int RIGHT_LIST = 0, RIGHT_PLAYER = 1, LEFT_LIST = 2, LEFT_PLAYER = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MusicService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The app's static fields outlive a test: each starts as a fresh process would.
        for (Class<?> type : new Class<?>[]{TrackListFragment.class, SongListFragment.class, MusicService.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final statics are skipped because reflection cannot set them.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
                field.setAccessible(true);
                Class<?> kind = field.getType();
                // A boolean gets false, a long gets 0, a String gets "" and anything else gets
                // null, so each reset field must be one of these kinds or an object type.
                field.set(null, kind == boolean.class ? false : kind == long.class ? 0L : kind == String.class ? "" : null);
            }
        }
        File music = folder.newFolder("music");
        writeSong(music, "Ann - Rain", 3);
        writeSong(music, "Bob - Sun", 4);
        writeSong(music, "Cat - " + LONG_TITLE, 5);
        writeSong(music, "Wind", 2);
        service = Start.host(music);
        // Comes after host because the fragments bind to the service and query the library as the
        // activity starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void writeSong(File dir, String name, int seconds) throws Exception {
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
        // 8000 samples a second times 2 bytes per 16-bit mono sample; a 3 s song is 48000 zero
        // bytes, and its frame count passed below is 24000.
        byte[] silence = new byte[8000 * 2 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 8000L * seconds),
                AudioFileFormat.Type.WAVE, new File(dir, name + ".wav"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int ms) {
        // Unlike idle, this also moves the clock forward, so delayed posts such as song ends run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Fragment tab(int index) {
        // MainActivity stores each tab's fragment as its tag.
        return (Fragment) activity.getActionBar().getTabAt(index).getTag();
    }

    void select(int index) {
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(index));
        // Runs the fragment transaction that onTabSelected has filled.
        idle();
    }

    RecyclerView list(int index) {
        return (RecyclerView) tab(index).getView().findViewById(R.id.recyclerview);
    }

    ViewGroup rows(int index) {
        // Child 0 of the list is the column of rows.
        return (ViewGroup) list(index).getChildAt(0);
    }

    String rowTitle(int index, int row) {
        return ((TextView) rows(index).getChildAt(row).findViewById(R.id.song_title)).getText().toString();
    }

    /** Taps a row of the shown list; taps further apart than a double tap. */
    void tapRow(int index, int row) {
        select(index);
        View view = rows(index).getChildAt(row);
        // The row's left and top are relative to the column, which sits at the list's origin; they
        // match list coordinates only while the list is unscrolled.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list(index).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, which makes a tap rather than a
        // drag or a long press.
        list(index).dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // 400 ms is past the platform's 300 ms double-tap timeout, so the next tapRow counts as a
        // separate tap.
        wait(400);
    }

    Menu menuOf(int index) {
        select(index);
        // The tab is selected first because a hidden fragment adds no items to the options menu.
        return shadowOf(activity).getOptionsMenu();
    }

    View playerView(int index, int id) {
        return tab(index).getView().findViewById(id);
    }
}
