/*
 * Shows a list of station titles and, on a tap, starts the screen whose class name sits at the
 * same index in a parallel string array. The title array feeds the list adapter, and the
 * class-name array is kept for the click handler.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The stations' parent ("activity 000") and the app's launcher: lists the station screens by
 * their titles and opens the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {
    private String[] stationClasses;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Filled before the click listener is attached, so every tap finds it set. It must hold at
        // least as many entries as station_titles, in the same order, because the row position
        // indexes it directly.
        stationClasses = getResources().getStringArray(R.array.station_classes);
        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.station_row, R.id.station_title,
                getResources().getStringArray(R.array.station_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A class name that does not load is rethrown as an unchecked IllegalStateException
            // instead of being ignored.
            startActivity(new Intent(this, Class.forName(stationClasses[position])));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
