package com.teldelor.khaled;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from a screen's four parallel track arrays (files, titles, descriptions,
 * types): item i takes element i of each.
 */
final class PlaylistExpander {
    private String path = "";
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClass = "";

    PlaylistExpander(Context context) {
    }

    /** The asset folder of the playlist, e.g. "Audio67936/playlist_486698_503402_67936"; also its id. */
    PlaylistExpander setPath(String path) {
        this.path = path;
        return this;
    }

    PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        files = context.getResources().getStringArray(filesResId);
        titles = context.getResources().getStringArray(titlesResId);
        descriptions = context.getResources().getStringArray(descriptionsResId);
        types = context.getResources().getStringArray(typesResId);
        return this;
    }

    PlaylistExpander setLoadPolicy(LoadPolicy loadPolicy) {
        return this;
    }

    PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistExpander setOwnerClass(String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    /** The playlist, or null when the arrays don't line up or name an unknown track type. */
    Playlist build() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i]), "", "", ""));
            }
        } catch (RuntimeException e) {
            return null;
        }
        Playlist playlist = new Playlist(path, path, "", "", "", "", ownerClass, items);
        playlist.setPlayOrder(playOrder);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        playlist.setRepeatMode(repeatMode);
        return playlist;
    }
}
