package com.teldelor.khaled;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen in list order, with the current track, the play order and the repeat
 * mode. A shuffle changes the order tracks play in, not their list positions, so a list row's
 * position is always its track index.
 */
final class Playlist {
    private final String id;
    private final String folder;
    private final String title;
    private final String artist;
    private final String album;
    private final String genre;
    private final String owner;
    private final List<AudioItem> items;
    /** Track indexes in play order. */
    private int[] order;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist(String id, String folder, String title, String artist, String album, String genre,
            String owner, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.owner = owner;
        this.items = new ArrayList<AudioItem>(items);
        this.order = sequentialOrder();
    }

    /** True when the track types hold an entry that the playlist manager must expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    String getId() {
        return id;
    }

    /** The asset path the playlist was built from; asset tracks open as folder + "/" + uri. */
    String getFolder() {
        return folder;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getGenre() {
        return genre;
    }

    /** The class name of the screen that owns the playlist. */
    String getOwner() {
        return owner;
    }

    List<AudioItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URI of the item at the index, the key the cache knows it by; null for an invalid index. */
    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** SEQUENTIAL restores list order; SHUFFLE keeps the order until shuffle() is called. */
    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        if (playOrder == PlayOrder.SEQUENTIAL) {
            order = sequentialOrder();
        }
    }

    /** A new random play order that holds every track once. */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int index : sequentialOrder()) {
            shuffled.add(index);
        }
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it; after
     * the last track only ALL_TRACKS wraps to the first. Returns false when it stays.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the last. */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == -1) {
            currentIndex = order[0];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /** The same logical playlist: same id and the same tracks in the same list positions. */
    boolean matches(Playlist other) {
        if (other == null || !id.equals(other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same playlist object. */
    boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /** Both play their tracks in the same order, so one shuffle serves both. */
    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    private int positionOf(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int[] sequentialOrder() {
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }
}
