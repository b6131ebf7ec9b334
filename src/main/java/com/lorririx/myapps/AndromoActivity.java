/*
 * Base of the playlist screens. onCreate lets the screen set its layout through the no-argument
 * setContentView hook, installs the layout's toolbar as the action bar and shows the up arrow when
 * the parent screen can be reached; the up arrow then returns to that parent. The other members
 * are hooks with defaults that the screens override.
 */
package com.lorririx.myapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

	public AndromoActivity() {
	}

	/**
	 * The layout is set by the hook before the toolbar is looked up, so the screen finds its views
	 * as soon as this returns. onToolbarSwatchReady is not called here: the screens call their
	 * colour setup themselves once their controls are inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		if (isParentReachable()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	// Hook for the screen's layout; the base sets none.
	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Called with a header colour and its text colour; -1 means no swatch. This app has no swatch
	 * source, so the base never calls it.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	// Analytics hooks; there is no analytics backend and callers discard the result.
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "Activity";
	}

	// Adds no common items; true so the screen's menu shows.
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	/**
	 * The up arrow starts the first parent class, reusing it when it is already in the task, and
	 * closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen can navigate up: only in the "material" style, and only when its
	 * first parent names an activity class that loads and is not the screen itself.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		public boolean canReachParent(AndromoActivity activity, String navigationStyle) {
			if (!"material".equals(navigationStyle)) {
				return false;
			}
			String[] parents = activity.getParentClassNamesArray();
			if (parents.length == 0) {
				return false;
			}
			try {
				Class<?> parent = Class.forName(parents[0]);
				return Activity.class.isAssignableFrom(parent) && parent != activity.getClass();
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}
}
