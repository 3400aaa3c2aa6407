/*
 * Starts the app under Robolectric on a folder of .wav files and prints each tab's caption and the
 * rows of each list. host must run before the activity is built: it creates MusicService and has
 * bindService hand out its binder, registers MediaLibraryProvider for the folder, and gives
 * ShadowMediaPlayer a duration for each song the provider lists. The test then builds
 * MainActivity, runs the main looper until idle, and reads each tab's RecyclerView.
 */
package com.DorriDex.PlaymyTrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.DorriDex.PlaymyTrack.tabFs.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import host.MediaLibraryProvider;

/**
 * The start: runs MainActivity in Robolectric, the app's host here, on the .wav files of the
 * folder given as -Dmusic, and prints the tabs and the rows that each list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The host's part: makes MusicService and hands its binder to bindService, serves the
     * folder as the media library and tells the MediaPlayer each song's duration.
     */
    public static MusicService host(File folder) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MusicService.class);
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().get();
        // Robolectric's bindService then connects callers for this component to the service's
        // binder, so the fragments bind to the very instance returned here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(intent));
        // "media" is MediaStore's authority, so queries on
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI reach this provider.
        Robolectric.buildContentProvider(MediaLibraryProvider.class).create("media").get().setFolder(folder);
        try (Cursor songs = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (songs.moveToNext()) {
                long id = songs.getLong(songs.getColumnIndex(MediaStore.Audio.Media._ID));
                int duration = songs.getInt(songs.getColumnIndex(MediaStore.Audio.Media.DURATION));
                // Without this info ShadowMediaPlayer does not know the song's content URI. The
                // duration is in ms, read from the provider's DURATION column, and the 0 is the
                // preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)),
                        new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        }
        return service;
    }

    @Test
    public void start() {
        // With no -Dmusic property the folder is "music", taken relative to the working directory.
        host(new File(System.getProperty("music", "music")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued on the main looper, such as the committed fragment transaction and
        // the service connection callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            ActionBar.Tab tab = bar.getTabAt(i);
            System.out.println("Tab " + tab.getText());
            View list = ((android.app.Fragment) tab.getTag()).getView().findViewById(R.id.recyclerview);
            // The player tabs have no recyclerview, so only their caption is printed.
            if (list == null) continue;
            // The RecyclerView here is a ScrollView whose only child is the column holding the
            // rows.
            ViewGroup rows = (ViewGroup) ((ViewGroup) list).getChildAt(0);
            for (int r = 0; r < rows.getChildCount(); r++) {
                View row = rows.getChildAt(r);
                System.out.println("  " + ((TextView) row.findViewById(R.id.song_title)).getText()
                        + " / " + ((TextView) row.findViewById(R.id.song_artist)).getText());
            }
        }
    }
}
