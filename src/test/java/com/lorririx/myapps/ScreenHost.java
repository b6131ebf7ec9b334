/*
 * Test helper: does the host's part for the screen tests. The media player knows every data
 * source, the bound AudioService is the one running instance, and the services the screens start
 * are run with the intents they send (StartedServices).
 */
package com.lorririx.myapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

final class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	final StartedServices services = new StartedServices(app);
	final AudioService audioService;

	ScreenHost() throws Exception {
		StandInServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.startService(new Intent(app, AudioService.class));
		services.run();
		audioService = services.get(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent("com.lorririx.myapps.audio.action.START")));
	}

	/** Opens the screen as a user does: its row in the launcher is tapped. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		String title = launcher.getString(launcher.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
				"string", launcher.getPackageName()));
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(title));
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity());
		controller.setup();
		settle();
		return controller;
	}

	/** A looper (the main one, a service's worker) or an AsyncTask still has work. */
	private static boolean busy() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (!shadowOf(looper).isIdle())
				return true;
		}
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
	}

	/** Runs started services, posted work and background tasks until all is quiet. */
	void settle() {
		for (int quiet = 0, round = 0; quiet < 10 && round < 1500; quiet++, round++) {
			if (shadowOf(app).peekNextStartedService() != null || busy())
				quiet = 0;
			services.run();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
