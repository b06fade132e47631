/*
 * Titles come from string resources named after each class's simple name. List positions map
 * one-to-one onto classNames, which the click handler uses to start the chosen screen by name.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the station screens named in R.array.activity_000_classes by their titles
 * and opens the chosen one; its options menu opens the settings.
 */
public class LauncherActivity extends ListActivity {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // For "a.b.FooActivity", this gives "FooActivity" and looks up the string
            // FooActivity_activity_title. A name with no dot is kept whole, since lastIndexOf
            // returns -1.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            // getIdentifier returns 0 when there is no such string, and then the bare class name
            // is shown.
            titles[i] = titleId != 0 ? getString(titleId) : simpleName;
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position indexes classNames because titles were built in the same order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.launcher_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.launcher_settings) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
