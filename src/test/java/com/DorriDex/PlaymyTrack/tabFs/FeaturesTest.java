/*
 * Runs one test per feature, each from the fresh app that AppTestBase starts. Each test drives the
 * app as a user would, with row taps, menu actions, clicks on player views and headset broadcasts.
 * It checks results through MusicService's getters and statics, the latest toast, the service's
 * foreground notification and the views added to the window manager. HandedCursors lets a test see
 * the cursors the lists got, and bars with findBar collects the playback bars shown so far.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.DorriDex.PlaymyTrack.MainActivity;
import com.DorriDex.PlaymyTrack.R;
import com.DorriDex.PlaymyTrack.playerview.MusicPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MediaLibraryProvider;

/** One test for each thing the app does, from the start to the headset. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends AppTestBase {

    @Test
    public void startShowsFourTabsAndBindsBothLists() {
        // The captions come from R.array.tabs, in tab order.
        String[] words = {"R List", "R Player", "L List", "L Player"};
        for (int i = 0; i < 4; i++) assertEquals(words[i], activity.getActionBar().getTabAt(i).getText());
        assertTrue(tab(RIGHT_LIST) instanceof TrackListFragment);
        assertTrue(tab(LEFT_PLAYER) instanceof MiniPlayerFragment);
        // AppTestBase cleared these statics, so true here means this test's binding set them.
        assertTrue(TrackListFragment.serviceBound && SongListFragment.bound);
        assertTrue(TrackListFragment.musicService == service && SongListFragment.service == service);

        // Leaving the app lets go of both connections.
        controller.pause().stop().destroy();
        // An empty list means each bindService was matched by an unbindService.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(TrackListFragment.serviceBound || SongListFragment.bound);
    }

    @Test
    public void listsShowEverySongWithTitleAndArtist() {
        for (int index : new int[]{RIGHT_LIST, LEFT_LIST}) {
            // Four .wav files give four rows in each list; row 3 is Wind, the song with no artist,
            // shown with the "<unknown>" text.
            assertEquals(4, rows(index).getChildCount());
            assertEquals("Rain", rowTitle(index, 0));
            assertEquals("<unknown>", ((TextView) rows(index).getChildAt(3).findViewById(R.id.song_artist)).getText());
        }

        // Each list closes the cursor that it has read.
        HandedCursors library = Robolectric.buildContentProvider(HandedCursors.class).create("media").get();
        // The newer provider registered under "media" is the one the two loadSongs queries below
        // reach.
        library.setFolder(new File(folder.getRoot(), "music"));
        ((TrackListFragment) tab(RIGHT_LIST)).loadSongs();
        ((SongListFragment) tab(LEFT_LIST)).loadSongs();
        // Exactly one query per list.
        assertEquals(2, library.cursors.size());
        for (Cursor cursor : library.cursors) assertTrue(cursor.isClosed());
    }

    /** The media library, keeping each cursor that it hands out. */
    public static class HandedCursors extends MediaLibraryProvider {
        /**
         * Holds the cursors in the order they were handed out.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is kept and the same object returned, so the test checks the cursor the
            // list actually got.
            cursors.add(super.query(uri, projection, selection, args, order));
            return cursors.get(cursors.size() - 1);
        }
    }

    @Test
    public void tapOnRightRowPlaysItOnTheRightChannel() {
        tapRow(RIGHT_LIST, 1);
        // The right list drives the primary channel only; the toast reads "Playing " plus the
        // title.
        assertTrue(service.isPrimaryPlaying());
        assertFalse(service.isSecondaryPlaying());
        assertEquals("Sun", MusicService.getPrimaryTitle());
        assertEquals("Playing Sun", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnLeftRowPlaysItBesideTheRightOne() {
        tapRow(RIGHT_LIST, 0);
        // A left tap starts the secondary channel and keeps the primary one playing.
        tapRow(LEFT_LIST, 3);
        assertTrue(service.isPrimaryPlaying() && service.isSecondaryPlaying());
        assertEquals("Wind", MusicService.getSecondaryTitle());
        assertEquals("Rain", MusicService.getPrimaryTitle());
        assertEquals("Playing Wind", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersByTitleAndClosingRestoresTheList() {
        MenuItem search = menuOf(RIGHT_LIST).findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("sUN", false);
        idle();
        // "sUN" keeps only Sun, so the match ignores case.
        assertEquals(1, rows(RIGHT_LIST).getChildCount());
        // Row 0 of the filtered list plays Sun, so a tapped position counts in the filtered list,
        // not the full one.
        tapRow(RIGHT_LIST, 0);
        assertEquals("Sun", MusicService.getPrimaryTitle());
        search.collapseActionView();
        idle();
        assertEquals(4, rows(RIGHT_LIST).getChildCount());
        tapRow(RIGHT_LIST, 0);
        // Once the search closes, row 0 is Rain again.
        assertEquals("Rain", MusicService.getPrimaryTitle());
    }

    @Test
    public void shuffleMakesNextPickAnotherSongAtRandom() {
        tapRow(RIGHT_LIST, 0);
        Menu menu = menuOf(RIGHT_LIST);
        // Runs the shuffle item as choosing it from the menu would.
        menu.performIdentifierAction(R.id.action_shuffle, 0);
        assertEquals("Shuffle set", ShadowToast.getTextOfLatestToast());
        boolean jumped = false;
        String[] order = {"Rain", "Sun", LONG_TITLE, "Wind"};
        // Each next must change the song. jumped becomes true once any step lands somewhere other
        // than the next song in list order.
        for (int i = 0; i < 40; i++) {
            String before = MusicService.getPrimaryTitle();
            service.nextPrimary();
            String after = MusicService.getPrimaryTitle();
            assertNotEquals(before, after);
            int from = Arrays.asList(order).indexOf(before);
            // Example: from Sun, at index 1, the in-order next is order[2], LONG_TITLE; from Wind,
            // at index 3, (3 + 1) % 4 wraps to Rain.
            jumped |= !after.equals(order[(from + 1) % 4]);
        }
        assertTrue(jumped);
    }

    @Test
    public void playbackBarShowsAfterAUserPauseAndDrivesItsChannel() {
        tapRow(RIGHT_LIST, 0);
        select(RIGHT_PLAYER);
        // A click on the cover is the user pause that the bar depends on.
        playerView(RIGHT_PLAYER, R.id.mpv).performClick();
        assertFalse(service.isPrimaryPlaying());
        tapRow(RIGHT_LIST, 1);
        List<TrackMediaController> bars = bars();
        // After a user pause, tapping a new row must put up exactly one bar.
        assertEquals(1, bars.size());
        TrackMediaController bar = bars.get(0);
        assertTrue(service.isPrimaryPlaying());
        // The bar's buttons carry the framework ids "pause", "next" and "prev", so they are looked
        // up through androidId.
        bar.findViewById(androidId("pause")).performClick();
        assertFalse(service.isPrimaryPlaying());
        bar.findViewById(androidId("next")).performClick();
        idle();
        // Next from Sun gives LONG_TITLE, and prev brings Sun back.
        assertEquals(LONG_TITLE, MusicService.getPrimaryTitle());
        bar.findViewById(androidId("prev")).performClick();
        idle();
        assertEquals("Sun", MusicService.getPrimaryTitle());

        int shown = bars().size();
        controller.pause().resume();
        idle();
        // Pausing and resuming the activity is expected to add two more bar views.
        assertEquals(shown + 2, bars().size());
    }

    @Test
    public void rightPlayerScreenShowsAndDrivesTheRightSong() {
        // The right player checks the next button as its skip button, and the left player checks
        // previous, so both buttons get covered.
        MusicPlayerView cover = refusesBeforeASong(RIGHT_PLAYER, R.id.next);

        tapRow(RIGHT_LIST, 0);
        select(RIGHT_PLAYER);
        assertEquals("Rain", text(RIGHT_PLAYER, R.id.textViewSong));
        assertEquals("Ann", text(RIGHT_PLAYER, R.id.textViewSinger));
        // Playing a song and opening its player screen sets the cover turning.
        assertTrue(cover.isRotating());
        cover.performClick();
        // The first click pauses both the cover and the primary channel; the second click resumes
        // both.
        assertFalse(cover.isRotating() || service.isPrimaryPlaying());
        cover.performClick();
        assertTrue(cover.isRotating() && service.isPrimaryPlaying());
        playerView(RIGHT_PLAYER, R.id.next).performClick();
        idle();
        // Selecting the tab that is already shown reaches onTabReselected, which does nothing, so
        // this only runs the looper again.
        select(RIGHT_PLAYER);
        assertEquals("Sun", text(RIGHT_PLAYER, R.id.textViewSong));
        playerView(RIGHT_PLAYER, R.id.previous).performClick();
        // The song text changes without a new select, so the screen updates from the previous
        // click alone.
        assertEquals("Rain", text(RIGHT_PLAYER, R.id.textViewSong));
    }

    @Test
    public void leftPlayerScreenShowsAndDrivesTheLeftSong() {
        MusicPlayerView cover = refusesBeforeASong(LEFT_PLAYER, R.id.previous);

        tapRow(RIGHT_LIST, 0);
        tapRow(LEFT_LIST, 1);
        select(LEFT_PLAYER);
        assertEquals("Sun", text(LEFT_PLAYER, R.id.textViewSong));
        assertEquals("Bob", text(LEFT_PLAYER, R.id.textViewSinger));
        cover.performClick();
        assertFalse(cover.isRotating() || service.isSecondaryPlaying());
        // Pausing the left channel leaves the right one playing.
        assertTrue(service.isPrimaryPlaying());
        cover.performClick();
        assertTrue(cover.isRotating() && service.isSecondaryPlaying());
        playerView(LEFT_PLAYER, R.id.next).performClick();
        // Left next steps from Sun to LONG_TITLE while the right channel stays on Rain.
        assertEquals(LONG_TITLE, MusicService.getSecondaryTitle());
        assertEquals("Rain", MusicService.getPrimaryTitle());
    }

    @Test
    public void songEndPlaysTheNextSongOfItsList() {
        // Right plays Wind (2 s) from about t = 0; the left tap comes after tapRow's 400 ms wait,
        // so left plays Rain (3 s) from about t = 400 ms.
        tapRow(RIGHT_LIST, 3);
        tapRow(LEFT_LIST, 0);
        // The clock is now about 2800 ms: right's Wind ended at 2000 ms and wrapped to Rain, while
        // left's Rain, due to end at 3400 ms, still plays.
        wait(2000);
        assertEquals("Rain", MusicService.getPrimaryTitle());
        assertTrue(service.isPrimaryPlaying());
        // At about 3800 ms left's Rain has ended and Sun plays; right's Rain runs until about 5000
        // ms.
        wait(1000);
        assertEquals("Sun", MusicService.getSecondaryTitle());
        assertTrue(service.isSecondaryPlaying());
    }

    @Test
    public void notificationNamesBothSongsAndOpensTheApp() {
        tapRow(RIGHT_LIST, 2);
        tapRow(LEFT_LIST, 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text reads "R:" plus the primary title, "|&|\n", then "L:" plus the secondary title.
        // The long title is cut to its first 22 characters, "A title that runs past", followed by
        // "..".
        assertEquals("R:A title that runs past..|&|\nL:Rain",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's tap intent targets MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void unpluggingTheHeadsetStopsBothPlayers() {
        tapRow(RIGHT_LIST, 0);
        tapRow(LEFT_LIST, 1);
        // The standard "state" extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged;
        // idle delivers the broadcast.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals("Headsets plugged GOOD", ShadowToast.getTextOfLatestToast());
        assertTrue(service.isPrimaryPlaying() && service.isSecondaryPlaying());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals("Headsets unplugged STOP", ShadowToast.getTextOfLatestToast());
        // Unplugging stops both channels, not only the one last touched.
        assertFalse(service.isPrimaryPlaying() || service.isSecondaryPlaying());
    }

    /** Before any song: a tap on the cover and on a skip button each say what is missing. */
    MusicPlayerView refusesBeforeASong(int index, int skipButton) {
        select(index);
        MusicPlayerView cover = (MusicPlayerView) playerView(index, R.id.mpv);
        cover.performClick();
        assertEquals("Must select a song first", ShadowToast.getTextOfLatestToast());
        playerView(index, skipButton).performClick();
        assertEquals("Must be playing", ShadowToast.getTextOfLatestToast());
        return cover;
    }

    String text(int index, int id) {
        return ((TextView) playerView(index, id)).getText().toString();
    }

    static int androidId(String name) {
        // Finds an id in the framework's own resources ("android" package), not the app's R.
        return android.content.res.Resources.getSystem().getIdentifier(name, "id", "android");
    }

    /** The playback bars shown so far, in the order they were shown. */
    List<TrackMediaController> bars() {
        List<TrackMediaController> bars = new ArrayList<>();
        // The window manager's shadow lists every view added to it, which is where the bars
        // appear.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            TrackMediaController bar = findBar(view);
            if (bar != null) bars.add(bar);
        }
        return bars;
    }

    /**
     * Depth-first search that returns the first bar found in view order, or null if there is none.
     */
    static TrackMediaController findBar(View view) {
        if (view instanceof TrackMediaController) return (TrackMediaController) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TrackMediaController bar = findBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) return bar;
            }
        }
        return null;
    }
}
