/*
 * The start example (not part of the default test run): does the host's part and no more. It
 * starts the stand-in server for the remote hosts, tells the host's media player that every data
 * source is playable, starts the launcher under Robolectric, opens the screen named by
 * -Dscreen=Audio2860NN (if given) by tapping its row, prints the texts on screen and writes a PNG
 * of it to target/.
 *
 *   mvn test -Pstart [-Dscreen=Audio286070]
 */
package com.lorririx.myapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		String screen = System.getProperty("screen", "");
		if (screen.length() > 0) {
			ListView list = (ListView) activity.findViewById(R.id.screen_list);
			String title = activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
					activity.getPackageName()));
			shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(title));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(type, intent).setup().get();
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("On screen (" + activity.getClass().getSimpleName() + "):");
		printTexts(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(picture));
		String file = "target/" + (screen.length() > 0 ? screen : "launcher") + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
