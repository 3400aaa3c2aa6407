/*
 * Binds a list of Song objects to RecyclerView rows. onCreateViewHolder inflates the song layout
 * into a SongViewHolder, and onBindViewHolder fills it from the list at that position. The
 * constructor keeps the given list itself, while setSongs copies the new contents into a fresh
 * list and redraws every row.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.DorriDex.PlaymyTrack.R;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter{
    private List<Song> songs;

    public SongAdapter(List<Song> list) {
        songs = list;
    }
    //inflate the view and return holder
    public SongViewHolder createHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.song, parent, false);
        return new SongViewHolder(v);
    }
    //connect the view to the data
    public void bindHolder(SongViewHolder holder, int position) {
        holder.bind(songs.get(position));
    }
    public void setSongs(List<Song> newSongs) {
        songs = new ArrayList<Song>();
        songs.addAll(newSongs);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only SongViewHolder instances.
        bindHolder((SongViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
