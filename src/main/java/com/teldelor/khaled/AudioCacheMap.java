/*
 * Keeps cache entries keyed by resource URI, along with the folder their files live in. Each
 * setter goes through entry(), which creates the entry on first write; getters fall back to
 * CacheItem.empty() and add nothing. The shared EMPTY map ignores every write, because entry()
 * returns null for it. A status change calls the listener after the lock is released. The same
 * JSON form is used for the disk file and for parcels, and reading it back turns DOWNLOADING into
 * QUEUED.
 */
package com.teldelor.khaled;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries by resource URI, and the folder of their files. Setting the path or state of
 * an unknown resource creates its entry. It goes to the saver and comes back from the loader as a
 * Parcelable, and is stored as JSON.
 */
final class AudioCacheMap implements CacheStore, Parcelable {
    /** A shared empty map; it ignores writes. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's monitor; every method that touches it is synchronized or runs on a
     * map not yet shared.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Stays "" until set, in which case getTempPath gives "/" followed by the file name.
     */
    private String cacheDirPath = "";
    private CacheListener listener;

    AudioCacheMap() {
    }

    void setCacheDirPath(String cacheDirPath) {
        // EMPTY is shared by all callers, so its folder is never changed.
        if (this != EMPTY) {
            this.cacheDirPath = cacheDirPath;
        }
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        // An unknown key gets CacheItem.empty() and is not stored, so hasItem stays false
        // afterwards.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDirPath;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String resource, int progress) {
        CacheItem item = entry(resource);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** The index is the resource's position in its playlist; the entry is keyed by resource alone. */
    @Override
    public void setStatusAt(String resource, int index, CacheItemState state) {
        setStatus(resource, state);
    }

    @Override
    public void setStatus(String resource, CacheItemState status) {
        // The lock covers only the update. An unchanged status, or the EMPTY map, returns early
        // without calling the listener.
        synchronized (this) {
            CacheItem item = entry(resource);
            if (item == null || item.state == status) {
                return;
            }
            item.state = status;
        }
        if (listener != null) {
            listener.onStatusChanged(resource, status);
        }
    }

    @Override
    public synchronized void setPath(String resource, String path) {
        CacheItem item = entry(resource);
        if (item != null) {
            item.path = path;
        }
    }

    @Override
    public synchronized void setInCache(String resource, boolean inCache) {
        CacheItem item = entry(resource);
        if (item != null) {
            item.inCache = inCache;
        }
    }

    @Override
    public synchronized boolean hasItem(String resource) {
        // Only setters and fromJson add entries; the getters never do.
        return items.containsKey(resource);
    }

    @Override
    public synchronized boolean isCached(String resource) {
        return getItem(resource).inCache;
    }

    @Override
    public synchronized CacheItemState getStatus(String resource) {
        return getItem(resource).state;
    }

    /** The file path, "" for an unknown resource. */
    @Override
    public synchronized String getPath(String resource) {
        return getItem(resource).path;
    }

    /** A name unique to the URI, keeping its extension. */
    @Override
    public String getFileName(String resource) {
        String extension = "";
        int dot = resource.lastIndexOf('.');
        if (dot > resource.lastIndexOf('/')) {
            extension = resource.substring(dot);
        }
        return Integer.toHexString(resource.hashCode()) + "_" + resource.length() + extension;
    }

    @Override
    public String getTempPath(String resource) {
        return cacheDirPath + "/" + getFileName(resource);
    }

    /**
     * Called with the lock held, or on a map that fromJson is still building; it returns null only
     * for EMPTY.
     */
    private CacheItem entry(String resource) {
        if (this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(resource);
        if (item == null) {
            item = new CacheItem();
            items.put(resource, item);
        }
        return item;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry becomes {"path","state","inCache","progress"}, with the state stored by
            // its enum name.
            entries.put(entry.getKey(), new JSONObject().put("path", item.path).put("state", item.state.name())
                    .put("inCache", item.inCache).put("progress", item.progress));
        }
        return new JSONObject().put("cacheDir", cacheDirPath).put("items", entries);
    }

    /** A download that was running when the map was saved is queued again. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // getString, getJSONObject, getBoolean and getInt throw JSONException when a key is
        // missing, and an unknown state name makes valueOf throw IllegalArgumentException. The
        // listener is not restored, so the receiver has to set one.
        map.cacheDirPath = json.getString("cacheDir");
        JSONObject entries = json.getJSONObject("items");
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = entries.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.path = entry.getString("path");
            item.state = CacheItemState.valueOf(entry.getString("state"));
            if (item.state == CacheItemState.DOWNLOADING) {
                item.state = CacheItemState.QUEUED;
            }
            item.inCache = entry.getBoolean("inCache");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map crosses the intent as one JSON string; the listener is not included.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            // Checked JSON errors are rethrown as unchecked, since Parcelable methods cannot
            // declare them.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // This goes through fromJson, so an item that is DOWNLOADING when sent arrives as
                // QUEUED.
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
