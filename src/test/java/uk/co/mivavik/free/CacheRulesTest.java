/*
 * Tests the cache ages by writing content_cache rows whose timestamp is set back a chosen number
 * of minutes. It then either resumes MainActivity or asks appData.needsRefresh directly. Each
 * limit is checked one minute either side: the four-day page at 119 and 121 minutes, the radar
 * pages at 4 and 6, and the current page at 29 and 31.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheRulesTest extends AppTestBase {

	/** Replaces the cached page of a city with one stored the given minutes ago. */
	private void cache(String wmo, String pagekey, String content, int minutesAgo) {
		// Deleting first leaves one row per city and page, so the test never depends on how the
		// app reads duplicate rows.
		sql("delete from content_cache where wmo = ? and pagekey = ?", wmo, pagekey);
		// For 121 minutes the timestamp is now minus 7,260,000 ms; the 1000L makes the product a
		// long.
		sql("insert into content_cache (wmo, pagekey, content, timestamp) values (?, ?, ?, ?)",
				wmo, pagekey, content, System.currentTimeMillis() - minutesAgo * 60 * 1000L);
	}

	private String resumeAndShow() {
		controller.pause().resume();
		runTasks();
		return shownPage();
	}

	@Test
	public void pageComesFromCacheUntilTwoHoursOld() {
		startMain();
		pickCity("Berlin", "10382");
		cache("10382", "4day", "<html>kept</html>", 119);
		assertEquals("<html>kept</html>", resumeAndShow());

		cache("10382", "4day", "<html>kept</html>", 121);
		assertTrue(resumeAndShow().contains("<h2>Berlin</h2><p>4 days</p>"));
	}

	@Test
	public void aStalePageStaysWhenItsDownloadFails() throws Exception {
		startMain();
		pickCity("Berlin", "10382");
		cache("10382", "4day", "<html>kept</html>", 121);
		// With the server stopped the download fails, and the stale page must stay shown; finally
		// starts the server again for later tests.
		stopServer();
		try {
			assertEquals("<html>kept</html>", resumeAndShow());
		} finally {
			startServer();
		}
	}

	/** Ages the radar pages and the current page, and checks which need a refresh. */
	private void ageRadarAndCurrent(int radarMinutes, int currentMinutes, boolean stale) {
		for (String radar : new String[] { "radarland", "radarregion", "radar" }) {
			cache("10382", radar, "", radarMinutes);
		}
		cache("10382", "current", "", currentMinutes);
		// The timestamps are reloaded before asking, since the rows were changed outside the app.
		MainActivity.appData.updateTimestampCache();
		for (String pagekey : new String[] { "radarland", "radarregion", "radar", "current" }) {
			assertEquals(pagekey, stale, MainActivity.appData.needsRefresh(pagekey));
		}
	}

	@Test
	public void radarPagesExpireAfterFiveMinutesAndCurrentAfterThirty() {
		startMain();
		pickCity("Berlin", "10382");
		ageRadarAndCurrent(4, 29, false);
		ageRadarAndCurrent(6, 31, true);
	}

	@Test
	public void aFreshPageIsDownloadedAgainWhenAStoredCityLacksIt() {
		startMain();
		pickCity("Berlin", "10382");
		assertFalse(MainActivity.appData.needsRefresh("4day"));

		// Hamburg has no cached 4day page, so needsRefresh turns true even though Berlin's copy is
		// fresh.
		storeCity("Hamburg", "10147");
		assertTrue(MainActivity.appData.needsRefresh("4day"));
	}
}
