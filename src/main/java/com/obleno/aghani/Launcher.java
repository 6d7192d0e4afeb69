/*
 * The entry list: it shows the titles from launcher_pages and maps each row position to a screen
 * or one of two Market pages.
 */
package com.obleno.aghani;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start: lists the app's pages by title and opens the chosen one.
 */
public class Launcher extends SherlockListActivity {

    /**
     * The order must match the first entries of launcher_pages, since a row's position indexes
     * this array.
     */
    private static final Class<?>[] SCREENS = { Audio63144.class, Audio63148.class,
            Audio63153.class, Audio63156.class };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_pages)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // With four screens, rows 0 to 3 open screens, row 4 runs Market56208, and every later row
        // runs Market56209.
        if (position < SCREENS.length)
            startActivity(new Intent(this, SCREENS[position]));
        else if (position == SCREENS.length)
            new Market56208().runIntent(this);
        else
            new Market56209().runIntent(this);
    }
}
