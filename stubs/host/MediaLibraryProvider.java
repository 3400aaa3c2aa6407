/*
 * Stand-in for the device's media library, which Robolectric lacks: registered by the host for
 * the authority "media", it answers the audio query with one row a .wav file of its folder. A file
 * named 'Artist - Title.wav' gives that artist and title; a name without ' - ' is all title, with
 * the artist '<unknown>'. The duration is read from the file.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class MediaLibraryProvider extends ContentProvider {
    private File folder;

    public void setFolder(File musicFolder) {
        folder = musicFolder;
    }

    /** The folder's .wav files in name order; a song's _id is its place in this list, from 1. */
    public File[] songFiles() {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    public static long durationMs(File wav) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
            return (long) (format.getFrameLength() * 1000.0 / format.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a readable .wav file: " + wav, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Uri, projection, selection and sort order are ignored here, unlike MediaStore, which applies
     * them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION});
        File[] files = songFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName().substring(0, files[i].getName().length() - 4);
            int dash = name.indexOf(" - ");
            String artist = dash < 0 ? "<unknown>" : name.substring(0, dash);
            String title = dash < 0 ? name : name.substring(dash + 3);
            cursor.addRow(new Object[]{i + 1, title, artist, durationMs(files[i])});
        }
        return cursor;
    }

    /**
     * Null here; MediaStore returns a MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media library is read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is read only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is read only here");
    }
}
