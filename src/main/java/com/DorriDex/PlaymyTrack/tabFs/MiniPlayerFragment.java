/*
 * Drives a compact player screen from the playback state that SongListFragment exposes through
 * static methods. onCreateView inflates the layout, stores the views in static fields and wires
 * the next, previous and disc-tap handlers. The static update methods then read state through
 * SongListFragment and the MusicService secondary accessors, so any caller can refresh the screen
 * without holding an instance, but only after onCreateView has assigned those fields. Next and
 * previous act only while playback is active. Tapping the disc pauses it while it rotates, or
 * resumes it once a song has been selected.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.DorriDex.PlaymyTrack.R;
import com.DorriDex.PlaymyTrack.playerview.MusicPlayerView;

/**
 * Compact player tab that mirrors NowPlayingFragment but follows SongListFragment and the
 * service's secondary-title fields.
 */
public class MiniPlayerFragment extends Fragment {
    static TextView titleView;
    static TextView artistView;
    private static MusicPlayerView playerView;
    ImageView nextButton, prevButton;

    public static void updateLabels() {
        // Labels come from the secondary-title and secondary-artist accessors, matching the toast
        // SongListFragment shows on tap.
        titleView.setText(MusicService.getSecondaryTitle());
        artistView.setText(MusicService.getSecondaryArtist());
    }

    /**
     * Does nothing when playback is inactive, so a paused track keeps its last labels and progress
     * and the disc is not restarted.
     */
    public static void updateView() {
        if (SongListFragment.isPlaybackActive()) {
            playerView.start();
            updateLabels();
            updateProgress();
        }
    }

    /**
     * Integer division by 1000 truncates, so 215999 becomes 215. When nothing is playing, both
     * helpers return 0 and the max and progress become 0. Any exception, such as one from
     * playerView not yet being assigned, is logged rather than thrown.
     */
    public static void updateProgress() {
        try {
            playerView.setMax(SongListFragment.playbackDuration() / 1000);
            playerView.setProgress(SongListFragment.playbackPosition() / 1000);
            playerView.setProgressLoadedColor(Color.CYAN);
        } catch (Exception exception) {
            Log.e("Loading Progress", exception.toString());
        }
    }

    /**
     * Skips only during active playback. updateView refreshes the labels again and also restarts
     * the disc and the progress.
     */
    private void onNextClick() {
        if (SongListFragment.isPlaybackActive()) {
            SongListFragment.skipNext();
            updateLabels();
            updateView();
        } else
            Toast.makeText(getContext(), "Must be playing", Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirrors onNextClick but steps back through SongListFragment.skipPrevious.
     */
    private void onPrevClick() {
        if (SongListFragment.isPlaybackActive()) {
            SongListFragment.skipPrevious();
            updateLabels();
            updateView();
        } else
            Toast.makeText(getContext(), "Must be playing", Toast.LENGTH_SHORT).show();
    }

    public void refresh() {
        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_two_fragment, container, false);

        playerView = (MusicPlayerView) rootView.findViewById(R.id.mpv);
        playerView.setCoverDrawable(R.drawable.albumart);
        titleView = (TextView) rootView.findViewById(R.id.textViewSong);
        artistView = (TextView) rootView.findViewById(R.id.textViewSinger);
        nextButton = (ImageView) rootView.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClick();
            }
        });
        prevButton = (ImageView) rootView.findViewById(R.id.previous);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrevClick();
            }
        });
        // Runs after the static views are assigned, so a fragment created mid-song shows the
        // current track at once.
        updateView();

        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The disc's rotation stands in for the play state: a rotating disc is paused and
                // a still one is resumed.
                if (playerView.isRotating())//if animation is running
                {

                    if (SongListFragment.isPlaybackActive())//if music is playing
                    {
                        playerView.stop();//pause
                        SongListFragment.pausePlayback();
                    }

                } else {

                    if (SongListFragment.songSelected) {

                        // Requires both a stopped player and a bound service. resumePlayback then
                        // starts the service only if the last pause came from the user.
                        if (!SongListFragment.isPlaybackActive() && SongListFragment.bound)//if music is not playing
                        {
                            playerView.start();//play
                            SongListFragment.resumePlayback();
                        }

                    } else {
                        Toast.makeText(getContext(), "Must select a song first", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return rootView;
    }
}
