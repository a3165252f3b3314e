/*
 * Shows the screen titles in a plain list and, on a tap, opens the activity class at the same
 * position, found by name in this package.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped. It is the
 * parent screen that Up leads back to (R.array.activity_000_classes).
 */
public class MainActivity extends ListActivity {

    /**
     * Parallel to TITLES: entry i is the class opened for row i, so both arrays must keep the same
     * order and length (eight each).
     */
    private static final String[] SCREENS = {"Audio262698", "Audio262699", "Audio262700",
            "Audio262701", "Audio262702", "Audio262703", "Audio262705", "Audio262706"};
    private static final int[] TITLES = {R.string.Audio262698_activity_title,
            R.string.Audio262699_activity_title, R.string.Audio262700_activity_title,
            R.string.Audio262701_activity_title, R.string.Audio262702_activity_title,
            R.string.Audio262703_activity_title, R.string.Audio262705_activity_title,
            R.string.Audio262706_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are read in TITLES order, so a row's position is also its index into SCREENS.
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class is looked up by name when tapped, so position 3 opens
        // com.velvevel.awing.campursarikoplo.Audio262701.
        startActivity(new Intent().setClassName(this,
                getClass().getPackage().getName() + "." + SCREENS[position]));
    }
}
