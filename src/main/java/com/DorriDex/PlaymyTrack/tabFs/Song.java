/*
 * Carries a song's media-store id, title and artist. All three are set once in the constructor and
 * have getters but no setters.
 */
package com.DorriDex.PlaymyTrack.tabFs;

/**
 * One audio row of the device's media library.
 */
public class Song {
    private long id;
    private String title;
    private String artist;

    public Song(long songId, String songTitle, String songArtist) {
        id = songId;
        title = songTitle;
        artist = songArtist;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }
}
