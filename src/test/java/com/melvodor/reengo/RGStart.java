package com.melvodor.reengo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app as Android would, from the launcher activity of
 * the manifest through each activity that the app starts, and writes a PNG of each screen to
 * target/screens. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RGStart {

	@Test
	public void start() throws Exception {
		RGTestSupport.server();
		File dir = new File("target/screens");
		dir.mkdirs();
		Intent intent = RGTestSupport.app().getPackageManager().getLaunchIntentForPackage(RGTestSupport.app().getPackageName());
		int count = 0;
		while (intent != null) {
			Activity activity = __show(intent, dir, ++count);
			if (activity instanceof TabActivity) {
				TabActivity host = (TabActivity) activity;
				__show(shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent(), dir, ++count);
			}
			intent = null;
			for (long end = System.currentTimeMillis() + 3000; intent == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(RGTestSupport.app()).getNextStartedActivity();
			}
		}
		RGTestSupport.tearDown();
	}

	private Activity __show(Intent intent, File dir, int count) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = RGTestSupport.launch(cls, intent);
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s.png", count, cls.getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
		return activity;
	}
}
