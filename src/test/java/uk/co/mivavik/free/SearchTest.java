/*
 * Runs SearchActivity with the Intent the action bar would send. It checks the listed matches, the
 * toasts for bad queries, the XML reading behind the results and how a pick changes the stored
 * cities. Each search builds a new SearchActivity and runs its task to the end before the list is
 * read. After a pick, the main activity is paused and resumed so that it loads the chosen city.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SearchTest extends AppTestBase {

	/** Sends the query as the action bar's SearchView does, and lets the search run. */
	private SearchActivity search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		runTasks();
		return activity;
	}

	/** Picks the first city listed and returns to the main view. */
	private void pickFirst(SearchActivity search) {
		ListView list = search.getListView();
		shadowOf(list).performItemClick(0);
		assertTrue(search.isFinishing());
		controller.pause().resume();
		runTasks();
	}

	@Test
	public void searchListsMatchingCitiesAndAPickShowsIt() {
		MainActivity activity = startMain();
		// "BURG" matches Hamburg regardless of case, and Hamburg is the only match listed.
		SearchActivity search = search("BURG");
		ListView list = search.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Hamburg", list.getAdapter().getItem(0));

		pickFirst(search);
		assertEquals("Hamburg", activity.getActionBar().getTitle());
		assertTrue(shownPage().contains("<h2>Hamburg</h2><p>4 days</p>"));
	}

	@Test
	public void emptyQueryNoMatchOrNoConnectionGivesAMessage() {
		startMain();
		// An unknown name is searched and gives an empty list. A blank query is stopped before any
		// request, and offline the selfcheck fails first.
		assertTrue(search("xyz").isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgSearchNoMatch), ShadowToast.getTextOfLatestToast());
		assertTrue(search(" ").isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgSearchEmptyQuery), ShadowToast.getTextOfLatestToast());
		goOffline();
		assertTrue(search("Berlin").isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgSearchOffline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cityNameAndWmoAreReadFromCdataAndSplitText() {
		// The name mixes plain text with a CDATA section, so the expected value needs both text
		// parts joined.
		Element city = XMLParser.XMLfromString("<city><name>Frankfurt <![CDATA[am Main]]></name><wmo><![CDATA[10637]]></wmo></city>").getDocumentElement();
		assertEquals("Frankfurt am Main", XMLParser.getValue(city, "name"));
		assertEquals("10637", XMLParser.getValue(city, "wmo"));
	}

	@Test
	public void androidsOwnXmlParserReadsAPlainDocument() {
		// The property makes DocumentBuilderFactory load the Apache Harmony parser that Android
		// ships. Clearing it afterwards gives later tests the default again.
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
		try {
			Document doc = XMLParser.XMLfromString("<a>x</a>");
			assertNotNull(doc);
			assertEquals("x", doc.getDocumentElement().getTextContent());
		} finally {
			System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
		}
	}

	@Test
	public void freeEditionKeepsOneCityAndAStoredCityKeepsItsCache() {
		startMain();
		pickFirst(search("Berlin"));
		// Marks Berlin's cached page, so the second search for the same city in lower case shows
		// that the stored city's cache was kept and not downloaded again.
		sql("update content_cache set content = ? where wmo = ?", "<html>kept</html>", "10382");
		pickFirst(search("berlin"));
		assertEquals("<html>kept</html>", shownPage());

		// Picking a different city leaves exactly one stored: Köln in place of Berlin.
		pickFirst(search("Köln"));
		assertEquals(1, MainActivity.appData.getCities().size());
		assertFalse(MainActivity.appData.checkLocationExists("10382"));
		assertTrue(shownPage().contains("<h2>Köln</h2>"));
	}

	@Test
	public void manifestMakesSearchActivityMainActivitysSearchable() throws Exception {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		// MainActivity's default_searchable meta-data names .SearchActivity, and a search Intent
		// for the app's package resolves to SearchActivity.
		assertEquals(".SearchActivity", packageManager.getActivityInfo(main, PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable"));
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(SearchActivity.class.getName(), packageManager.resolveActivity(search, 0).activityInfo.name);
	}
}
