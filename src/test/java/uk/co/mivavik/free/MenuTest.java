/*
 * Follows the options menu into the activities it opens: the preferences, the location list and
 * the premium purchase. Robolectric does not start the next activity itself, so each test builds
 * it by hand from the Intent that chooseMenuItem returns, while MainActivity is paused. After
 * acting on it, the test resumes MainActivity to check the effect.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.mivavik.free.util.IabHelper;

public class MenuTest extends AppTestBase {

	@Test
	public void changedUnitPurgesCacheAndNextDownloadUsesIt() {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");
		assertTrue(shownPage().contains(" °C"));

		Intent intent = chooseMenuItem(R.id.action_preferences);
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		controller.pause();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		((ListPreference) prefs.findPreference("temperatureUnit")).setValue("F");
		runTasks();
		// Delivers the result MainActivity gets on returning from the preferences; after the cache
		// purge, the page is downloaded again with F.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		controller.resume();
		runTasks();
		assertTrue(shownPage().contains(" °F"));
	}

	@Test
	public void locationListRemovesAPickedCityAndTheMainViewMovesOn() {
		MainActivity activity = startMain();
		pickCity("Berlin", "10382");
		storeCity("Hamburg", "10147");

		Intent intent = chooseMenuItem(R.id.action_location_list);
		controller.pause();
		LocationList list = Robolectric.buildActivity(LocationList.class, intent).setup().get();
		ListView view = list.getListView();
		assertEquals("Berlin", view.getAdapter().getItem(0));
		assertEquals("Hamburg", view.getAdapter().getItem(1));
		// Item 0 is Berlin, the city shown, so removing it makes the main view move on to Hamburg.
		shadowOf(view).performItemClick(0);
		assertTrue(list.isFinishing());

		controller.resume();
		runTasks();
		assertEquals(1, MainActivity.appData.getCities().size());
		assertEquals("Hamburg", activity.getActionBar().getTitle());
		assertTrue(shownPage().contains("<h2>Hamburg</h2>"));
	}

	@Test
	public void premiumDialogRunsThePurchaseFlowWhichEndsUnpaid() {
		MainActivity activity = startMain();
		final ArrayList<Boolean> purchased = new ArrayList<Boolean>();
		// The listener is replaced to record the outcome of the purchase flow; under Robolectric
		// that outcome must be unpaid.
		activity.mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(boolean paid, String sku) {
				purchased.add(paid);
			}
		};
		chooseMenuItem(R.id.action_go_premium);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msgPurchasePremiumSubscription, activity.premiumWeatherPrice),
				shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals(Arrays.asList(false), purchased);
	}
}
