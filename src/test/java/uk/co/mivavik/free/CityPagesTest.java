/*
 * Drives the main view's button bars with clicks. After each click it checks the page loaded into
 * the WebView, the action bar title and which buttons are disabled. Every click is followed by
 * runTasks, because downloads and page loads run as tasks. The server's pages carry headings such
 * as <h2>Berlin</h2><p>4 days</p>, so contains checks tell which city and page are shown. The
 * button of the page shown and the button of its section are disabled, while the others stay
 * enabled.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class CityPagesTest extends AppTestBase {

	@Test
	public void cityOpensOnFourDaysAndButtonsDownloadPagesForAllCities() {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");

		String page = shownPage();
		assertTrue(page, page.contains("<h2>Berlin</h2><p>4 days</p>"));
		assertEquals("Berlin", activity.getActionBar().getTitle());
		assertFalse(activity.findViewById(R.id.cityButton).isEnabled());
		assertFalse(activity.findViewById(R.id.cityButton4day).isEnabled());
		assertTrue(activity.findViewById(R.id.cityButton8day).isEnabled());
		// Opening a city also saves weather symbol images under files/symbols.
		assertTrue(new File(activity.getFilesDir(), "symbols").list().length > 0);

		// Hamburg is added directly, so the next download has to cover both stored cities.
		storeCity("Hamburg", "10147");
		Button tag = (Button) activity.findViewById(R.id.cityButtonTag);
		assertEquals("12 hours", tag.getText().toString());
		tag.performClick();
		runTasks();
		assertTrue(shownPage().contains("<h2>Berlin</h2><p>12 hours</p>"));
		assertFalse(tag.isEnabled());
		assertTrue(activity.findViewById(R.id.cityButton4day).isEnabled());
		// One click fetches that page for every stored city, so Hamburg's 12-hour page is cached
		// even though only Berlin is shown.
		assertTrue(MainActivity.appData.getCachePage("10147", "12hours").contains("<h2>Hamburg</h2>"));
	}

	@Test
	public void mapsOpenOnOverviewAndPruneStaleImages() throws Exception {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");
		File maps = new File(activity.getFilesDir(), "maps");
		maps.mkdirs();
		// An image named for an old date plays a map left from an earlier day. Opening the maps
		// must delete it and leave only the new overview image.
		File stale = new File(maps, "over_20000101.png");
		stale.createNewFile();

		activity.findViewById(R.id.kartenButton).performClick();
		runTasks();
		assertTrue(shownPage().contains("<h2>Overview</h2><p>Berlin</p>"));
		assertFalse(activity.findViewById(R.id.kartenButton).isEnabled());
		assertFalse(activity.findViewById(R.id.kartenButtonOver).isEnabled());
		assertFalse(stale.exists());
		assertEquals(1, maps.list().length);

		activity.findViewById(R.id.kartenButtonVn).performClick();
		runTasks();
		assertTrue(shownPage().contains("<h2>Precipitation</h2>"));
		assertTrue(maps.list()[0].startsWith("vn_"));
	}

	@Test
	public void radarOpensOnCountryAndSavesImages() {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");

		activity.findViewById(R.id.rainButton).performClick();
		runTasks();
		assertTrue(shownPage().contains("<h2>Country</h2>"));
		assertFalse(activity.findViewById(R.id.radarButtonRadarland).isEnabled());
		activity.findViewById(R.id.radarButtonRadar).performClick();
		runTasks();
		assertTrue(shownPage().contains("<h2>Local</h2>"));
		assertFalse(activity.findViewById(R.id.radarButtonRadar).isEnabled());
		assertTrue(new File(activity.getFilesDir(), "radar").list()[0].startsWith("radar_"));
	}

	@Test
	public void aboutShowsTheStaticPage() {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");

		activity.findViewById(R.id.aboutButton).performClick();
		runTasks();
		assertTrue(shownPage().contains("Weather forecasts for your cities."));
		assertFalse(activity.findViewById(R.id.aboutButton).isEnabled());
	}

	@Test
	public void refreshDownloadsTheCachedPageAgain() {
		MainActivity activity = startMain();
		// With no city stored the refresh has no page to load, so a new dialog asking to add a
		// city must appear instead of the first start's dialog.
		AlertDialog addCity = ShadowAlertDialog.getLatestAlertDialog();
		chooseMenuItem(R.id.action_refresh);
		runTasks();
		assertNotSame(addCity, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.msgGotoAddCity), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		pickCity("Berlin", "10382");
		// Overwriting the cached page marks what the cache serves; only the refresh below replaces
		// it with a download.
		sql("update content_cache set content = ? where pagekey = ?", "<html>kept</html>", "4day");
		controller.pause().resume();
		runTasks();
		assertEquals("<html>kept</html>", shownPage());

		chooseMenuItem(R.id.action_refresh);
		runTasks();
		assertTrue(shownPage().contains("<h2>Berlin</h2><p>4 days</p>"));
	}

	private void fling(View view, float fromX, float toX) {
		long start = SystemClock.uptimeMillis();
		// A horizontal swipe across 280 pixels in 40 ms. Right to left (300 to 20) moves to the
		// next stored city, and left to right moves back to the previous one.
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		runTasks();
	}

	@Test
	public void flingShowsTheNextOrPreviousStoredCity() {
		startMain();
		pickCity("Berlin", "10382");
		storeCity("Hamburg", "10147");
		// The restart loads both stored cities in a fresh process, and the first, Berlin, is
		// shown.
		MainActivity activity = restart();
		assertEquals("Berlin", activity.getActionBar().getTitle());

		View webView = activity.findViewById(R.id.webviewHelp);
		fling(webView, 300, 20);
		assertEquals("Hamburg", activity.getActionBar().getTitle());
		assertTrue(shownPage().contains("<h2>Hamburg</h2><p>4 days</p>"));
		fling(webView, 20, 300);
		assertEquals("Berlin", activity.getActionBar().getTitle());
		assertTrue(shownPage().contains("<h2>Berlin</h2><p>4 days</p>"));
	}
}
