/*
 * Builds three lookup tables that turn an enum constant's ordinal into a small case number, for
 * branching on PlaylistStatus, PlaybackState and RepeatMode values. Each table has one slot per
 * constant and is filled once, when the class is first used. Listed constants get 1, 2 and 3 (and
 * 4 for PlaybackState) in the order shown, and any other constant keeps 0. Each store sits in its
 * own try, so a constant missing at run time leaves its slot at 0 and the remaining stores still
 * run.
 */
package com.mivorio.dev253178.app305041;

final class SwitchMaps
{
   /**
    * Sized by, and indexed with, PlaylistStatus ordinals; for example, ERROR_LOADING's ordinal
    * maps to 2.
    */
   static final int[] $SwitchMap$com$mivorio$dev253178$app305041$CacheError = new int[PlaylistStatus.values().length];
   static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
   static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;
   static
   {
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$CacheError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$CacheError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$CacheError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      }
      catch(NoSuchFieldError e)
      {
      }
      // Sized to the constant count, so each PlaybackState ordinal has a slot.
      $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
      }
      catch(NoSuchFieldError e)
      {
      }
      $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = new int[RepeatMode.values().length];
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      }
      catch(NoSuchFieldError e)
      {
      }
      try
      {
         $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      }
      catch(NoSuchFieldError e)
      {
      }
   }
}
