/*
 * Lists every song in the device's MediaStore, lets the user filter it by title, and plays a
 * tapped song on MusicService's primary player. onViewCreated fills the song list and adapter, and
 * onStart binds and starts the service. The connection callback hands the service that same list,
 * and each search change passes one filtered list to both adapter and service, so tap positions
 * match service indices. The fragment also acts as MediaPlayerControl for a TrackMediaController,
 * keeping the service and play flags in static fields that public static helpers expose.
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

public class TrackListFragment extends Fragment implements SearchView.OnQueryTextListener, MediaController.MediaPlayerControl {

    private RecyclerView recyclerView;                      //Component to display
    private List<Song> songs;                               //List of songs in music selector
    private SongAdapter adapter;                            //Adapter to determine how to display
    public static MusicService musicService;                //Service that handles music playback
    private Intent serviceIntent;                           //Manages service
    public static boolean serviceBound =false;              //Whether or not service is bound
    private TrackMediaController controller;                //The controller used for playback
    private static boolean paused=false, wasPlaying=false;  //Whether or not in pause
    public static boolean songSelected = false;             //is a song queued?


    /**
     * Runs after bindService connects, which happens after onViewCreated has loaded songs. The
     * service receives the very list the adapter shows, not a copy.
     */
    public ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder)service;
            //get service
            musicService = binder.getService();
            //pass list
            musicService.setPrimaryList(songs);
            serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag. musicService keeps its old reference, which the guarded
            // getters ignore while serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * A case-insensitive substring match on the title only, in the default locale, keeping list
     * order. An empty query keeps every song, and "ab" keeps both "Abba" and "Cabin".
     */
    private List<Song> filterSongs(List<Song> songs, String query) {
        query=query.toLowerCase();

        final List<Song> filteredSongs = new ArrayList<>();
        for (Song song : songs) {
            final String text = song.getTitle().toLowerCase();
            if (text.contains(query)) {
                filteredSongs.add(song);
            }
        }
        return filteredSongs;
    }


    /**
     * Returns 0 unless the service is bound and the primary player is actually playing, so a
     * paused track reports position 0.
     */
    public static int getPosition(){
        if(musicService!=null && serviceBound){
            if(musicService.isPrimaryPlaying())
                return musicService.getPrimaryPosition();
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Uses the same guards as getPosition, so a paused or unbound player reports duration 0.
     */
    public static int getTrackDuration(){
        if(musicService!=null && serviceBound){
            if(musicService.isPrimaryPlaying())
                return musicService.getPrimaryDuration();
            else
                return 0;
        }
        else
            return 0;
    }

    public static boolean isTrackPlaying(){
        if(musicService!=null && serviceBound)
            return musicService.isPrimaryPlaying();
        else
            return false;
    }

    /**
     * Needs a bound service, since musicService is used without the checks the getters make.
     * Setting wasPlaying lets resumeTrack restart the track.
     */
    public static void pauseTrack(){
        wasPlaying = true;
        musicService.pausePrimary();
    }

    /**
     * Starts the primary player only after pauseTrack or pause has set wasPlaying; otherwise it
     * does nothing.
     */
    public static void resumeTrack(){
        if(wasPlaying){
            musicService.startPrimary();
        }
    }

    /**
     * Skipping clears wasPlaying, so a later resumeTrack does nothing until the next pause.
     */
    public static void nextTrack(){
        musicService.nextPrimary();
        if(wasPlaying)
            wasPlaying = false;
    }

    public static void previousTrack(){
        musicService.previousPrimary();
        if(wasPlaying)
            wasPlaying = false;
    }

    /**
     * Builds a new controller on each call. setPrevNextListeners takes next first, then previous.
     * The controller is anchored to the song list and stays on screen because its hide does
     * nothing.
     */
    private void showController() {
        controller = new TrackMediaController(getActivity());
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextFromController();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousFromController();
            }
        });
        controller.setMediaPlayer(this);
        controller.setAnchorView(getActivity().findViewById(R.id.recyclerview));
        controller.setEnabled(true);
        controller.show();
    }

    /**
     * After a pause, skipping rebuilds the controller and clears wasPlaying, so the controller is
     * redrawn once per pause-then-skip.
     */
    private void nextFromController() {
        musicService.nextPrimary();
        if(wasPlaying){
            showController();
            wasPlaying = false;
        }
    }

    private void previousFromController() {
        musicService.previousPrimary();
        if(wasPlaying){
            showController();
            wasPlaying = false;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only sets up the list view; songs and the adapter are attached later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_one_fragment, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(),
        new RecyclerItemTouchListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // The position refers to the adapter's current, possibly filtered, list, which the
                // service also holds as primaryList, so both pick the same song.
                playSongAt(view, position);

                // preparePrimary sets the title before its asynchronous prepare, so this names the
                // newly chosen song before playback actually starts.
                Toast.makeText(getContext(),"Playing "+MusicService.getPrimaryTitle(),Toast.LENGTH_SHORT).show();
            }

        }));
        return rootView;
    }

    /**
     * Turns single taps on a row into onItemClick calls with that row's position.
     */
    public static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener{
        private OnItemClickListener listener;
        GestureDetector gestureDetector;
        public RecyclerItemTouchListener(Context context, OnItemClickListener listener){
            this.listener=listener;
            // Because onSingleTapUp returns true, onTouchEvent reports true only for the up event
            // of a tap, and drags and scrolls fall through to the list.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e){
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            // Consumes the event only for a tap on a row; touches between rows, or with no
            // listener set, are passed on.
            if(childView != null && listener != null && gestureDetector.onTouchEvent(e)){
                listener.onItemClick(childView, rv.getChildPosition(childView));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        public interface OnItemClickListener{
            public void onItemClick(View view, int position);
        }
    }

    /**
     * Appends every external audio row as a Song(id, title, artist); songs must already exist. The
     * cursor is closed once read. Nothing is added if the query returns null or no rows.
     */
    public void loadSongs() {
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
        //iterate over results if valid
        if(musicCursor!=null && musicCursor.moveToFirst()){
            //get columns
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            //add songs to list
            do {
                final long thisId = musicCursor.getLong(idColumn);
                final String thisTitle = musicCursor.getString(titleColumn);
                final String thisArtist = musicCursor.getString(artistColumn);
                songs.add(new Song(thisId, thisTitle, thisArtist));
            }
            while (musicCursor.moveToNext());
        }
        if(musicCursor!=null) musicCursor.close();
    }

    /**
     * songs must be a new list before loadSongs runs, since loadSongs appends to it.
     * setHasOptionsMenu is what makes onCreateOptionsMenu run for this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        songs = new ArrayList<Song>();
        loadSongs();
        adapter=new SongAdapter(songs);
        recyclerView.setAdapter(adapter);
    }

    /**
     * If the service has not connected yet, musicService is null and the exception is shown as a
     * toast. songSelected is set only when the prepare call returns without throwing.
     */
    public void playSongAt(View view, int index){
        try {
            musicService.setPrimaryIndex(index);
            musicService.preparePrimary();
            if(wasPlaying){
                showController();
                wasPlaying=false;
            }

            songSelected = true;
        }
        catch (Exception e){
            Toast.makeText(getContext(),e.toString(),Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // The null check means binding and starting happen once per fragment instance, not on
        // every onStart. BIND_AUTO_CREATE creates the service if needed, and startService keeps it
        // running apart from the binding until onDestroy stops it.
        if(serviceIntent==null){
            serviceIntent = new Intent(getActivity(), MusicService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.player_menu, menu);
        MenuItem shuffleMenuEntry = menu.findItem(R.id.action_shuffle);
        // The same message appears whether shuffle was turned on or off. Returning false leaves
        // the menu's normal click handling to run.
        shuffleMenuEntry.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                musicService.toggleShuffle();
                Toast.makeText(getContext(),"Shuffle set",Toast.LENGTH_LONG).show();
                return false;
            }
        });
        MenuItem searchMenuEntry = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuEntry);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchMenuEntry,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Closing the search restores the full list to both adapter and service.
                        // primaryIndex is left as it was and now indexes the full list.
                        adapter.setSongs(songs);
                        musicService.setPrimaryList(songs);
                        return true;
                    }
                });
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Runs on every keystroke, and adapter and service always receive the same filtered list so
     * tapped positions line up. If the service isn't connected, the failure is shown as a toast.
     * Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        final List<Song> filteredModelList = filterSongs(songs, query);
        adapter.setSongs(filteredModelList);
        try {
            musicService.setPrimaryList(filteredModelList);
        }
        catch (Exception e){
            Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unbinds and stops the service, then drops the static reference so the guarded getters
        // return defaults.
        getActivity().unbindService(serviceConnection);
        serviceBound=false;
        getActivity().stopService(serviceIntent);
        musicService=null;
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The paused flag lets onResume redisplay the controller only when returning from a pause,
        // not on the first resume.
        paused=true;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(paused){
            showController();
            paused=false;
        }
    }

    /**
     * Controller callbacks use the same guards as the static helpers, so the controller's progress
     * shows 0 while paused.
     */
    @Override
    public int getDuration() {
        if(musicService!=null && serviceBound){
            if(musicService.isPrimaryPlaying())
                return musicService.getPrimaryDuration();
            else
            return 0;}
        else return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(musicService!=null && serviceBound){
            if(musicService.isPrimaryPlaying())
                return musicService.getPrimaryPosition();
            else
                return 0;}
        else return 0;
    }

    /**
     * The position is in milliseconds; a bound service is required.
     */
    @Override
    public void seekTo(int pos) {
        musicService.seekPrimary(pos);
    }

    @Override
    public boolean isPlaying() {
        if(musicService!=null && serviceBound)
            return musicService.isPrimaryPlaying();
        else return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public void pause() {
        // Also sets wasPlaying, so the next skip or tapped song rebuilds the controller.
        wasPlaying=true;
        musicService.pausePrimary();
    }

    @Override
    public void start() {
        musicService.startPrimary();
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
}
