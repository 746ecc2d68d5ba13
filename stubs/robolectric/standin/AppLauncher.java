/*
 * Stand-in for the phone's home screen and window system: starts the launcher activity that the
 * manifest declares, plays the window system's part for each GLPanel surface, follows the
 * activities that the app starts, then prints the texts of the screen in front and writes a PNG of
 * it to target/screen.png. Run with: mvn -q test -Dtest=AppLauncher
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import remote.iWatchDVR.GLPanel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = null;
		// Follows the activities that the app starts, the way the phone would show them.
		while (intent != null) {
			front = start(intent);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}

		View decor = front.getWindow().getDecorView();
		System.out.println("Screen in front: " + front.getClass().getSimpleName());
		for (String text : texts(decor, new ArrayList<String>()))
			System.out.println("  " + text);

		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		for (GLPanel panel : panels(decor, new ArrayList<GLPanel>())) {
			ShadowNativeGLRender render = Shadow.extract(panel.getRender());
			int[] at = new int[2];
			panel.getLocationInWindow(at);
			if (render.getWidth() > 0)
				canvas.drawBitmap(render.toBitmap(), at[0], at[1], null);
		}
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Starts the activity that the intent names and gives its GL panels their surfaces.
	 */
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (GLPanel panel : panels(activity.getWindow().getDecorView(), new ArrayList<GLPanel>()))
			showSurface(panel);
		return activity;
	}

	/**
	 * The window system's part: the panel's surface is created and sized like the panel.
	 */
	public static void showSurface(GLPanel panel) {
		SurfaceHolder holder = shadowOf(panel).getFakeSurfaceHolder();
		panel.surfaceCreated(holder);
		panel.surfaceChanged(holder, PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
	}

	static List<String> texts(View view, List<String> out) {
		if (!view.isShown())
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	static List<GLPanel> panels(View view, List<GLPanel> out) {
		if (view instanceof GLPanel)
			out.add((GLPanel) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				panels(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
