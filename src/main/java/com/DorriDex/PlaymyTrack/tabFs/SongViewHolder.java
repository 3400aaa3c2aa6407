/*
 * Holds one song row. The constructor makes the row clickable and looks up its title and artist
 * views once, and bind fills them from a Song whenever the row is reused.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.DorriDex.PlaymyTrack.R;

public class SongViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView artistView;
    public SongViewHolder(View view) {
        super(view);
        view.setClickable(true);
        titleView = (TextView)view.findViewById(R.id.song_title);
        artistView = (TextView)view.findViewById(R.id.song_artist);
    }

    public void bind(Song song) {
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
    }
}
