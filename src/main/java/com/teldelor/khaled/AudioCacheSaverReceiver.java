package com.teldelor.khaled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results; only the file named in savingFile is acted on.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
		service = audioCacheService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Saved, cancelled and error outcomes all clear the saving state and start any pending load. A
    // switchCache therefore waits for the save to end, but not for it to succeed.
    if("com.teldelor.khaled.AudioCacheSaver.broadcast.SAVED".equals(action)) {
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      // De-facto error checking
      if(filename == null || !filename.equals(service.savingFile)) return;
      // Rebroadcast
      service.broadcastSaved(filename);
      // Change state
      service.saving = false;
      // savingFile is cleared before startLoad, so a later save of this file is not blocked.
      service.savingFile = "";
      // If there is a pending load, then begin it
      if(service.pendingFile != null && service.pendingFile.length() > 0) {
        // startLoad already clears pendingFile when it matches. The assignment below also clears
        // it when startLoad ignored the file because it was already being loaded.
        service.startLoad(service.pendingFile);
        service.pendingFile = "";
      }
    } else if("com.teldelor.khaled.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      // De-facto error checking
      if(filename == null || !filename.equals(service.savingFile)) return;
      // Rebroadcast
      service.broadcastCancelled(filename);
      // Change state
      service.saving = false;
      service.savingFile = "";
      // If there is a pending load, then begin it
      if(service.pendingFile != null && service.pendingFile.length() > 0) {
        service.startLoad(service.pendingFile);
        service.pendingFile = "";
      }
    } else if("com.teldelor.khaled.AudioCacheSaver.broadcast.ERROR".equals(action)) {
      String filename = intent.getStringExtra("com.teldelor.khaled.extra.FILENAME");
      // De-facto error checking
      if(filename == null || !filename.equals(service.savingFile)) return;
      // Rebroadcast
      service.broadcastError();
      // Change state
      service.saving = false;
      service.savingFile = "";
      // If there is a pending load, then begin it
      if(service.pendingFile != null && service.pendingFile.length() > 0) {
        service.startLoad(service.pendingFile);
        service.pendingFile = "";
      }
    }
	}
}
