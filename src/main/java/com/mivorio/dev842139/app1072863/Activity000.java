/*
 * Builds the home screen list with one row per class name, each titled from that screen's title
 * string, and a tap starts the class at the tapped position by its full name.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import android.os.Bundle;

/** The home screen: lists the screens named by R.array.activity_000_classes and starts the chosen one. */
public class Activity000 extends MivorioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classNames = getParentClassNamesArray();
        // Row i takes its title from position i of R.array.activity_000_classes, so titles match
        // classNames only when both lists are in the same order.
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = ActivityIdResolver.getActivityName(this, i);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes classNames, which the adapter's rows mirror one to one.
                startActivity(new Intent().setClassName(Activity000.this, classNames[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }
}
