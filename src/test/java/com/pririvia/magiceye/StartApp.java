/*
 * main starts ImageHost on port 0, copies the bound port into the http proxy settings, and runs
 * Screens through JUnitCore so Robolectric can build its Android environment; afterwards the host
 * stops and the process exits by the result. Screens reuses MagicEyeTest's waitFor and
 * waitForItems to wait for each grid and picture, and shoot draws each activity's decor view into
 * a bitmap.
 */
package com.pririvia.magiceye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import imagehost.ImageHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app: the stub image host with stubs/pictures on a free loopback port, the JVM's http
 * proxy pointed at it, and the launcher under Robolectric. It taps each category and the first
 * picture as a person would and writes a PNG of every screen under target/.
 */
public class StartApp
{
	public static void main(String[] args) throws Exception
	{
		HttpServer host = ImageHost.start(0, new File("stubs/pictures"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
		Result[] result = new Result[1];
		// JUnitCore runs on its own thread; join waits for it, and the array carries its result
		// out of the lambda.
		Thread app = new Thread(() -> result[0] = JUnitCore.runClasses(Screens.class));
		app.setDaemon(true);
		app.start();
		app.join();
		host.stop(0);
		result[0].getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Exits with 1 when any step failed, after printing each failure's trace, and with 0
		// otherwise.
		System.exit(result[0].wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public static class Screens
	{
		@Test
		public void start() throws Exception
		{
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			shoot(main, "start");
			for (int id : new int[] { R.id.bt_magiceye, R.id.bt_illustion })
			{
				main.findViewById(id).performClick();
				Intent intent = shadowOf(main).getNextStartedActivity();
				CatagoryActivity grid = Robolectric.buildActivity(CatagoryActivity.class, intent).setup().get();
				MagicEyeTest.waitFor(() -> grid.cAdapter != null);
				// Waits for every item in the category's total, read from the static list, so the
				// screenshot shows a full grid.
				MagicEyeTest.waitForItems(grid, Integer.parseInt(CatagoryActivity.imageData.total));
				shoot(grid, id == R.id.bt_magiceye ? "magiceye" : "illusion");
				// Opens the first picture the way a tap would.
				shadowOf(grid.gridView).performItemClick(0);
				Activity show = Robolectric.buildActivity(ShowActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
				MagicEyeTest.waitFor(() -> show.findViewById(R.id.pb_show).getVisibility() == View.GONE);
				shoot(show, id == R.id.bt_magiceye ? "magiceye-show" : "illusion-show");
				// Only the magic eye grid shows the help icon.
				if (id == R.id.bt_magiceye)
				{
					grid.findViewById(R.id.iv_help).performClick();
					shoot(Robolectric.buildActivity(HelpActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get(), "help");
				}
			}
		}

		static void shoot(Activity activity, String name) throws Exception
		{
			View screen = activity.getWindow().getDecorView();
			// Sized to the decor view, so the PNG covers the whole window.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The target folder must already exist, or the stream throws.
			try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png"))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote target/screen-" + name + ".png");
		}
	}
}
