/*
 * Robolectric tests of the launcher screen and the Glide setup. The first test checks that the
 * list shows the six screens' titles in order and that tapping each row starts that screen's
 * activity. The second checks that Glide's manifest parser finds exactly one module, a
 * GlideConfiguration.
 */
package com.lorririx.myapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheSixScreensAndOpensTheTappedOne() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		String[] names = { "Audio286070", "Audio286071", "Audio286073", "Audio286074", "Audio286075", "Audio286077" };
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			// Each expected title is found by resource name, "<screen>_activity_title", so the
			// test breaks if a screen's title string is renamed.
			int title = launcher.getResources().getIdentifier(names[i] + "_activity_title", "string", launcher.getPackageName());
			assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			// getNextStartedActivity pops the intent from the click just made, so each pass of the
			// loop checks only its own row's tap.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals("com.lorririx.myapps." + names[i], started.getComponent().getClassName());
		}
		// setup() also lays the list out, so child 0 is a real row view whose text must be the
		// first screen's title.
		assertEquals(launcher.getString(R.string.Audio286070_activity_title), ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void glideFindsItsModuleInTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
