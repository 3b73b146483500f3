/*
 * Holds lookup tables that map enum constants of PlayOrder, PlaylistStatus, PlaybackState and
 * RepeatMode to small case numbers by ordinal. Each array has one slot per constant. Listed
 * constants get numbers from 1 upward, and any other constant keeps 0. Each assignment has its own
 * try, so a constant missing at run time raises NoSuchFieldError for that slot only. That slot
 * stays 0 instead of failing class initialization.
 */
package com.teldelor.khaled;

final class SwitchMaps {
   static final int[] SHUFFLE_MODE_MAP = new int[PlayOrder.values().length];
   static final int[] ERROR_TYPE_MAP;
   static final int[] PLAYBACK_STATE_MAP;
   static final int[] REPEAT_MODE_MAP;

   static {
      try {
         // SEQUENTIAL becomes 1 and SHUFFLE becomes 2, whatever their ordinals are.
         SHUFFLE_MODE_MAP[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         SHUFFLE_MODE_MAP[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      // Only the three error results get case numbers. Every other PlaylistStatus maps to 0.
      ERROR_TYPE_MAP = new int[PlaylistStatus.values().length];
      try {
         ERROR_TYPE_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         ERROR_TYPE_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         ERROR_TYPE_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      // Example: PLAYBACK_STATE_MAP[PlaybackState.Paused.ordinal()] is 4 even if Paused is
      // declared first in its enum.
      PLAYBACK_STATE_MAP = new int[PlaybackState.values().length];
      try {
         PLAYBACK_STATE_MAP[PlaybackState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         PLAYBACK_STATE_MAP[PlaybackState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         PLAYBACK_STATE_MAP[PlaybackState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         PLAYBACK_STATE_MAP[PlaybackState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3. Any other RepeatMode constant keeps 0.
      REPEAT_MODE_MAP = new int[RepeatMode.values().length];
      try {
         REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
