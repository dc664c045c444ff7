package com.tortenor.pocketterco.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A temporary singleton holder for passing a list of Audio objects
 * from one component to another.
 */
public class PlaylistHolder {
    /**
     * Created eagerly when the class loads, so every caller shares this one holder.
     */
    private static final PlaylistHolder instance = new PlaylistHolder();
    private List<Audio> playlist;

    private PlaylistHolder() {
        // Private constructor to enforce singleton
    }

    public static PlaylistHolder getInstance() {
        return instance;
    }

    /**
     * A null list throws from the ArrayList constructor. Because the list is copied, later changes
     * to the caller's list are not seen here.
     */
    public void setPlaylist(List<Audio> playlist) {
        // Store a copy of the list.
        this.playlist = new ArrayList<>(playlist);
    }

    /**
     * Retrieves the playlist and immediately clears it from the holder
     * so it can't be accidentally reused.
     * @return The list of Audio objects, or null if it has already been consumed or was never set.
     */
    public List<Audio> consumePlaylist() {
        List<Audio> consumedPlaylist = this.playlist;
        this.playlist = null; // Clear after consuming.
        return consumedPlaylist;
    }
}
