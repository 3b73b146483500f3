/*
 * Turns the JSON of a saved playlist file into a ParsedFieldsHolder for PlaylistFile.load. The
 * four text fields are optional and default to empty strings, while the items array and each
 * item's uri and type are required.
 */
package com.teldelor.khaled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the playlist-level fields and the items of a saved playlist file's JSON. */
final class PlaylistParser {

    @SuppressWarnings("unchecked")
    ParsedFieldsHolder parse(JSONObject json) throws JSONException {
        ParsedFieldsHolder fields = new ParsedFieldsHolder(this);
        fields.title = json.optString("title");
        fields.artist = json.optString("artist");
        fields.album = json.optString("album");
        fields.genre = json.optString("genre");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // valueOf throws IllegalArgumentException on an unknown type name, which
            // PlaylistFile.load turns into an IOException, just as it does a JSONException.
            fields.items.add(new AudioItem(item.getString("uri"), item.optString("title"),
                    item.optString("description"), AudioItem.Type.valueOf(item.getString("type")),
                    item.optString("artist"), item.optString("album"), item.optString("year")));
        }
        return fields;
    }
}
