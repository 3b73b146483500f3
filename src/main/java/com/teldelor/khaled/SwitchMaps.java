package com.teldelor.khaled;

/**
 * Tables mapping enum ordinals to fixed case numbers, so switches over these enums stay correct if
 * constants are reordered.
 */
final class SwitchMaps {
   /**
    * Each array is sized to its enum's constant count. Any ordinal not set below stays 0.
    */
   static final int[] $SwitchMap$com$teldelor$khaled$PlayOrder = new int[PlayOrder.values().length];
   static final int[] $SwitchMap$com$teldelor$khaled$PlaylistResult;
   static final int[] $SwitchMap$com$teldelor$khaled$PlaybackState;
   static final int[] $SwitchMap$com$teldelor$khaled$RepeatMode;

   static {
      // NoSuchFieldError is caught per constant, so if a constant is removed the other entries
      // still load and the missing one maps to 0.
      try {
         $SwitchMap$com$teldelor$khaled$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      // Only the three error results get case numbers. Every other PlaylistResult maps to 0.
      $SwitchMap$com$teldelor$khaled$PlaylistResult = new int[PlaylistStatus.values().length];
      try {
         $SwitchMap$com$teldelor$khaled$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      // Preparing, Stopped, Playing and Paused map to 1 through 4, whatever their declaration
      // order.
      $SwitchMap$com$teldelor$khaled$PlaybackState = new int[PlaybackState.values().length];
      try {
         $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
      $SwitchMap$com$teldelor$khaled$RepeatMode = new int[RepeatMode.values().length];
      try {
         $SwitchMap$com$teldelor$khaled$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$teldelor$khaled$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
