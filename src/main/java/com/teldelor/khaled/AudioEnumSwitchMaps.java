package com.teldelor.khaled;

/**
 * Maps enum ordinals to case numbers starting at 1, so switches over these enums stay correct when
 * constants are reordered.
 */
final class AudioEnumSwitchMaps
{

    AudioEnumSwitchMaps()
    {
    }

    /**
     * Each array is sized from values(), so every ordinal is a valid index; slots left at 0 match
     * no case.
     */
    static final int $SwitchMap$com$teldelor$khaled$PlayOrder[] = new int[PlayOrder.values().length];
    static final int $SwitchMap$com$teldelor$khaled$PlaylistError[];
    static final int $SwitchMap$com$teldelor$khaled$PlaybackState[];
    static final int $SwitchMap$com$teldelor$khaled$RepeatMode[];

    static 
    {
        // NoSuchFieldError is ignored per constant, so a missing constant leaves its slot at 0
        // instead of failing class initialisation.
        try
        {
            $SwitchMap$com$teldelor$khaled$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        // Example: PlaylistStatus.ERROR_EXPANDING maps to case 3 whatever its ordinal is.
        $SwitchMap$com$teldelor$khaled$PlaylistError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$teldelor$khaled$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        $SwitchMap$com$teldelor$khaled$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$teldelor$khaled$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$teldelor$khaled$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
    }
}
