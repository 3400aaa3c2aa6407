/*
 * Lists the device's audio tracks from MediaStore, binds to MusicService and drives its secondary
 * playlist, while also acting as the MediaPlayerControl behind a TrackMediaController. When the
 * view is created, the tracks are loaded into songs and shown through SongAdapter. onStart binds
 * and starts the service, and the connection hands songs to it as the secondary list. A tap on a
 * row calls playSong with the row index, and search filters both the adapter and the service list
 * so the indexes stay aligned. Static helpers and flags let the player tabs query and steer the
 * same playback.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;

import com.DorriDex.PlaymyTrack.R;

import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends Fragment
        implements SearchView.OnQueryTextListener, MediaController.MediaPlayerControl {


    private Intent serviceIntent;
    private RecyclerView songList;
    private List<Song> songs;
    private TrackMediaController controller;
    private SongAdapter adapter;
    public static MusicService service;
    /**
     * The binder parameter is also named service, so the static field is written through the class
     * name. The list handed over is the one filled in onViewCreated, which runs before onStart
     * issues bindService.
     */
    public ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            SongListFragment.service = ((MusicService.LocalBinder) service).getService();
            SongListFragment.service.setSecondaryList(songs);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Leaves the static service reference in place; only bound records the loss.
            bound = false;
        }
    };
    /**
     * Static flags are shared by every instance and outlive the fragment, so a recreated fragment
     * starts with the previous values rather than false; only bound is reset in onDestroy.
     */
    protected static boolean bound = false;
    /**
     * Set in onPause and consumed in onResume to reopen the controller.
     */
    private static boolean paused = false;
    /**
     * Records that the last pause came from the user. resumePlayback acts only when it is set,
     * while skips, controller steps and playSong clear it.
     */
    private static boolean userPaused = false;
    /**
     * Set by the first successful playSong and never cleared here. The player tabs read it to
     * refuse a resume before any song has been picked.
     */
    public static boolean songSelected = false;


    /**
     * Matches by case-insensitive substring of the title, so "lo" keeps both "Hello" and "Lovely".
     * An empty filter keeps every song, because every string contains the empty string.
     */
    private List<Song> filterSongs(List<Song> songs, String filter) {
        filter = filter.toLowerCase();

        final List<Song> filteredSongs = new ArrayList<>();
        for (Song song : songs) {
            final String name = song.getTitle().toLowerCase();
            if (name.contains(filter)) {
                filteredSongs.add(song);
            }
        }
        return filteredSongs;
    }

    public static boolean isPlaybackActive() {
        boolean result = false;
        // Both checks are needed: service can be set before bound is true.
        if (service != null && bound) {
            result = service.isSecondaryPlaying();
        }
        return result;
    }

    /**
     * Returns 0 whenever the secondary player is not playing, including while paused, so a paused
     * track reports zero duration; playbackPosition behaves the same way.
     */
    public static int playbackDuration() {
        int result = 0;
        if (service != null && bound && service.isSecondaryPlaying()) {
            result = service.getSecondaryDuration();
        }
        return result;
    }

    public static int playbackPosition() {
        int result = 0;
        if (service != null && bound && service.isSecondaryPlaying()) {
            result = service.getSecondaryPosition();
        }
        return result;
    }

    /**
     * Marks the pause as user-made so that resumePlayback will restart it.
     */
    public static void pausePlayback() {
        userPaused = true;
        service.pauseSecondary();
    }

    /**
     * Does nothing unless the last pause was a user pause, and leaves userPaused set afterwards.
     */
    public static void resumePlayback() {
        if (userPaused)
            service.startSecondary();
    }

    /**
     * Moving to another track clears userPaused, so a later resumePlayback does nothing until the
     * user pauses again.
     */
    public static void skipNext() {
        service.nextSecondary();
        if (userPaused) {
            userPaused = false;
        }
    }

    public static void skipPrevious() {
        service.previousSecondary();
        if (userPaused) {
            userPaused = false;
        }
    }

    /**
     * Builds a new controller on every call, wires its next and previous buttons to controllerNext
     * and controllerPrev, and uses this fragment as the player it queries. The media player and
     * anchor are set before show, and the anchor is looked up in the activity by the list's id.
     */
    private void showController() {
        controller = new TrackMediaController(getActivity());
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerNext();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerPrev();
            }
        });
        controller.setMediaPlayer(SongListFragment.this);
        controller.setAnchorView(getActivity().findViewById(R.id.recyclerview));
        controller.setEnabled(true);
        controller.show();
    }

    /**
     * After a user pause, stepping to another track reopens the controller and clears the flag;
     * otherwise only the service moves. controllerPrev does the same going backwards.
     */
    private void controllerNext() {
        service.nextSecondary();
        if (userPaused) {
            showController();
            userPaused = false;
        }

    }

    private void controllerPrev() {
        service.previousSecondary();
        if (userPaused) {
            showController();
            userPaused = false;
        }

    }

    /**
     * Appends to songs without clearing it, so calling this twice duplicates every entry; an empty
     * or null cursor leaves the list unchanged. The cursor is closed once read.
     */
    public void loadSongs() {
        // Must run after songs has been created, as onViewCreated does; each row becomes a Song
        // from its id, title and artist columns.
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                songs.add(new Song(thisId, thisTitle, thisArtist));
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
    }

    /**
     * pos is the adapter row index. Because onQueryTextChange gives the service the same filtered
     * list, the index selects the row the user sees. If the service is not yet connected, the
     * exception is caught and shown, and songSelected is not set.
     */
    public void playSong(View view, int pos) {
        try {
            service.setSecondaryIndex(pos);
            service.prepareSecondary();
            if (userPaused) {
                showController();
                userPaused = false;
            }
            songSelected = true;
        } catch (Exception e) {
            Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens on each change.
        return false;
    }

    /**
     * Filters from the full songs list each time, so deleting characters widens the result again.
     * The adapter is updated before the service call, so the visible list changes even if that
     * call throws.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        final List<Song> filteredModelList = filterSongs(songs, newText);
        adapter.setSongs(filteredModelList);
        try {
            service.setSecondaryList(filteredModelList);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_one_fragment, container, false);

        songList = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        // Row taps arrive through ItemClickListener with the tapped child's position.
        songList.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int position) {
                playSong(v, position);
                // Read after playSong so the toast names the song just prepared.
                Toast.makeText(getContext(), "Playing " + MusicService.getSecondaryTitle(),
                        Toast.LENGTH_SHORT).show();
            }

        }));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        // A fresh list on each view creation keeps loadSongs from appending to the entries of an
        // earlier view.
        songs = new ArrayList<>();
        loadSongs();
        adapter = new SongAdapter(songs);
        songList.setAdapter(adapter);


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.player_menu, menu);
        MenuItem shuffleItem = menu.findItem(R.id.action_shuffle);
        shuffleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false below leaves the click unconsumed, so the menu's default
                // handling still runs.
                service.toggleSecondaryShuffle();
                Toast.makeText(getContext(), "Shuffle set", Toast.LENGTH_LONG).show();
                return false;
            }
        });
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Collapsing the search view restores the full list to both the adapter and the service,
        // undoing any filter. Expand returns true so the view can open.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.setSongs(songs);
                service.setSecondaryList(songs);
                return true;
            }
        });
    }


    /**
     * Turns single taps on RecyclerView rows into callbacks carrying the row's view and position.
     */
    public static class ItemClickListener implements RecyclerView.OnItemTouchListener {

        public interface ItemClickCallback {
            void onItemClick(View v, int position);

        }

        GestureDetector mGestureDetector;
        private ItemClickCallback mListener;

        public ItemClickListener(Context context, ItemClickCallback listener) {
            mListener = listener;
            // Because onSingleTapUp returns true, onTouchEvent reports true only on the release of
            // a tap, so scrolls and flings are not taken as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // A hit needs a row under the touch point, a listener and a recognised tap; the event
            // is then intercepted and consumed.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


    /**
     * The MediaPlayerControl methods from here on feed the controller built in showController.
     */
    @Override
    public void start() {
        service.startSecondary();
    }

    @Override
    public void pause() {
        userPaused = true;
        service.pauseSecondary();
    }

    @Override
    public int getDuration() {
        // Reads 0 unless the service is bound and playing, so the controller shows no length for a
        // paused track; getCurrentPosition behaves the same way.
        int duration = 0;
        if (service != null && bound && service.isSecondaryPlaying()) {
            duration = service.getSecondaryDuration();
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        if (service != null && bound && service.isSecondaryPlaying()) {
            position = service.getSecondaryPosition();
        }
        return position;
    }

    @Override
    public void seekTo(int pos) {
        service.seekSecondary(pos);
    }

    @Override
    public boolean isPlaying() {
        boolean result = false;
        if (service != null && bound) {
            result = service.isSecondaryPlaying();
        }
        return result;
    }

    /**
     * No buffering is reported. The can-methods below all return true, so the controller offers
     * pause and both seek directions.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Reopens the controller when the fragment resumes after a pause, such as a return from the
     * background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            showController();
            paused = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // serviceIntent is an instance field, so each fragment instance binds and starts the
        // service only once. startService keeps the service running apart from the binding.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getActivity(), MusicService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().bindService(serviceIntent, musicConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(serviceIntent);

        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // bound is cleared by hand because unbinding does not call onServiceDisconnected. Nulling
        // service makes the static query helpers return their defaults once the fragment is gone.
        getActivity().unbindService(musicConnection);
        bound = false;
        getActivity().stopService(serviceIntent);
        service = null;
        super.onDestroy();
    }


}
