// Stand-in for the Android device hosting the app: a launcher run through Robolectric.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import uk.co.mivavik.free.MainActivity;
import uk.co.mivavik.free.R;
import uk.co.mivavik.free.SearchActivity;

/**
 * Stand-in for the Android device that hosts the app: it starts MainActivity under Robolectric,
 * lets its tasks run, saves the screen to target/screen.png and prints the title, the page shown
 * and an open dialog. With -Dcity=NAME it first searches for NAME and picks the first city found,
 * as a user would. The README's start command runs it against the forecast server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	private final PausedExecutorService executor = new PausedExecutorService();

	@Test
	public void launch() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		runTasks();
		if (System.getProperty("city") != null) {
			Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, System.getProperty("city"));
			ListView found = Robolectric.buildActivity(SearchActivity.class, query).setup().get().getListView();
			runTasks();
			if (found.getAdapter() != null) {
				shadowOf(found).performItemClick(0);
			}
			controller.pause().resume();
			runTasks();
		}
		MainActivity activity = controller.get();

		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screen: target/screen.png");
		System.out.println("title: " + activity.getActionBar().getTitle());
		WebView webView = (WebView) activity.findViewById(R.id.webviewHelp);
		if (webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
			System.out.println("page: " + shadowOf(webView).getLastLoadDataWithBaseURL().data
					.replaceAll("<style>.*</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getMessage());
		}
	}

	private void runTasks() {
		do {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks() || !shadowOf(Looper.getMainLooper()).isIdle());
	}
}
