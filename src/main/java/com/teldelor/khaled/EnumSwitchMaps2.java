/*
 * Holds lookup tables that map enum ordinals to small case numbers starting at 1, with one table
 * per enum, so that code can switch on a plain int. Entries that are never assigned keep Java's
 * default of 0. Each assignment has its own try block that catches NoSuchFieldError, so if a
 * constant is missing at run time, only that entry stays 0 and the rest of the table still fills.
 */
package com.teldelor.khaled;

/**
 * Maps enum constants to switch case indexes.
 */
final class EnumSwitchMaps2 {
	/**
	 * Each table is sized by values().length, so every ordinal is a valid index. For example,
	 * SHUFFLE's ordinal slot receives 2.
	 */
	static final int[] SHUFFLE_MODE_MAP = new int[PlayOrder.values().length];
	static final int[] ERROR_TYPE_MAP;
	static final int[] PLAYBACK_STATE_MAP;
	static final int[] REPEAT_MODE_MAP;

	static {
		try {
			SHUFFLE_MODE_MAP[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			SHUFFLE_MODE_MAP[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (final NoSuchFieldError ex) {
		}

		// Each table must be allocated before its entries are written, or the writes below would
		// throw a NullPointerException.
		ERROR_TYPE_MAP = new int[PlaylistStatus.values().length];

		try {
			ERROR_TYPE_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			ERROR_TYPE_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			ERROR_TYPE_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (final NoSuchFieldError ex) {
		}

		PLAYBACK_STATE_MAP = new int[PlaybackState.values().length];

		try {
			PLAYBACK_STATE_MAP[PlaybackState.Preparing.ordinal()] = 1;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			PLAYBACK_STATE_MAP[PlaybackState.Stopped.ordinal()] = 2;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			PLAYBACK_STATE_MAP[PlaybackState.Playing.ordinal()] = 3;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			PLAYBACK_STATE_MAP[PlaybackState.Paused.ordinal()] = 4;
		} catch (final NoSuchFieldError ex) {
		}

		REPEAT_MODE_MAP = new int[RepeatMode.values().length];

		try {
			REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (final NoSuchFieldError ex) {
		}

		try {
			REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (final NoSuchFieldError ex) {
		}
	}
}
