package com.teldelor.khaled;

import android.graphics.Color;

/** Parses "#RRGGBB" or "#AARRGGBB"; IllegalArgumentException otherwise. */
final class ColorParser {
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
