/*
 * Holds tables from enum ordinals to fixed case numbers, so a switch on TABLE[value.ordinal()]
 * gets the same number for a constant wherever that constant sits in its enum. Each table has one
 * slot per enum constant, sized when the class loads. A constant that is not listed keeps the
 * default 0, which matches no numbered case. Each assignment has its own NoSuchFieldError catch,
 * so a missing constant leaves just its slot at 0 and class initialisation still succeeds.
 */
package com.teldelor.khaled;

final class AudioEnumSwitchMaps
{

    AudioEnumSwitchMaps()
    {
    }

    /**
     * Only this table is created in its declaration; the other three are created inside the static
     * block.
     */
    static final int SHUFFLE_MODE_MAP[] = new int[PlayOrder.values().length];
    static final int ERROR_TYPE_MAP[];
    static final int PLAYBACK_STATE_MAP[];
    static final int REPEAT_MODE_MAP[];

    static 
    {
        try
        {
            // Example: with SEQUENTIAL at ordinal 0 and SHUFFLE at 1, the table is {1, 2}; a
            // third, unlisted constant would read 0.
            SHUFFLE_MODE_MAP[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            SHUFFLE_MODE_MAP[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        // Example: PlaylistStatus.ERROR_EXPANDING maps to case 3 whatever its ordinal is.
        ERROR_TYPE_MAP = new int[PlaylistStatus.values().length];
        try
        {
            ERROR_TYPE_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            ERROR_TYPE_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            ERROR_TYPE_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        PLAYBACK_STATE_MAP = new int[PlaybackState.values().length];
        try
        {
            PLAYBACK_STATE_MAP[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            PLAYBACK_STATE_MAP[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            PLAYBACK_STATE_MAP[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            PLAYBACK_STATE_MAP[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        REPEAT_MODE_MAP = new int[RepeatMode.values().length];
        try
        {
            REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
    }
}
