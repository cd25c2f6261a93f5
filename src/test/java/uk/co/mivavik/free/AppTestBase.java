/*
 * Base for the app's Robolectric tests. The server runs once per test class. Before each test, the
 * static state of MainActivity, AppData and the managers is cleared, and a paused executor takes
 * over AsyncTask, so background work runs only when runTasks drives it. Tests start MainActivity
 * with startMain, act on it, and call runTasks before they check the WebView's last page or the
 * dialogs and activities it started. Files and the database survive restart, which lets a test add
 * cities or rewrite cached pages through sql.
 */
package uk.co.mivavik.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

import forecast.ForecastServer;

/**
 * Starts the forecast server stand-in, gives each test a fresh process's state, and runs
 * MainActivity with its tasks as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static ForecastServer server;
	/**
	 * Each test gets its own executor, installed by freshProcess; queued tasks wait in it until
	 * runTasks calls runAll.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	protected ActivityController<MainActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ForecastServer.start(ForecastServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshProcess() {
		// the app keeps its managers and flags in static fields, as for one process
		if (MainActivity.wvManager != null) MainActivity.wvManager.ready = false;
		MainActivity.wvManager = null;
		MainActivity.appData = null;
		MainActivity.rcManager = null;
		MainActivity.myWebView = null;
		RemoteContentManager.ready = false;
		WebViewContentManager.appData = null;
		AppData.timestampCache = null;
		AppData.pagesStructure = null;
		AppData.staticContent = null;
		AppData.fullInitLoaded = false;
		AppData.emptyCityTable = true;
		// Installed after the reset so that every AsyncTask the next activity starts queues on
		// this test's executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Starts the app again in a fresh process, keeping its files and database. */
	protected MainActivity restart() {
		// The old activity is shut down before freshProcess, while its statics are still set.
		controller.pause().stop().destroy();
		freshProcess();
		return startMain();
	}

	/** Takes the device's network away. */
	protected void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app sees the device as offline, although the server keeps
		// running.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	/** Runs the background tasks and the main looper until both are idle; fails if they never are. */
	protected void runTasks() {
		int rounds = 0;
		do {
			// Each round drains the executor and then the main looper, because a finished task
			// posts its result to the looper and a looper message may start a new task. The loop
			// ends only when both are empty, and the cap of 100 rounds turns a task that keeps
			// requeuing itself into a failure instead of a hang.
			assertTrue("the app's tasks never end", rounds++ < 100);
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	protected MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		runTasks();
		return controller.get();
	}

	/** The page that the main view's WebView shows. */
	protected String shownPage() {
		WebView webView = (WebView) controller.get().findViewById(R.id.webviewHelp);
		// Only pages loaded with loadDataWithBaseURL are seen; if none has been loaded yet,
		// reading data throws a NullPointerException.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** Picks an item of the main view's options menu, and returns the activity it starts. */
	protected Intent chooseMenuItem(int itemId) {
		RoboMenu menu = new RoboMenu(controller.get());
		// The menu is built again on each call. getNextStartedActivity gives null if the item
		// starts no activity.
		controller.get().onCreateOptionsMenu(menu);
		controller.get().onOptionsItemSelected(menu.findItem(itemId));
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	/** Stores a city as a pick in the search does, and returns to the main view. */
	protected void pickCity(String name, String wmo) {
		HashMap<String, String> city = new HashMap<String, String>();
		city.put("name", name);
		city.put("wmo", wmo);
		MainActivity.appData.addCity(city);
		MainActivity.wvManager.setWmo(wmo);
		// Pausing and resuming makes MainActivity take up the new city as it would on returning
		// from SearchActivity.
		controller.pause().resume();
		runTasks();
	}

	/** Stores a further city in the app's database: the free edition's addCity keeps one. */
	protected void storeCity(String name, String wmo) {
		sql("insert into cities (name, value, timestamp) values (?, ?, ?)", name, wmo, System.currentTimeMillis());
	}

	/** Changes the app's database behind its back. */
	protected void sql(String statement, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath(AppData.DATABASE).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(statement, args);
		db.close();
	}
}
