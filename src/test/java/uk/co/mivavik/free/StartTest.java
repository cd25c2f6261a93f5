/*
 * Checks the first start and the init data from the server: the localized strings, the about page
 * and the add-city dialog. It also checks that a failed init is tried again on resume and that a
 * new device language fetches the data again. The last test checks the header banner once a city
 * is shown online.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartLoadsInitDataAndOffersToAddCity() {
		MainActivity activity = startMain();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		assertTrue(AppData.fullInitLoaded);
		assertEquals("City", MainActivity.appData.getLocalizedString("city"));
		assertEquals("4 days", MainActivity.appData.getLocalizedString("4day"));
		assertTrue(MainActivity.appData.getAboutPage().contains("Weather forecasts for your cities."));
		assertEquals(activity.getString(R.string.defaultHeaderText), activity.getActionBar().getTitle());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msgGotoAddCity), shadowOf(dialog).getMessage().toString());
		// Accepting the dialog expands the search field, which is why the menu was created before
		// the dialog is answered.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(menu.findItem(R.id.action_search).isActionViewExpanded());
	}

	@Test
	public void initThatFailsEndsInTheNetworkSettingsDialogAndIsTriedAgainOnResume() throws Exception {
		stopServer();
		try {
			MainActivity activity = startMain();
			// With the server stopped, init fails and the flag stays false; finally starts the
			// server again before the resume tries once more.
			assertFalse(AppData.fullInitLoaded);
			assertEquals(activity.getString(R.string.msgOfflineForwardToNetworkSettings),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			startServer();
		}
		controller.pause().resume();
		runTasks();
		assertTrue(AppData.fullInitLoaded);
	}

	@Test
	public void newDeviceLanguageFetchesInitDataAgain() {
		startMain();
		pickCity("Berlin", "10382");
		// Switching the qualifiers to German and passing a configuration change makes MainActivity
		// store de under LANG and reload its labels and pages in German.
		RuntimeEnvironment.setQualifiers("de");
		controller.configurationChange();
		runTasks();

		MainActivity activity = controller.get();
		assertEquals("de", MainActivity.prefs.getString("LANG", ""));
		assertEquals("Ort", ((Button) activity.findViewById(R.id.cityButton)).getText().toString());
		assertTrue(shownPage().contains("<h2>Berlin</h2><p>4 Tage</p>"));
	}

	@Test
	public void headerHoldsTheBannerLoadedWhileOnline() {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");

		LinearLayout header = (LinearLayout) activity.findViewById(R.id.header);
		// Online, the header holds only the banner, and the banner is shown.
		assertEquals(1, header.getChildCount());
		assertEquals(View.VISIBLE, ((AdView) header.getChildAt(0)).getVisibility());
	}
}
