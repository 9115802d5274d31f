/*
 * Drives the app under Robolectric against ImageHost serving stubs/pictures, where folder 1 holds
 * blue, green and red and folder 2 holds orange and purple. The JVM's http proxy settings send
 * every request for the host name to the local port, and pointing them at a closed port makes the
 * host look down. Background tasks run on real threads, so waitFor alternately advances the main
 * looper and sleeps until a condition holds. Each test starts a new host and clears static fields
 * of CatagoryActivity, since those outlive an activity.
 */
package com.pririvia.magiceye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import imagehost.ImageHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app's jobs against the stub image host with the pictures in stubs/pictures. */
@RunWith(RobolectricTestRunner.class)
public class MagicEyeTest
{
	/**
	 * Requests reach the local host through the proxy; ImageHost echoes the Host header back, so
	 * list links begin with this, as in HOST_URL + "images/1".
	 */
	static final String HOST_URL = "http://www.imagehost.example/mobile/appvirtualimage/";
	HttpServer host;

	@Before
	public void startHost() throws Exception
	{
		// Port 0 lets the system pick a free port, which hostUp then reads from the bound address.
		host = ImageHost.start(0, new File("stubs/pictures"));
		hostUp(true);
		// These static fields outlive an activity; clearing them makes each test start with
		// nothing loaded.
		CatagoryActivity.idVirtualImage = null;
		CatagoryActivity.idIllustion = null;
	}

	@After
	public void stopHost()
	{
		// Clearing the proxy keeps later code in this JVM from routing through a stopped host.
		host.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Points the JVM's http proxy at the host, or at a closed port. */
	void hostUp(boolean up)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The tests rely on nothing listening on port 1, so every connection fails and the app
		// sees a failed request.
		System.setProperty("http.proxyPort", up ? String.valueOf(host.getAddress().getPort()) : "1");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds, each moving the main looper's clock 20 ms so posted work runs and
		// sleeping 10 ms so background threads progress; about 5 s of real sleep before the assert
		// fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static CatagoryActivity waitForItems(CatagoryActivity a, int count) throws InterruptedException
	{
		// Waits for the thumbnails too: hmBitmap must hold one bitmap per listed item, not just
		// the list being in the adapter.
		waitFor(() -> a.cAdapter != null && a.cAdapter.getCount() == count && a.cAdapter.hmBitmap.size() == count);
		return a;
	}

	static ActivityController<CatagoryActivity> catagory(boolean isVirtualImage)
	{
		Intent intent = new Intent().putExtra("isVirtualImage", isVirtualImage);
		return Robolectric.buildActivity(CatagoryActivity.class, intent).setup();
	}

	static List<String> descriptions(CatagoryActivity a)
	{
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.cAdapter.getCount(); i++)
			out.add(((ImageData.ImageItem) a.cAdapter.getItem(i)).description);
		return out;
	}

	@Test
	public void launcherStartsEachCategory()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		for (int id : new int[] { R.id.bt_magiceye, R.id.bt_illustion })
		{
			// Clicking records the started intent on the shadow without running the new activity.
			main.findViewById(id).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(CatagoryActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(id == R.id.bt_magiceye, started.getBooleanExtra("isVirtualImage", false));
		}
		assertEquals("Illusion", ((TextView) main.findViewById(R.id.bt_illustion)).getText().toString());
	}

	@Test
	public void magicEyeFillsGridWithThumbnails() throws Exception
	{
		CatagoryActivity a = catagory(true).get();
		waitFor(() -> a.cAdapter != null);
		// The thumbnail thread leaves the adapter's list to the UI thread, which notifies the grid.
		for (int i = 0; i < 500 && !a.mHandler.hasMessages(CatagoryActivity.hc_notifygridview); i++)
			Thread.sleep(10);
		// No looper time has passed since the notify message was queued, so the adapter must still
		// be empty: the list reaches it only when the UI thread handles that message.
		assertEquals(0, a.cAdapter.getCount());
		waitForItems(a, 3);
		// Items come in file-name order, since ImageHost sorts the folder.
		assertEquals(List.of("blue", "green", "red"), descriptions(a));
		assertEquals(View.GONE, a.pb_load.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_help).getVisibility());
		TextView title = a.findViewById(R.id.tv_title);
		assertEquals("Magic Eye", title.getText().toString());
		assertNotSame(Typeface.DEFAULT, title.getTypeface());
		// ImageHost halves each picture for its thumbnail, so the 200-wide pictures arrive 100
		// wide.
		for (Bitmap bm : a.cAdapter.hmBitmap.values())
			assertEquals(100, bm.getWidth());
	}

	@Test
	public void illusionAsksForItsOwnIdAndHidesHelp() throws Exception
	{
		CatagoryActivity a = waitForItems(catagory(false).get(), 2);
		assertEquals(List.of("orange", "purple"), descriptions(a));
		assertEquals("Illusion", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// The help icon shows only in the magic eye category.
		assertEquals(View.GONE, a.findViewById(R.id.iv_help).getVisibility());
	}

	@Test
	public void loadFailDialogRetriesUntilHostAnswers() throws Exception
	{
		// Closed before the activity exists, so its first request fails.
		hostUp(false);
		CatagoryActivity a = catagory(true).get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Load fail", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		hostUp(true);
		// With the host back, the positive button must retry and fill the grid.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForItems(a, 3);
	}

	@Test
	public void reopenedCategoryUsesStoredListAndCachedThumbnails() throws Exception
	{
		ActivityController<CatagoryActivity> first = catagory(true);
		// Copied out before destroy so the bitmaps can still be checked once the activity is gone.
		List<Bitmap> bitmaps = new ArrayList<>(waitForItems(first.get(), 3).cAdapter.hmBitmap.values());
		first.pause().stop().destroy();
		for (Bitmap bm : bitmaps)
			assertTrue(bm.isRecycled());

		// With the host down, the reopened grid must get its list and thumbnails from what the
		// first activity stored; no dialog shows that no request failed.
		hostUp(false);
		CatagoryActivity again = waitForItems(catagory(true).get(), 3);
		assertEquals(List.of("blue", "green", "red"), descriptions(again));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loadedBitmapsAreCachedInHSImages() throws Exception
	{
		CatagoryActivity a = catagory(false).get();
		String link = HOST_URL + "images/2/orange.png";
		assertEquals(200, a.f_loadbitmap(a, link).getWidth());
		hostUp(false);
		// The same link still answers with the host down, so the bitmap comes from what the first
		// call stored.
		assertEquals(200, a.f_loadbitmap(a, link).getWidth());
		// A picture never loaded has no stored copy and gives null while the host is down.
		assertNull(a.f_loadbitmap(a, HOST_URL + "images/2/purple.png"));

		for (String l : new String[] { link, HOST_URL + "images/2/purple.png" })
		{
			ImageView iv = new ImageView(a);
			// A 1-by-1 placeholder, so the check below can tell the callback replaced it.
			iv.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			Object[] delivered = new Object[2];
			new HSLoadImage(l, iv, a)
			{
				@Override
				public void onLoadImageFinish(Bitmap bm, String image_link, ImageView v)
				{
					super.onLoadImageFinish(bm, image_link, v);
					delivered[0] = Looper.myLooper() == Looper.getMainLooper();
					delivered[1] = bm;
				}
			};
			waitFor(() -> delivered[0] != null);
			assertEquals(true, delivered[0]);
			Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
			assertSame(delivered[1], shown);
			// Only the stored orange link may yield the 200-wide picture; purple, with the host
			// down, must not.
			assertEquals(l.equals(link), shown != null && shown.getWidth() == 200);
		}
	}

	@Test
	public void scrollToEndAppendsNextPage() throws Exception
	{
		ActivityController<CatagoryActivity> c = Robolectric.buildActivity(CatagoryActivity.class);
		// Set before setup so requests ask for pages of 2: of 3 pictures, page 0 holds blue and
		// green and page 1 holds red.
		c.get().numberiteminpage = 2;
		CatagoryActivity a = waitForItems(c.setup().get(), 2);
		AbsListView.OnScrollListener scroll = shadowOf(a.gridView).getOnScrollListener();
		scroll.onScrollStateChanged(a.gridView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> a.gridView.getCount() == 3);
		assertEquals(List.of("blue", "green", "red"), descriptions(a));
		assertEquals(1, a.page);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The grid now holds all 3 of total, so another idle scroll must add nothing and leave
		// page at 1.
		scroll.onScrollStateChanged(a.gridView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Twenty rounds of sleep and idle give any request started by mistake time to land.
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, a.gridView.getCount());
		assertEquals(1, a.page);
	}

	@Test
	public void thumbnailTapShowsFullPicture() throws Exception
	{
		CatagoryActivity a = waitForItems(catagory(true).get(), 3);
		// Tapping position 1 stores the index statically for ShowActivity.
		shadowOf(a.gridView).performItemClick(1);
		assertEquals(1, CatagoryActivity.index);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), started.getComponent().getClassName());

		ShowActivity show = Robolectric.buildActivity(ShowActivity.class, started).setup().get();
		waitFor(() -> show.findViewById(R.id.pb_show).getVisibility() == View.GONE);
		assertEquals("green", ((TextView) show.findViewById(R.id.tv_description)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
		// 200 wide means the full picture, not the 100-wide thumbnail.
		assertEquals(200, shown.getWidth());
		assertEquals(0xff1ea03c, shown.getPixel(100, 150));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void helpButtonOpensScaledHelpInAssetFont() throws Exception
	{
		CatagoryActivity a = waitForItems(catagory(true).get(), 3);
		a.findViewById(R.id.iv_help).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		LinearLayout body = help.findViewById(R.id.ll_body);
		assertEquals(720, body.getWidth());
		assertEquals(1080, body.getHeight());
		Typeface font = ((TextView) help.findViewById(R.id.help_tv_title)).getTypeface();
		assertNotSame(Typeface.DEFAULT, font);
		// Nine text views, each in the title's font and each with text.
		assertEquals(9, body.getChildCount());
		for (int i = 0; i < body.getChildCount(); i++)
		{
			TextView tv = (TextView) body.getChildAt(i);
			assertSame(font, tv.getTypeface());
			assertFalse(tv.getText().toString().isEmpty());
		}
	}

	@Test
	public void serverConnectReadsListsAndRejectsTheRest() throws Exception
	{
		// Page s=1 of size t=2 covers file indices 2 up to min(3, 4), so only red, the third file,
		// with id 3.
		ImageData list = fetch(HOST_URL + "virtualimage.php?action=hsgetgmages&s=1&t=2&id=1");
		// total is a string and counts every file in the folder, not just this page.
		assertEquals("3", list.total);
		assertEquals(HOST_URL + "images/1", list.link);
		assertEquals(HOST_URL + "thumbs/1", list.thumbnail);
		assertEquals(1, list.images.size());
		ImageData.ImageItem red = list.images.get(0);
		assertEquals(3, red.id);
		assertEquals("red.png", red.linkimage);
		assertEquals("red.png", red.linkthumbnail);
		assertEquals("red", red.description);

		// There is no folder 9, so the host answers 404, the connection throws and the task gives
		// null.
		assertNull(fetch(HOST_URL + "virtualimage.php?action=hsgetgmages&s=0&t=2&id=9"));
		// A PNG body is not JSON, so parsing fails and the result is null.
		assertNull(fetch(HOST_URL + "images/1/red.png"));
	}

	static ImageData fetch(String url) throws Exception
	{
		// One-element arrays let the anonymous callback hand its result back; the separate flag is
		// needed because null is a valid result.
		ImageData[] result = new ImageData[1];
		boolean[] finished = new boolean[1];
		new ServerConnect()
		{
			@Override
			public void F_Finish(ImageData idResult)
			{
				result[0] = idResult;
				finished[0] = true;
			}
		}.execute(url);
		// F_Finish runs on the main looper, so it runs only as waitFor idles that looper.
		waitFor(() -> finished[0]);
		return result[0];
	}
}
