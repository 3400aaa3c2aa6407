/*
 * Shows a full-size player whose state comes from TrackListFragment's static helpers and
 * MusicService's primary title and artist. It has the same structure as MiniPlayerFragment:
 * onCreateView fills static view fields and wires the buttons, and the static updateView,
 * updateLabels and updateProgress refresh the screen for any caller once those fields are set.
 * Progress is drawn in green. Unlike the compact tab, a failure to set the cover image is reported
 * in a toast instead of ending view creation.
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
 * Full-size now-playing tab driven through TrackListFragment's static playback helpers.
 */
public class NowPlayingFragment extends Fragment {
    static TextView titleView;
    static TextView artistView;
    private static MusicPlayerView playerView;
    ImageView nextButton, prevButton;

    /**
     * Shows the service's primary title and artist, unlike MiniPlayerFragment, which shows the
     * secondary ones.
     */
    public static void updateLabels() {
        titleView.setText(MusicService.getPrimaryTitle());
        artistView.setText(MusicService.getPrimaryArtist());
    }

    /**
     * Refreshes only while a track plays; otherwise the screen keeps whatever it last showed.
     */
    public static void updateView() {
        if (TrackListFragment.isTrackPlaying()) {
            playerView.start();
            updateLabels();
            updateProgress();
        }
    }

    /**
     * Duration and position are divided by 1000 before they reach the view. Any exception is
     * logged under the Loading Progress tag, and the view keeps its previous values.
     */
    public static void updateProgress() {
        try {
            playerView.setMax(TrackListFragment.getTrackDuration() / 1000);
            playerView.setProgress(TrackListFragment.getPosition() / 1000);
            playerView.setProgressLoadedColor(Color.GREEN);
        } catch (Exception exception) {
            Log.e("Loading Progress", exception.toString());
        }
    }

    /**
     * Next is offered only during playback. Labels are refreshed right after nextTrack so the new
     * title shows at once.
     */
    private void onNextClick() {
        if (TrackListFragment.isTrackPlaying()) {
            TrackListFragment.nextTrack();
            updateLabels();
            updateView();
        } else
            Toast.makeText(getContext(), "Must be playing", Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirrors onNextClick, stepping back with TrackListFragment.previousTrack.
     */
    private void onPrevClick() {
        if (TrackListFragment.isTrackPlaying()) {
            TrackListFragment.previousTrack();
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
        // Guards only the cover call. If findViewById returned null, the exception text is shown
        // in a long toast and view creation continues.
        try {
            playerView.setCoverDrawable(R.drawable.albumart);
        } catch (NullPointerException exception) {
            Toast.makeText(getContext(), exception.toString(), Toast.LENGTH_LONG).show();
        }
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
        // Runs once the static views are set, so opening this tab mid-song shows the current track
        // immediately.
        updateView();

        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation state decides the action: a turning disc means pause, and a still one
                // means resume.
                if (playerView.isRotating())//if animation is running
                {

                    if (TrackListFragment.isTrackPlaying())//if music is playing
                    {
                        playerView.stop();//pause
                        TrackListFragment.pauseTrack();
                    }

                } else {

                    // Resume is refused until a song has been picked from the list, since
                    // resumeTrack needs a prepared track.
                    if (TrackListFragment.songSelected) {

                        // The Problem toast covers two cases: a track that is already playing and
                        // a service that is not bound.
                        if (!TrackListFragment.isTrackPlaying() && TrackListFragment.serviceBound)//if music is not playing
                        {
                            playerView.start();//play
                            TrackListFragment.resumeTrack();
                        } else
                            Toast.makeText(getContext(), "Problem", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getContext(), "Must select a song first", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        return rootView;
    }
}
