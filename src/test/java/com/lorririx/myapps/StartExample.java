/*
 * The start example (not part of the default test run): does the host's part and no more
 * (ScreenHost: the stand-in server for the remote hosts, the media player's data sources, the
 * bound playback service), starts the launcher under Robolectric, opens the screen named by
 * -Dscreen=Audio2860NN (if given) by tapping its row, prints the texts on screen and writes a PNG
 * of it to target/.
 *
 *   mvn test -Pstart [-Dscreen=Audio286070]
 */
package com.lorririx.myapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		ScreenHost host = new ScreenHost();
		String screen = System.getProperty("screen", "");
		Activity activity = screen.length() > 0
				? host.open(Class.forName("com.lorririx.myapps." + screen).asSubclass(Activity.class)).get()
				: Robolectric.buildActivity(LauncherActivity.class).setup().get();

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
