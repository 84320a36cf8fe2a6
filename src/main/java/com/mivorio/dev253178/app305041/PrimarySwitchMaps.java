/*
 * Holds three int arrays indexed by enum ordinal, each mapping listed constants to case numbers
 * from 1, so a switch can branch on a fixed number. They cover three PlaylistStatus errors, four
 * PlaybackState values and three RepeatMode values, and any unlisted constant keeps 0.
 */
package com.mivorio.dev253178.app305041;

// Ordinal lookup tables for switches over enums
final class PrimarySwitchMaps {
   /**
    * Sized by PlaylistStatus.values(), so each ordinal has a slot; ERROR_SAVING maps to 1,
    * ERROR_LOADING to 2 and ERROR_EXPANDING to 3.
    */
   static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaylistResult = new int[PlaylistStatus.values().length];
   static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
   static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;


   static {
      // Each assignment has its own try, so a constant missing from the enum at run time throws
      // NoSuchFieldError, which is swallowed; that slot stays 0 and the remaining assignments
      // still run.
      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

      // Sized by PlaybackState.values().length; Preparing maps to 1, Stopped 2, Playing 3 and
      // Paused 4.
      $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
         ;
      }

      // RepeatMode gets OFF 1, ONE_TRACK 2 and ALL_TRACKS 3.
      $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = new int[RepeatMode.values().length];

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

   }
}
