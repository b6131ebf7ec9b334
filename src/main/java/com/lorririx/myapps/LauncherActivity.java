/*
 * The app's start: lists the six playlist screens by their titles and opens the one tapped.
 */
package com.lorririx.myapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The tapped position indexes both the titles array and SCREENS, so the two must list the screens
 * in the same order: position 2 shows the Audio286073 title and opens Audio286073.
 */
public class LauncherActivity extends AppCompatActivity {

	static final Class<?>[] SCREENS = { Audio286070.class, Audio286071.class, Audio286073.class, Audio286074.class,
			Audio286075.class, Audio286077.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);

		String[] titles = { getString(R.string.Audio286070_activity_title),
				getString(R.string.Audio286071_activity_title), getString(R.string.Audio286073_activity_title),
				getString(R.string.Audio286074_activity_title), getString(R.string.Audio286075_activity_title),
				getString(R.string.Audio286077_activity_title) };
		ListView list = (ListView) findViewById(R.id.screen_list);
		// simple_list_item_1 shows each title as a single text row.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The launcher does not finish, so Back from the opened screen returns to this
				// list.
				startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
			}
		});
	}
}
