/*
 * Runs two MediaPlayers side by side, each walking its own song list with its own index, shuffle
 * flag and Random. A client binds through LocalBinder, hands over a list and index with the set
 * methods, then calls prepare. Prepare resets the player, loads the MediaStore URI of the chosen
 * song and prepares asynchronously, and onPrepared then starts that player and posts one
 * foreground notification naming both channels. The completion listeners installed by
 * configurePlayers step to the next song when a track ends. Static fields record the last song
 * prepared on each side.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.DorriDex.PlaymyTrack.MainActivity;
import com.DorriDex.PlaymyTrack.R;

import java.util.List;
import java.util.Random;

/**
 * Plays two tracks at once on two MediaPlayers: the primary list goes to the right channel and the
 * secondary list to the left.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * The single binder returned to every client by onBind; its getService gives in-process
     * callers this service instance.
     */
    private final IBinder binder = new LocalBinder();

    private MediaPlayer primaryPlayer;
    private MediaPlayer secondaryPlayer;

    private List<Song> primaryList;
    private List<Song> secondaryList;

    /**
     * Metadata of the song most recently reached by preparePrimary. It is static so the static
     * getters can read it without a binding. It is written before the data source is set, so it
     * can name a track that then fails to load.
     */
    protected static long primarySongId;
    public static Uri primarySongUri;
    protected static String primaryTitle = "";
    protected static String primaryArtist = "";

    protected static long secondarySongId;
    public static Uri secondarySongUri;
    protected static String secondaryTitle = "";
    protected static String secondaryArtist = "";

    /**
     * Positions into primaryList and secondaryList. They are not clamped when a list is replaced,
     * so they can point past its end until the next call to next wraps them.
     */
    private int primaryIndex;
    private int secondaryIndex;

    /**
     * Each side has its own Random, so the two shuffles draw independently.
     */
    private Random primaryRandom;
    private Random secondaryRandom;

    private Intent serviceIntent;

    /**
     * The last notification line for each channel. Each keeps its previous value when the matching
     * title is empty, and notificationText joins the two.
     */
    public String rightText = "";
    public String leftText = "";
    public String notificationText = "";
    /**
     * Only nextPrimary and nextSecondary read these flags; the previous methods always step back
     * by one.
     */
    private boolean shuffle = false;
    private boolean secondaryShuffle = false;
    /**
     * The last plug state seen by headsetReceiver, 0 for unplugged and 1 for plugged; it starts at
     * 0.
     */
    private int headsetState = 0;

    @Override
    public boolean onUnbind(Intent intent) {
        primaryPlayer.stop();
        primaryPlayer.release();
        secondaryPlayer.stop();
        secondaryPlayer.release();
        return false;
    }

    public static String getPrimaryTitle() {
        return primaryTitle;
    }

    public static String getPrimaryArtist() {
        return primaryArtist;
    }

    public static String getSecondaryTitle() {
        return secondaryTitle;
    }

    public static String getSecondaryArtist() {
        return secondaryArtist;
    }

    /**
     * Must run after both players are created, as onCreate does. The partial wake lock keeps the
     * CPU running while a player plays with the screen off, which needs the WAKE_LOCK permission.
     */
    public void configurePlayers() {
        //Primary Player
        primaryPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        //Set stream type
        primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //Set listeners
        primaryPlayer.setOnPreparedListener(this);
        primaryPlayer.setOnCompletionListener(this);
        // MediaPlayer keeps a single completion listener, so this anonymous one replaces the
        // service registered on the line above, and the service's own onCompletion is not called
        // for this player.
        primaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Advances only if the player reports a position past zero. Reset returns the
                // player to idle, and nextPrimary then prepares the following song, which
                // preparePrimary resets once more.
                if(primaryPlayer.getCurrentPosition()>0) {
                    //set up for next song
                    primaryPlayer.reset();
                    nextPrimary();
                }
            }
        });
        primaryPlayer.setOnErrorListener(this);

        //Secondary Player
        secondaryPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        //Set stream type
        secondaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //Set listeners
        secondaryPlayer.setOnPreparedListener(this);
        secondaryPlayer.setOnCompletionListener(this);
        // This replaces the listener set just above, as on the primary side, and advances the
        // left-channel list the same way.
        secondaryPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(secondaryPlayer.getCurrentPosition()>0) {
                    //setup for next song
                    secondaryPlayer.reset();
                    nextSecondary();
                }
            }
        });
        secondaryPlayer.setOnErrorListener(this);
    }

    //set primary index
    public void setPrimaryIndex(int primarySongIndex) {
        primaryIndex = primarySongIndex;
    }

    //set primary list
    public void setPrimaryList(List<Song> primarySongs) {
        primaryList = primarySongs;
    }

    /**
     * Loads primaryList[primaryIndex] into the primary player; playback begins later in
     * onPrepared, not here. Example: a song with id 42 gives EXTERNAL_CONTENT_URI with /42
     * appended.
     */
    public void preparePrimary() {
        //Prepare Primary Player for playback
        try {
            // Resetting first puts the player back in the idle state that setDataSource requires,
            // whatever state the previous track left it in.
            primaryPlayer.reset();

            //Get Song
            Song primarySong = primaryList.get(primaryIndex);

            //Get Data And Metadata
            primaryTitle = primarySong.getTitle();primaryArtist = primarySong.getArtist();
            primarySongId=primarySong.getId();primarySongUri= ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,primarySongId);
            primaryPlayer.setVolume(0, 1);
            primaryPlayer.setDataSource(getApplicationContext(), primarySongUri);
        }
        catch(Exception e){
            // An out-of-range index or an unreadable URI lands here and is only logged; the
            // prepare step below still runs.
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
        try {
            // This call returns at once, and onPrepared starts the track when preparation
            // finishes. An exception here is shown as a toast rather than logged.
            primaryPlayer.prepareAsync();
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }
    }

    //set secondary index
    public void setSecondaryIndex(int secondarySongIndex) {
        secondaryIndex = secondarySongIndex;
    }

    //set secondary list
    public void setSecondaryList(List<Song> secondarySongs) {
        secondaryList = secondarySongs;
    }

    /**
     * Same as preparePrimary, but for secondaryList[secondaryIndex]; it fills the secondary fields
     * instead of the primary ones.
     */
    public void prepareSecondary() {
        //Prepare Secondary Player for playback
        try {
            secondaryPlayer.reset();

            //Get Song
            Song secondarySong = secondaryList.get(secondaryIndex);

            //Get Data And Metadata
            secondaryTitle = secondarySong.getTitle();secondaryArtist = secondarySong.getArtist();
            secondarySongId =secondarySong.getId();secondarySongUri= ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,secondarySongId);
            secondaryPlayer.setVolume(1,0);
            secondaryPlayer.setDataSource(getApplicationContext(), secondarySongUri);
        }
        catch(Exception e){
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
        try {
            secondaryPlayer.prepareAsync();
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }
    }

    //seek primary position
    public void seekPrimary(int position) {
        // The position is in milliseconds, as MediaPlayer.seekTo expects.
        primaryPlayer.seekTo(position);
    }

    public int getPrimaryPosition() {
        // Milliseconds from the start of the current primary track.
        return primaryPlayer.getCurrentPosition();
    }

    //seek secondary position
    public void seekSecondary(int position) {
        secondaryPlayer.seekTo(position);
    }

    public int getPrimaryDuration() {
        return primaryPlayer.getDuration();
    }

    //get play status
    public boolean isPrimaryPlaying() {
        return primaryPlayer.isPlaying();
    }

    public void pausePrimary(){
        primaryPlayer.pause();
    }

    public void startPrimary(){
        primaryPlayer.start();
    }

    /**
     * Lets a client in the same process cast the IBinder from onBind and call the service
     * directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getService(){
            return MusicService.this;
        }
    }

    public int getSecondaryPosition() {
        return secondaryPlayer.getCurrentPosition();
    }

    public int getSecondaryDuration() {
        return secondaryPlayer.getDuration();
    }

    //get play status
    public boolean isSecondaryPlaying() {
        return secondaryPlayer.isPlaying();
    }

    public void pauseSecondary(){
        secondaryPlayer.pause();
    }

    public void startSecondary(){
        secondaryPlayer.start();
    }

    //skip backward
    public void previousPrimary() {
        // Steps back and wraps from the first song to the last: with 5 songs, index 0 becomes 4.
        // Shuffle is not consulted.
        primaryIndex --;
        if(primaryIndex <0) primaryIndex = primaryList.size()-1;
        preparePrimary();
    }

    //skip forward
    public void nextPrimary() {
        // Draws until the pick differs from the current index, so shuffle never replays the same
        // song. With one song or none the loop is skipped and the index stays. Example: 4 songs,
        // current index 2, draws 2 then 0, so the index becomes 0.
        if(shuffle){
            int newSong = primaryIndex;
            while(newSong==primaryIndex && primaryList.size() > 1){
                newSong = primaryRandom.nextInt(primaryList.size());
            }
            primaryIndex = newSong;
        }
        else{
            // In order, wrapping past the end: with 5 songs, index 4 becomes 0.
            primaryIndex ++;
            if(primaryIndex >= primaryList.size()) primaryIndex = 0;
        }
        preparePrimary();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * configurePlayers replaces this listener on both players, so this empty method is not called
     * for them.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
    }

    /**
     * Creates both players at index 0 and wires their listeners before any client can call
     * prepare. The headset receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        //primary
        primaryIndex = 0;
        primaryRandom = new Random();
        primaryPlayer = new MediaPlayer();
        //secondary
        secondaryIndex = 0;
        secondaryRandom = new Random();
        secondaryPlayer = new MediaPlayer();

        configurePlayers();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if(serviceIntent==null){
            serviceIntent = new Intent(this, MusicService.class);
        }

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(headsetReceiver);

        // Passing true also removes the foreground notification posted by onPrepared.
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Resetting returns the failed player to idle so a later prepare can reuse it. Returning
        // false makes MediaPlayer go on to call its completion listener.
        Log.v("MUSIC PLAYER", "Playback Error");
        player.reset();
        return false;
    }

    /**
     * Runs for whichever player finished preparing, since both use this listener. It starts only
     * that player, then rebuilds the notification from both channels' titles.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        //start playback
        player.start();
        //notification
        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification reopens MainActivity. CLEAR_TOP drops any activities above an
        // existing instance, and FLAG_UPDATE_CURRENT refreshes the same PendingIntent.
        PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        if(primaryTitle !="") {
            // substring throws when the title is shorter than 22 characters, and the catch then
            // shows the title in full. A 30-character title becomes its first 22 characters plus
            // two dots.
            try {
                rightText = "R:" + primaryTitle.substring(0, 22)+"..";
            }
            catch (Exception e){
                rightText = "R:" + primaryTitle;
            }
        }
        if(secondaryTitle !="") {
            try {
                leftText = "L:" + secondaryTitle.substring(0, 22)+"..";
            }
            catch(Exception e) {
                leftText = "L:" + secondaryTitle;
            }
        }
        // The right channel comes first, then the left one on a new line.
        notificationText = rightText+"|&|\n"+leftText;
        Notification not;
        // BigTextStyle and build() need API 16; older versions fall back to getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setContentIntent(pendInt)
                    .setSmallIcon(R.mipmap.ic_launcher).setTicker(primaryTitle)
                    .setOngoing(true).setContentTitle("Playing")
                    .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                    .setContentText(notificationText);
            not = builder.build();
        } else {
            builder.setContentIntent(pendInt)
                    .setSmallIcon(R.mipmap.ic_launcher).setTicker(primaryTitle)
                    .setOngoing(true).setContentTitle("Playing")
                    .setContentText(notificationText);
            not = builder.getNotification();
        }


        // Reusing id 1 replaces the same notification on each prepare and keeps the service in the
        // foreground.
        startForeground(1, not);
    }

    /**
     * The same wrap as previousPrimary, applied to the left-channel list.
     */
    public void previousSecondary() {
        secondaryIndex--;
        if(secondaryIndex<0) secondaryIndex = secondaryList.size() -1;
        prepareSecondary();
    }

    /**
     * Mirrors nextPrimary on the secondary list, using secondaryShuffle and its own Random.
     */
    public void nextSecondary() {
        if(secondaryShuffle){
            int newSong = secondaryIndex;
            while(newSong==secondaryIndex && secondaryList.size() > 1){
                newSong = secondaryRandom.nextInt(secondaryList.size());
            }
            secondaryIndex = newSong;
        }
        else{
            secondaryIndex ++;
            if(secondaryIndex >= secondaryList.size()) secondaryIndex = 0;
        }
        prepareSecondary();
    }

    /**
     * Reacts to ACTION_HEADSET_PLUG, whose state extra is 0 for unplugged and 1 for plugged.
     * headsetPlugged changes only on a real transition, but the switch below runs for every
     * broadcast. So each broadcast received while unplugged stops whichever player is playing.
     */
    protected BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        protected boolean headsetPlugged = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (headsetPlugged && intent.getIntExtra("state", 0) == 0) {
                    headsetPlugged = false;
                    headsetState=0;
                } else if (!headsetPlugged && intent.getIntExtra("state", 0) == 1) {
                    headsetPlugged = true;
                    headsetState=1;
                }
            }
            switch (headsetState) {
                case 0:

                    if (isPrimaryPlaying()){
                        // This is stop, not pause, so a stopped track must be prepared again
                        // through prepare, next or previous before it can play.
                        primaryPlayer.stop();
                    }
                    if (isSecondaryPlaying()){
                        secondaryPlayer.stop();
                    }
                    Toast.makeText(getApplication(),"Headsets unplugged STOP",Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(getApplication(),"Headsets plugged GOOD",Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };

    /**
     * Flips primary shuffle. The change takes effect at the next nextPrimary call, including the
     * automatic advance on completion.
     */
    public void toggleShuffle(){
        if(shuffle)
            shuffle = false;
        else
            shuffle = true;
    }
    /**
     * Flips shuffle for the secondary list, read only by nextSecondary.
     */
    public void toggleSecondaryShuffle(){
        if(secondaryShuffle)
            secondaryShuffle = false;
        else
            secondaryShuffle = true;
    }
}
