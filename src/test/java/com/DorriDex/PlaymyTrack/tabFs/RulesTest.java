/*
 * Checks the finer rules that the features depend on, on both channels, from the same fresh app
 * that AppTestBase starts: case-insensitive left search and the empty query, wrap-around of next
 * and previous, left shuffle on a one-song list and turning it off, the cut of a long left title
 * in the notification text, and a playback error that leaves the song in place.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.SearchView;

import com.DorriDex.PlaymyTrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules that the features rest on, on both channels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    @Test
    public void leftSearchMatchesTitlesInAnyCaseAndAnEmptyQueryKeepsAll() {
        MenuItem search = menuOf(LEFT_LIST).findItem(R.id.action_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // "IN" matches Rain and Wind regardless of case, and Wind is row 1.
        view.setQuery("IN", false);
        idle();
        assertEquals(2, rows(LEFT_LIST).getChildCount());
        assertEquals("Wind", rowTitle(LEFT_LIST, 1));
        tapRow(LEFT_LIST, 1);
        assertEquals("Wind", MusicService.getSecondaryTitle());
        view.setQuery("zz", false);
        // These checks follow setQuery with no idle, so the filter has to apply at once.
        assertEquals(0, rows(LEFT_LIST).getChildCount());
        view.setQuery("", false);
        assertEquals(4, rows(LEFT_LIST).getChildCount());
    }

    @Test
    public void nextAndPreviousWrapAtBothEndsOfEachList() {
        tapRow(RIGHT_LIST, 0);
        // Previous from the first song wraps to Wind, the last; next from the last wraps back to
        // Rain.
        service.previousPrimary();
        assertEquals("Wind", MusicService.getPrimaryTitle());
        service.nextPrimary();
        assertEquals("Rain", MusicService.getPrimaryTitle());
        tapRow(LEFT_LIST, 3);
        service.nextSecondary();
        assertEquals("Rain", MusicService.getSecondaryTitle());
        service.previousSecondary();
        assertEquals("Wind", MusicService.getSecondaryTitle());
    }

    @Test
    public void leftShuffleKeepsALoneSongAndTogglesBackOff() {
        menuOf(LEFT_LIST).performIdentifierAction(R.id.action_shuffle, 0);
        MenuItem search = menuOf(LEFT_LIST).findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("sun", false);
        tapRow(LEFT_LIST, 0);
        service.nextSecondary();
        // With shuffle on and only Sun in the filtered list, next has to stay on Sun.
        assertEquals("Sun", MusicService.getSecondaryTitle());
        search.collapseActionView();
        menuOf(LEFT_LIST).performIdentifierAction(R.id.action_shuffle, 0);
        // The second toggle turns shuffle off, so next must step in list order and wrap from Wind
        // to Rain.
        for (String title : new String[]{"Sun", LONG_TITLE, "Wind", "Rain"}) {
            service.nextSecondary();
            assertEquals(title, MusicService.getSecondaryTitle());
        }
    }

    @Test
    public void notificationCutsALongLeftTitle() {
        tapRow(RIGHT_LIST, 0);
        tapRow(LEFT_LIST, 2);
        // The left title gets the same 22-character cut plus ".." as the right one.
        assertEquals("R:Rain|&|\nL:A title that runs past..", service.notificationText);
    }

    @Test
    public void aPlaybackErrorDoesNotSkipToTheNextSong() {
        // 3000 ms long with no preparation delay, and an error with what = 1 (MEDIA_ERROR_UNKNOWN)
        // scheduled at 1000 ms.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        failing.scheduleErrorAtOffset(1000, 1, 0);
        // This replaces the info that host registered for id 1; the test counts on Rain, row 0,
        // having that id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)), failing);
        tapRow(RIGHT_LIST, 0);
        // 1500 ms is past the error at 1000 ms but before the 3000 ms end, so only the error can
        // have stopped the song.
        wait(1500);
        assertEquals("Rain", MusicService.getPrimaryTitle());
        assertFalse(service.isPrimaryPlaying());
    }
}
