/*
 * Builds the home list and starts the matching screen on a tap. The screen titles come from one
 * string array, and the two store rows are added after them. A tapped title starts the activity
 * named at the same index in a parallel class-name array. The two rows after the titles run the
 * store links.
 */
package com.mivorio.dev137436.app217465;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The root screen "000" named by activity_000_classes: one row per Radio screen, then the two store links.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        // The titles array must match home_screen_classes in length and order, because onItemClick
        // maps a row to a class by its index.
        List<String> rows = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.home_screen_titles)));
        rows.add(getString(R.string.home_market_208688));
        rows.add(getString(R.string.home_market_208689));

        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 3 classes, rows 0 to 2 open screens, row 3 runs the first store link and row 4 the
        // second.
        if (position < screenClasses.length) {
            startActivity(new Intent().setClassName(this, screenClasses[position]));
        } else if (position == screenClasses.length) {
            new Market208688().runIntent(this);
        } else {
            new Market208689().runIntent(this);
        }
    }
}
