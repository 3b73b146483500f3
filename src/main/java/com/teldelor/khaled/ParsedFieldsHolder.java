/*
 * Field record for a PlaylistParser. Its text fields start as empty strings rather than null, and
 * items starts as an empty mutable list ready to be filled.
 */
package com.teldelor.khaled;

import java.util.ArrayList;
import java.util.List;

final class ParsedFieldsHolder {
    final PlaylistParser owner;
    String album;
    String artist;
    String genre;
    List items;
    String title;

    ParsedFieldsHolder(PlaylistParser parser) {
        this.owner = parser;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.items = new ArrayList();
    }
}
