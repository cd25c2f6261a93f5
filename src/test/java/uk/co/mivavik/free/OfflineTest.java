/*
 * Covers starts without a network. With nothing cached, MainActivity can only offer a dialog that
 * leads to the network settings, and declining it sends the user home. With a city already cached,
 * it shows the cached page and a toast and hides the banner, and a page that is not cached shows
 * the no-content message.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends AppTestBase {

	private Intent answerOfflineDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.msgOfflineForwardToNetworkSettings), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		runTasks();
		// Returns the activity started by the answer, so the test can tell the settings screen
		// from the home screen.
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	@Test
	public void withoutInitDataTheDialogOffersTheNetworkSettings() {
		goOffline();
		startMain();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, answerOfflineDialog(DialogInterface.BUTTON_POSITIVE).getAction());

		// Resuming while still offline raises the same dialog again.
		controller.pause().resume();
		runTasks();
		Intent home = answerOfflineDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void withCachedDataTheMainViewShowsItWithTheOfflineMessage() {
		startMain();
		pickCity("Berlin", "10382");
		goOffline();
		MainActivity activity = restart();

		assertTrue(shownPage().contains("<h2>Berlin</h2><p>4 days</p>"));
		assertEquals(activity.getString(R.string.msgOfflineMode), ShadowToast.getTextOfLatestToast());
		// The banner, the header's first child, is hidden while offline.
		assertEquals(View.GONE, ((LinearLayout) activity.findViewById(R.id.header)).getChildAt(0).getVisibility());

		chooseMenuItem(R.id.action_refresh);
		runTasks();
		assertTrue(shownPage().contains("<h2>Berlin</h2><p>4 days</p>"));

		ShadowToast.reset();
		// The eight-day page was never downloaded, so offline there is no cached copy of it.
		activity.findViewById(R.id.cityButton8day).performClick();
		runTasks();
		assertEquals(activity.getString(R.string.msgOfflineMode), ShadowToast.getTextOfLatestToast());
		assertTrue(shownPage().contains(activity.getString(R.string.msgNoContentAvailable)));
	}
}
