package com.teldelor.khaled;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A class to cache downloaded media files.
 *
 * Pairs resource/URI with file path.
 */
public class AudioCacheService extends Service implements CacheStore {

  /**
   * Every CacheStore method delegates to the cache map. The cache is null after onDestroy, so each
   * one then returns an empty item, an empty string, false or NONE, or does nothing, instead of
   * throwing.
   */
  @Override
  public final CacheItem getItem(String key) {
    return cache != null ? cache.getItem(key) : CacheItem.empty();
  }

  @Override
  public final String getCacheDirPath() {
    return cache != null ? cache.getCacheDirPath() : "";
  }

  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setProgress(String resource, int progress) {
    if(cache != null) cache.setProgress(resource, progress);
  }

  @Override
  public final void setStatusAt(String resource, int index, CacheItemState state) {
    if(cache != null) cache.setStatusAt(resource, index, state);
  }

  @Override
  public final void setStatus(String resource, CacheItemState status) {
    if(cache != null) cache.setStatus(resource, status);
  }

  @Override
  public final void setPath(String resource, String path) {
    if(cache != null) cache.setPath(resource, path);
  }

  @Override
  public final void setInCache(String resource, boolean inCache) {
    if(cache != null) cache.setInCache(resource, inCache);
  }

  /**
   * This is replaced outright when a saved cache is loaded, and set to null in onDestroy.
   * startSave casts it to AudioCacheMap, so no other CacheStore kept here can be saved.
   */
  CacheStore cache = new AudioCacheMap();
  CacheListener listener;

  private final Handler handler = new Handler();

  /**
   * Sends broadcast about an error for the indicated file
   *
   * @param errorFile Value sent as the file extra
   */
  final void broadcastErrorFile(String errorFile) {
    // All error broadcasts share one action; receivers tell them apart by the FILE and
    // ERROR_MESSAGE extras.
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FILE", errorFile);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast about an error
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // An empty FILE extra marks an error that is not tied to one file.
    intent.putExtra("com.teldelor.khaled.extra.FILE", "");

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast about an error
   */
  final void broadcastErrorMessage(String resource, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.teldelor.khaled.extra.FILE", resource);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast that saving or loading the cache was cancelled
   *
   * @param downloaded Filename of the cache
   */
  final void broadcastCancelled(String downloaded) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FILENAME", downloaded);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast after cache is loaded
   *
   * @param filename Filename of the cache
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FILENAME", filename);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast after cache is saved
   *
   * @param filename Filename of the cache
   */
  final void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FILENAME", filename);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast about deleting the indicated file
   *
   * @param from Resource URI of the deleted item
   * @param to Path of the file that was deleted
   */
  final void broadcastDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FROM_URI", from);
    intent.putExtra("com.teldelor.khaled.extra.TO_PATH", to);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast about download activity for the indicated file
   *
   * @param downloading URI of the file being downloaded
   * @param downloaded Path of the file that will be downloaded to
   */
  final void broadcastDownloading(String downloading, String downloaded) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FROM_URI", downloading);
    intent.putExtra("com.teldelor.khaled.extra.TO_PATH", downloaded);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast about status change
   *
   * @param resource Resource whose status has changed
   * @param status The new status
   */
  final void broadcastStatusChange(String resource, CacheItemState status) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The state travels as its enum name, so receivers must map it back with valueOf. A null
    // status throws here.
    intent.putExtra("com.teldelor.khaled.extra.STATUS", status.name());
    intent.putExtra("com.teldelor.khaled.extra.FILE", resource);

    sendBroadcast(intent);
  }

  /**
   * Sends broadcast that the indicated file has been downloaded
   *
   * @param downloading URI of the downloaded file
   * @param downloaded Path of the file that was downloaded to
   * @param autoplay Whether or not to start playing when the file is finished downloading
   */
  final void broadcastDownloaded(String downloading, String downloaded, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction("com.teldelor.khaled.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.teldelor.khaled.extra.FROM_URI", downloading);
    intent.putExtra("com.teldelor.khaled.extra.TO_PATH", downloaded);
    intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", autoplay);

    sendBroadcast(intent);
  }

  @Override
  public final boolean hasItem(String resource) {
    return cache != null ? cache.hasItem(resource) : false;
  }

  @Override
  public final boolean isCached(String resource) {
    return cache != null ? cache.isCached(resource) : false;
  }

  @Override
  public final CacheItemState getStatus(String resource) {
    return cache != null ? cache.getStatus(resource) : CacheItemState.NONE;
  }

  @Override
  public final String getPath(String resource) {
    return cache != null ? cache.getPath(resource) : "";
  }

  @Override
  public final String getFileName(String resource) {
    return cache != null ? cache.getFileName(resource) : "";
  }

  @Override
  public final String getTempPath(String resource) {
    return cache != null ? cache.getTempPath(resource) : "";
  }

  /**
   * Caches resource at URI
   *
   * @param uri Path to cache
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
    // A null cache, which is the state after onDestroy, or a null or empty URI refuses the
    // download with false.
    if(cache == null || uri == null || uri.length() <= 0) return false;

    // The shortcut needs the file to still be on disk. If it was removed, the item falls through
    // and is downloaded again to its temp path.
    if(!overwrite && cache.isCached(uri)) { // Already downloaded file
      String downloaded = cache.getPath(uri);

      File file = new File(downloaded);
      if(file.exists()) {
        // Set status
        cache.setStatus(uri, CacheItemState.READY);
        // Broadcast already downloaded
        Intent intent = new Intent();
        intent.setAction("com.teldelor.khaled.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.teldelor.khaled.extra.FROM_URI", uri);
        intent.putExtra("com.teldelor.khaled.extra.TO_PATH", downloaded);
        intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
        return true;
      }
    }

    // Fresh downloads need a network; the cached-file case above does not.
    if(!NetworkUtil.isNetworkAvailable()) return false;

    // Set status
    cache.setStatus(uri, CacheItemState.QUEUED);
    // Create cache directory
    new File(cache.getCacheDirPath()).mkdirs();
    // Set to-path
    String path = cache.getTempPath(uri);
    // The path is stored before the downloader starts, and TO_PATH is read back from the cache, so
    // both agree on the target file.
    cache.setPath(uri, path);
    // Start intent
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.teldelor.khaled.extra.FROM_URI", uri);
    intent.putExtra("com.teldelor.khaled.extra.TO_PATH", cache.getPath(uri));
    intent.putExtra("com.teldelor.khaled.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", autoplay);
    // The downloader is always told not to overwrite. The overwrite argument only decides whether
    // the cached-file shortcut above is skipped.
    intent.putExtra("com.teldelor.khaled.extra.OVERWRITE", false);
    ArrayList<String> unacceptables = new ArrayList<String>();
    unacceptables.add("text/html");
    intent.putStringArrayListExtra("com.teldelor.khaled.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
    startService(intent);

    return true;
  }

  public final boolean deleteItem(String resource) {
    // Returns false unless the item is marked cached; the local file needs no network. True means
    // only that the deletion was handled or started, not that a file was removed.
    if(cache == null || resource == null || resource.length() <= 0 ||
        !cache.isCached(resource)) return false;
    String deleteFile = cache.getPath(resource);
    if(deleteFile != null && deleteFile.length() > 0) {
      File file = new File(deleteFile);
      if(file.exists()) { // Delete the file from storage
        // Deletion runs asynchronously; DeleteCallback receives the resource and path once it
        // ends.
        new FileDeleteTask(new DeleteCallback(this, resource, deleteFile)).execute(deleteFile);
      } else {
        // The file is already gone, so the item is only marked as not cached and READY.
        cache.setInCache(resource, false);
        cache.setStatus(resource, CacheItemState.READY);
      }
    }
    return true;
  }

  /**
   * Finishes download activity for the requested file
   *
   * @param resource Path of the file to finish download
   */
  public final void cancelDownload(String resource) {
    // Only a DOWNLOADING item gets a cancel request sent to FileDownloader; QUEUED and all other
    // states are left as they are.
    if(cache == null || resource == null || resource.length() <= 0) return;
    CacheItemState status = cache.getStatus(resource);
    if(status == CacheItemState.QUEUED) {
      // Queued downloads are left alone
    } else if(status == CacheItemState.DOWNLOADING) {
      Intent intent = new Intent("com.teldelor.khaled.FileDownloader.action.CANCEL",
          null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.teldelor.khaled.extra.FROM_URI", resource);
      startService(intent);
    }
  }

  /**
   * Start saving audiocache
   *
   * @param filename AudioCache to save
   */
  private void startSave(String filename) {
    // A save of the filename already being saved is ignored, so repeated SAVE_CACHE commands start
    // one saver. savingFile is null until onCreate, and equals(null) is false.
    if(filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The whole map is parcelled into the intent, so the saver receives the cache as it is at this
    // call.
    intent.putExtra("com.teldelor.khaled.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    intent.putExtra("com.teldelor.khaled.extra.FILENAME", filename);
    saving = true;
    savingFile = filename;
    startService(intent);
  } // END startSave

  /**
   * Start loading audiocache
   *
   * @param filename AudioCache to load
   */
  final void startLoad(String filename) {
    // This is the same duplicate guard as in startSave, keyed on loadingFile.
    if(filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.teldelor.khaled.extra.FILENAME", filename);
    loading = true;
    loadingFile = filename;
    startService(intent);
    // Loading the pending file fulfils the pending switch, so it is cleared.
    if(filename.equals(pendingFile)) pendingFile = "";
  } // END startLoad

  /**
   * pendingFile is only consumed when a save ends, in AudioCacheSaverReceiver.
   */
  String loadedFile = "";   // Filename of the audiocache that has been loaded
  String pendingFile = ""; // Next audiocache to load once the current one is saved
  boolean saving;     // Whether audiocache is being saved
  String savingFile; // Filename of audiocache being saved
  boolean loading;    // Whether audiocache is being loaded
  String loadingFile;// Filename of audiocache being loaded

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out of these
    // receivers. Apps targeting API 34 or later must pass an export flag, or registration throws.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Switches to the given audiocache, saving the loaded one first
   *
   * @param filename AudioCache to switch to
   */
  public final void switchCache(String filename)   {
    // With no cache loaded, the file loads at once. Otherwise the loaded cache is saved first, and
    // the new one loads when that save ends, whether it succeeds, is cancelled or fails. Switching
    // to the file already loaded only drops any pending switch.
    if(filename == null || filename.length() <= 0) return;
    if(loadedFile == null || loadedFile.length() == 0) {
      startLoad(filename);
    } else {
      if(!filename.equals(loadedFile)) {
        // Load the new cache after the current one is saved
        pendingFile = filename;
        startSave(loadedFile);
      } else {
        pendingFile = "";
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) { return new ServiceBinder(this); }

  /**
   * Returning true makes the system call onRebind rather than onBind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) { return true; }

  @Override
  public void onCreate() {
    // The field initializer normally supplies a map; this covers a null or EMPTY cache.
    if(cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    // The map has no Context, so its folder comes from the service.
    if(cache.getCacheDirPath().length() == 0) ((AudioCacheMap)cache).setCacheDirPath(new File(getFilesDir(), "audio_cache").getPath());
    cache.setListener(new ServiceCacheListener(this));

    // The null checks register each receiver only once, even if onCreate runs again on this
    // instance.
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teldelor.khaled.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.teldelor.khaled.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.teldelor.khaled.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.teldelor.khaled.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver(this);
      if(downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    }

    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teldelor.khaled.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.teldelor.khaled.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.teldelor.khaled.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver(this);
      if(saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        // Saving state starts clear, so the first startSave is not blocked by a stale savingFile.
        saving = false;
        savingFile = "";
      }
    }

    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teldelor.khaled.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.teldelor.khaled.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.teldelor.khaled.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver(this);
      if(loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * Receivers are unregistered first, so the result broadcast of the final save is not handled by
   * this instance and cannot start a pending load.
   */
  @Override
  public void onDestroy() {
    if(downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      // Clearing savingFile lets the final startSave below proceed even if the same file was
      // already being saved.
      savingFile = "";
    }
    if(loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }

    // Save cache
    startSave(loadedFile);

    // The cache is dropped only after startSave above has parcelled it; startSave returns at once
    // on a null cache.
    if(cache != null) cache.setListener((CacheListener)null);
    cache = null;
  }

  /**
   * Handles the commands sent to this service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Callers must send an intent that has an action. START and SET_ITEM only make sure the
    // service is running.
    String action = intent.getAction();
    if(action.equals("com.teldelor.khaled.AudioCache.action.START")) {
    } else if(action.equals("com.teldelor.khaled.AudioCache.action.SAVE_CACHE")) {
      // Get parameters
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      if(filename == null || filename.length() == 0) {
        // A missing or empty FILENAME falls back to the default cache file, for both save and
        // load.
        filename = "com.teldelor.khaled_cache.dat";
      }
      startSave(filename);
    } else if(action.equals("com.teldelor.khaled.AudioCache.action.LOAD_CACHE"))    {
      // Get parameters
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      if(filename == null || filename.length() == 0) {
        filename = "com.teldelor.khaled_cache.dat";
      }
      startLoad(filename);
    } else if(action.equals("com.teldelor.khaled.AudioCache.action.SET_ITEM")) {
    } else if(action.equals("com.teldelor.khaled.AudioCache.action.DOWNLOAD")) {
      // Get parameters
      String uri = intent.getStringExtra("com.teldelor.khaled.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.teldelor.khaled.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.teldelor.khaled.extra.AUTOPLAY", false);
      // Start the downloader service
      startDownload(uri, overwrite, autoplay);
    } else if(action.equals("com.teldelor.khaled.AudioCache.action.DELETE")) {
      // Get parameters
      String uri = intent.getStringExtra("com.teldelor.khaled.extra.FROM_URI");
      // Delete external file
      this.deleteItem(uri);
    }
    // If the process is killed, the service is not recreated until another command arrives.
    return START_NOT_STICKY;
  }
}
