/*
 * Shows the launcher_labels array as a plain list and, on a tap, opens the entry at the same index
 * of launcher_names through ActivityLauncher, passing its label along.
 */
package com.teldelor.khaled;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start screen: lists the playlist screens and opens the one that is tapped.
 */
public class Launcher extends SherlockListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_labels)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The two arrays are matched by position, so they must keep the same order and length; a
        // shorter names array throws on the last rows.
        ActivityLauncher.launchNamedActivity(this,
                getResources().getStringArray(R.array.launcher_names)[position],
                getResources().getStringArray(R.array.launcher_labels)[position]);
    }
}
