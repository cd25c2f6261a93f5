/*
 * Drives the app's single screen. It shows HTML pages held by WebViewContentManager in a WebView,
 * inside one of three layouts (city, radar or maps), and the session page key picks the layout.
 * onCreate sets up shared state and shows an empty layout. onResume then checks connectivity,
 * refreshes AppData, and either reloads init data through InitTask or calls initialize, which
 * picks the main view, an empty view or a network-settings dialog. A button maps to a page key
 * through retrievePagekey, and wvManager.load plus loadWebView render that page and grey out the
 * active buttons. Horizontal flings step through neighbouring pages. Context, prefs, managers,
 * WebView and banner are static fields that each new activity instance or layout overwrites.
 */
package uk.co.mivavik.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import uk.co.mivavik.free.util.IabHelper;

/**
 * @brief UI controller of the application
 * @description It also holds 
 *  variables for global access.
 *     
 *  It inherits from SherlockActivity to use the SearchView in the action bar.
 * 
 * Responsible for UI components and user interaction.
 *   
 */
public class MainActivity extends SherlockActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, LocationListener {

	/**
	 * Gates the Log.d output of this class; each Log.d call here checks it first.
	 */
	public static Boolean LOGGING = false;
	static String TAG = "MAIN";

	public static final String ABOUT_PAGEKEY = "about";
	/**
	 * retrievePagekey falls back to this key when an id matches no known button.
	 */
	public static final String DEFAULT_PAGEKEY = "4day";
	
	/** true when building the free edition */
	static final boolean FREE_VERSION = true; 
	
	//
	// Key parts, joined in order by buildMyString.
	//
	static String KEY03 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjs7tXxxs0uMDWgZiQxYKfk9LL06LHiaXkL9UlF4FKTpTv8";
	static String KEY05 = "ocsGAnv6ao5itGrKtTi57OVCT6FMMN1HZPhE72IIqwbi9uIHd+WxV7+9X58//VRZLpUj2G91zEypOYZZzHagG7gDB8";
	static String KEY06 = "jv7UnZKm3FC25uhJAsTO9VKoMG0NVYFqvwgyroT598lAqotyysrfg+GrXPT9ACpmdeTiq+5otpaV30zxpMUmOkGARQ";
	static String KEY09 = "RTceeS7GkQu7l2NsoC+GMBAzmTfkAPASKAVYXuvQnzLCqc1aeWNzuXlUUoXGbznNCIJicBoYcc3ma7zd0RHZ2JC/nYL";
	/**
	 * buildMyString appends this part last, so the numeric suffixes do not give the joining order
	 * (03, 05, 06, 09, then 00).
	 */
	static String KEY00 = "wuU3Ah7F2mrz90LJFpZrHvowQIDAQAB";

	//
	// Premium subscription product id
	//
	static String SKU_PREMIUM_WEATHER = "6100";
	
	
	// request codes
	static Integer SETTINGS_CALL_INT = 7;
	/**
	 * onActivityResult acts only on this request code, after PrefsActivity returns.
	 */
	static Integer PREFERENCES_CALL_INT = 3;
	static Integer SEARCH_CALL_INT = 4;
	static Integer RETURN_WITH_NO_SEARCH_RESULTS = 5;
	static Integer RETURN_WITH_NO_LOCATIONS = 9;
	
	
	/**
	 * onResume points this at the resuming instance, because a newer activity may have overwritten
	 * it. InitTask and showOfflineMsg read it.
	 */
	protected static Context context = null; // shared activity context
	
	/** global app settings based on Shared Preferences */
	protected static SharedPreferences prefs = null; 
	
	/** root action bar for the application */
	protected static ActionBar actionBar = null;

	/** WebView of the current layout */
	protected static WebView myWebView;
	
	protected static WebView prevWebView, nextWebView;
	
	/**
	 * Only the newest banner is held here; initAdView destroys the previous one before replacing
	 * it.
	 */
	private static AdView adView;
	
	/** gesture detection for left & right swipes*/
	protected static GestureDetector gestureDetector;
	
	/** gesture listener created in onCreate for left & right swipes*/
	protected static View.OnTouchListener gestureListener;
	
	/** holds the current view id */
	protected static Integer currentViewId = -1;
		
	/** shared RemoteContentManager instance */
	public static RemoteContentManager rcManager = null;
	
	/** shared WebViewContentManager instance */
	public static WebViewContentManager wvManager = null;
	
	/** page keys grouped by layout */
	public static final Set<String> pagekeyGroup1 = new HashSet<String>(Arrays.asList(new String[] { "4day", "8day", "12day","12hours", "current" }));
	/**
	 * initWebView(String) tests group 3 first, then group 2, then group 1. A key in none of them,
	 * such as "about", gets the city layout.
	 */
	public static final Set<String> pagekeyGroup2 = new HashSet<String>(Arrays.asList(new String[] { "radar", "radarland", "radarregion","radar" }));
	/**
	 * Keys in this group get the maps layout.
	 */
	public static final Set<String> pagekeyGroup3 = new HashSet<String>(Arrays.asList(new String[] { "over", "vtx", "vtn","d", "vn" }));
	
	/**
	 * Each init method refreshes only the buttons of the layout just inflated.
	 * disableActiveButtons touches a sub-button only when the session key belongs to that button's
	 * layout.
	 */
	private Button  cityButton, cityButton4day, cityButton8day, cityButton12day,
					cityButtonTag, cityButtonCurrent, rainButton, radarButtonRadarland,
					radarButtonRadarregion, radarButtonRadar, kartenButton,
					kartenButtonOver, kartenButtonVtx, kartenButtonVtn,
					kartenButtonD, kartenButtonVn, aboutButton;
	
	/**
	 * Set in onCreateOptionsMenu and null before it; collapseActionViews checks for that.
	 */
	private static  MenuItem searchItem;
	private static SearchView searchView;
	
	private DialogInterface.OnClickListener dialogClickListener;
	
	
	/**
	 * Created in onCreate from the joined key string and disposed and nulled in onDestroy.
	 */
	IabHelper mIabHelper;
	protected IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
	protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	/**
	 * Starts empty; the purchase dialog formats whatever it holds into its message.
	 */
	public String premiumWeatherPrice = "";
	
	
	/**
	 * Created once per process and kept across activity instances, so onResume can rely on it.
	 */
	public static AppData appData = null;
	
	// Touchable views in top navigation bar
	ArrayList<View> touchablesTop;

	// Touchable views in bottom navigation bar
	ArrayList<View> touchablesBottom;

	/**	
	 * @name onCreate
	 * 
	 * Sets up gestureListener, initialises RemoteContentManager and WebViewContentManager 
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		// The shared context must point at this instance before the managers and AppData are
		// created.
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The billing helper receives the key parts joined by buildMyString.
		mIabHelper = new IabHelper(this, buildMyString());
		
        if (appData == null) {
        	appData = new AppData(this);
        	// ok to skip updateTimestampCache because onResume will be executed next
        } 
		
		// Both managers are process-wide singletons, so only the first activity instance creates
		// them.
		if (rcManager == null) {	
			rcManager = RemoteContentManager.getInstance(this);	
			while (!RemoteContentManager.ready) { // wait until RemoteContentManager is ready
			      continue;
			}		
		}
		
		if (wvManager == null) {
			wvManager = WebViewContentManager.getInstance(this);
		}
		
		// MyGestureDetector reads touch slop and minimum fling velocity from this context.
		gestureDetector = new GestureDetector(new MyGestureDetector(this));
		// initWebView attaches this listener to each new WebView, so flings on the page reach
		// onFling.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
			}
		};
		
		// Needed so unit changes made in PrefsActivity set prefsAltered before onActivityResult
		// runs.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		//
		// leave onCreate and start at empty view
		//
		
		loadEmptyView();
		
	}

	/**
	 * 	Inflates the option menu and sets up the search view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		// Kept in static fields so showAddCityDialog can expand and focus the search later.
		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchItem.getActionView();
        searchView.setSubmitButtonEnabled(true);
		searchView.setIconifiedByDefault(true);
		searchView.clearFocus();
		
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Ties the SearchView to the searchable configuration of this component, so submitted
		// queries arrive as search intents.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	/**
	 * Runs each time the menu is prepared, so the location list and premium entries stay hidden
	 * and disabled here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem item;
		
		item = menu.findItem(R.id.action_location_list);
		item.setEnabled(false);
		item.setVisible(false);
		
		item = menu.findItem(R.id.action_go_premium);
		item.setEnabled(false);
		item.setVisible(false);
		
		
		// Closes an open search whenever the menu is shown again.
		collapseActionViews();
		
		return super.onPrepareOptionsMenu(menu);
	}



	/**
	 * The null checks cover the time before onCreateOptionsMenu has run. Only an expanded,
	 * non-iconified search is collapsed.
	 */
	private void collapseActionViews() {
		if (searchView != null && searchItem != null && !searchView.isIconified()) {
			searchItem.collapseActionView();
		}
		
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything else takes the superclass result.
		boolean result = true;
	
		switch (item.getItemId()) {
	    case R.id.action_refresh:
			// Refresh is ignored while offline; without a city there is no page to download.
			if (RemoteContentManager.connected) {
				// With no current page, nothing is refreshed, and loadWebView falls through to the
				// empty view and its add-city dialog.
				if (!wvManager.isCurrentEmpty()) wvManager.refresh();
				loadWebView();
			}
	        break;
	        
	    case R.id.action_location_list:
	    	Intent intent = new Intent(this, LocationList.class);  
	        startActivity(intent);	
	        break;
	        
	    case R.id.action_preferences: 
			Intent prefsIntent = new Intent(this, PrefsActivity.class);
			// The result comes back under PREFERENCES_CALL_INT, so onActivityResult can purge the
			// cache after unit changes.
			startActivityForResult(prefsIntent, PREFERENCES_CALL_INT);
	        break;
	      
	    case R.id.action_go_premium: 
	    	showPurchasePremiumSubscriptionDialog(); 
	    	break;
	    
	    default: 
	    	result =  super.onOptionsItemSelected(item);
	    	break;
	    }
        
        return result;
	}

	
	/**	{@inheritDoc} */
	@Override
	public void onPause() {
		// Stops ad activity while the screen is hidden; onResume resumes it.
		if (adView != null) 
			adView.pause();
		super.onPause();		
		
	}

	/** {@inheritDoc} 
	 * @name onResume
	 * 
	 * This method re-loads the view if home is pressed and re-launches connectivity check.
	 **/
	@Override
	public void onResume() {
		super.onResume();
		// Another instance may have replaced the shared context while this one was in the
		// background.
		if (context != this) {
			MainActivity.context = this;	
		}
		
		if (adView != null) 
			adView.resume();
		
		// selfcheck refreshes RemoteContentManager.connected, which every check below reads.
		rcManager.selfcheck(); // check connectivity
		appData.checkPrefs();
		// onCreate skips this call because it always runs here.
		appData.updateTimestampCache();
		
		collapseActionViews();
		
		// LANG holds the last language used. On first run it is "" and the locale is, say, "en",
		// so the values differ; when online this stores "en", purges the cache, forces prefs to
		// re-init and runs InitTask. When offline it goes straight to initialize.
		String lang = MainActivity.prefs.getString("LANG", "");
		if (!lang.equals(MainActivity.context.getResources().getConfiguration().locale.getLanguage())
				&& RemoteContentManager.connected) {	
			
			MainActivity.prefs.edit().putString("LANG",
			MainActivity.context.getResources().getConfiguration().locale	.getLanguage()).commit();
			appData.purgeCache();
			appData.forceInitPrefs();
			// InitTask's onPostExecute calls initialize once the init data has loaded.
			new InitTask().execute(""); // resume with initialize
		} else {
			initialize();
		}
	}
	
	/**
	 * Concatenates the parts in a fixed order; changing the order or any part changes the key
	 * given to IabHelper.
	 */
	private  String buildMyString() {
		return KEY03+KEY05+KEY06+KEY09+KEY00;
	}
	
	
	/**
	 * The five conditions cover every combination of connected, fullInitLoaded and emptyCityTable
	 * exactly once. Connected without a full init starts InitTask, and its onPostExecute calls
	 * initialize again once the init data is loaded.
	 */
	private void initialize() {	
		// Online with init data and at least one city: show the page for the session key.
		if (RemoteContentManager.connected && AppData.fullInitLoaded && !AppData.emptyCityTable) {
			loadMainView();
		}
		// Online with init data but no city: empty layout plus a prompt to add one.
		if (RemoteContentManager.connected && AppData.fullInitLoaded && AppData.emptyCityTable) {
			loadEmptyViewWithDialog();
		}
		// InitTask does not come back here while fullInitLoaded is false; the next resume tries
		// again.
		if (RemoteContentManager.connected && !AppData.fullInitLoaded) {
			new InitTask().execute("");
		}			
		// Offline with data: show what the content manager already holds, then warn with a toast.
		if (!RemoteContentManager.connected && AppData.fullInitLoaded && !AppData.emptyCityTable) {
			loadMainView();
			showOfflineMsg();
		}
		// Offline with no init data or no city: there is nothing to show, so offer the network
		// settings.
		if (!RemoteContentManager.connected &&
		   (!AppData.fullInitLoaded || (AppData.fullInitLoaded && AppData.emptyCityTable)) 	
		) {
			showForwardToNetworkSettingsDialog();
		}	
	}

	


	/**
	 * Static and built on the shared context, so any class can raise the offline toast.
	 */
	public static void showOfflineMsg() {
		Toast.makeText(MainActivity.context, R.string.msgOfflineMode,  Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Yes starts the billing purchase flow for the premium product with request code 10003; No
	 * only closes the dialog.
	 */
	private void showPurchasePremiumSubscriptionDialog() {
		dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		         switch (which){
		         case DialogInterface.BUTTON_POSITIVE:
		        	 myLaunchPurchaseFlow(MainActivity.SKU_PREMIUM_WEATHER, 10003, "");
		        	 break;
		         case DialogInterface.BUTTON_NEGATIVE:
		             break;
		         }
		    }
		};
		
		
		
		// The string resource holds a format placeholder that receives premiumWeatherPrice.
		String text =  String.format(getResources().getString(R.string.msgPurchasePremiumSubscription), premiumWeatherPrice);
		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text).setPositiveButton(R.string.buttonYes, dialogClickListener)
		        .setNegativeButton(R.string.buttonNo, dialogClickListener).show();
	
	}
	
	
	/**
	 * Yes opens the system wireless settings; No sends the user to the home screen through
	 * exitApp.
	 */
	private void showForwardToNetworkSettingsDialog() {
		dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		         switch (which){
		         case DialogInterface.BUTTON_POSITIVE:
		        	 startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), SETTINGS_CALL_INT);
		        	 break;
		         case DialogInterface.BUTTON_NEGATIVE:
		        	 // exitApp starts the home screen without calling finish, so this activity
		        	 // stays in the back stack.
		        	 exitApp();
		
		             break;
		         }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msgOfflineForwardToNetworkSettings).setPositiveButton(R.string.buttonYes, dialogClickListener)
		        .setNegativeButton(R.string.buttonNo, dialogClickListener).show();
	}
	
	/**
	 * Yes opens the action-bar search so the user can look up a city; No just closes the dialog.
	 */
	private void showAddCityDialog() {
		dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		         switch (which){
		         case DialogInterface.BUTTON_POSITIVE:
		        	 // loadEmptyViewWithDialog calls this dialog only on the same API levels, so
		        	 // this check repeats that condition.
		        	 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
         	  			  searchItem.expandActionView();
         	  			  searchView.requestFocus();
         	  		 } 		        	 
		        	 break;
		         case DialogInterface.BUTTON_NEGATIVE:
		        	 /* do nothing */
		             break;
		         }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msgGotoAddCity).setPositiveButton(R.string.buttonYes, dialogClickListener)
		        .setNegativeButton(R.string.buttonNo, dialogClickListener).show();
	}
	
	
	/**
	 * The empty layout has no WebView or buttons. onCreate shows it until onResume chooses a real
	 * view.
	 */
	protected void loadEmptyView() {
		setContentView(R.layout.empty); 
	}
	
	/**
	 * Replaces the current layout. After this, the touchables still refer to buttons of the
	 * previous layout.
	 */
	protected void loadEmptyViewWithDialog() {
		setContentView(R.layout.empty);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {	
			showAddCityDialog(); // above API level 11 the dialog can open and focus the search bar
         } else {
	  		 // Older devices get a plain notice with one OK button and no way to open the search.
	  		 new AlertDialog.Builder(this)
	  	        .setMessage(R.string.msgEmptyCityTable)
	  	        .setPositiveButton(R.string.buttonOk, null).show();    	  		 
         }
		
		// Shows the city name for the current page, or the default header text when there is none.
		updateHeaderText();
	}

	
	/**
	 * Builds the layout for the stored session key, loads the current page through
	 * wvManager.load() and renders it.
	 */
	@SuppressLint("NewApi")
	protected void loadMainView() {
		initWebView(appData.getSessionPagekey());
		wvManager.load();
		loadWebView();
	}

	
	/**
	 * Any exception during rendering is caught and logged only when LOGGING is on, so a failed
	 * load leaves the old content shown.
	 */
	protected void loadWebView() {
		try {
		 	 if (wvManager.isCurrentEmpty()) {
		 	     loadEmptyViewWithDialog();
		 	     updateHeaderText();
		 	 } else { 
		 		// The content manager's base directory serves as the base URL, so relative links
		 		// in the HTML resolve against it.
		 		myWebView.loadDataWithBaseURL(wvManager.baseDir(), wvManager.get(), "text/html", "utf-8", "");  
		 		// Relies on touchables collected by setTouchables after the last setContentView.
		 		disableActiveButtons();
		 		updateHeaderText();
		 	}
		 } catch (Exception e) {
			 if (MainActivity.LOGGING)
		     Log.d(TAG, "Exception: "+e);
		 }	
	}
	
	/**
	 * Requests an ad only when a banner exists and the device is online; the emulator is
	 * registered as a test device.
	 */
	protected static void loadAds() {
		if (adView != null && RemoteContentManager.connected) {
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
																	.build();
			    adView.loadAd(adRequest);
		}

	}
	
	
	
	/**
	 * setContentView replaces the header, so each layout switch builds a new AdView and destroys
	 * the previous one. loadAds, onPause, onResume and onDestroy act on the newest one.
	 */
	protected void initAdView() {
		// setContentView has already dropped the old header, so the old banner is destroyed here
		// rather than reused.
		if (adView != null) adView.destroy();
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		// Every layout must contain a LinearLayout with id header to hold the banner.
		LinearLayout layout = (LinearLayout) findViewById(R.id.header);
		layout.addView(adView);
	}
	
	/**
	 * Each branch inflates a layout, wires the WebView and banner, then the buttons, then the
	 * touchables. That order keeps setTouchables from seeing buttons of the previous layout. For
	 * example, "vtx" gives the maps layout and "about" the city layout.
	 */
	protected void initWebView(String currentPagekey) {
		
		if (pagekeyGroup3.contains(currentPagekey)) {
			setContentView(R.layout.activity_main_maps);
			initWebView();  
			initMapsButtons();
			setTouchables();      
		} else if (pagekeyGroup2.contains(currentPagekey)) {
			setContentView(R.layout.activity_main_radar);
			initWebView();  
			initRadarButtons();
			setTouchables();   
		} else if (pagekeyGroup1.contains(currentPagekey)) {
			setContentView(R.layout.activity_main_city);
			initWebView();  
			initCityButtons();
			setTouchables();
		} else  { // all other pages: about
			setContentView(R.layout.activity_main_city);
			initWebView();  
			initCityButtons();
			setTouchables();
		}
	}
	
	/**
	* @name initWebView
 	* 
 	* This method sets up the webview settings, hides the zoom controls and adds the ad view
 	* 
 	* @return 	void
 	*/
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected  void initWebView() {
		
		// Every main layout uses the same WebView id, so this lookup works in each of them.
		myWebView = (WebView) findViewById(R.id.webviewHelp);
		// Without this, flings on the page would not change pages.
		myWebView.setOnTouchListener(gestureListener);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Overview mode plus a wide viewport render the page zoomed out to fit the screen width.
		webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(true);
      
	    // from API level 11 the zoom controls can be hidden through the settings
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			myWebView.getSettings().setDisplayZoomControls(false); 
		} else { // before API level 11 hide the zoom buttons via reflection
			
			ZoomButtonsController zoomController;
			try {
				                       // Looks up getZoomButtonsController by reflection. On any
				                       // of the caught exceptions the stack trace is printed and
				                       // the zoom buttons stay visible.
				                       zoomController = (ZoomButtonsController)
				            		   myWebView.getClass().getMethod("getZoomButtonsController").invoke(myWebView,null);
				                       zoomController.getContainer().setVisibility(View.GONE);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

        // Runs on every initWebView call, so each layout switch creates a fresh banner.
        initAdView();
	}
	



	
	/**
	 * The four main buttons exist in every main layout. The about button keeps its layout text,
	 * since only the other three get localized labels.
	 */
	protected void initButtons() {
		cityButton = (Button) findViewById(R.id.cityButton);
		cityButton.setOnClickListener(this);
		
		rainButton = (Button) findViewById(R.id.rainButton);
		rainButton.setOnClickListener(this);
		
		kartenButton = (Button) findViewById(R.id.kartenButton);
		kartenButton.setOnClickListener(this);
		
		aboutButton = (Button) findViewById(R.id.aboutButton);
		aboutButton.setOnClickListener(this);	
	
		cityButton.setText(appData.getLocalizedString("city"));
		rainButton.setText(appData.getLocalizedString("rain"));
		kartenButton.setText(appData.getLocalizedString("karten"));
		
	}
	
	

	/**
	 * Labels come from the same keys that retrievePagekey returns for these buttons; for example,
	 * cityButtonTag shows the "12hours" label.
	 */
	protected void initCityButtons () {
		initButtons();
		
		cityButton4day = (Button) findViewById(R.id.cityButton4day);
		cityButton4day.setOnClickListener(this);
		
		cityButton8day = (Button) findViewById(R.id.cityButton8day);
		cityButton8day.setOnClickListener(this);
		
		cityButton12day = (Button) findViewById(R.id.cityButton12day);
		cityButton12day.setOnClickListener(this);
		
		cityButtonTag = (Button) findViewById(R.id.cityButtonTag);
		cityButtonTag.setOnClickListener(this);
		
		cityButtonCurrent = (Button) findViewById(R.id.cityButtonCurrent);
		cityButtonCurrent.setOnClickListener(this);
	
		cityButton4day.setText(appData.getLocalizedString("4day"));
		cityButton8day.setText(appData.getLocalizedString("8day"));
		cityButton12day.setText(appData.getLocalizedString("12day"));
		cityButtonTag.setText(appData.getLocalizedString("12hours"));
		cityButtonCurrent.setText(appData.getLocalizedString("current"));
	}
	
	/**
	 * Maps layout: the main buttons plus five sub-buttons labelled by their page keys.
	 */
	protected void initMapsButtons() {
		initButtons();
		
		kartenButtonOver = (Button) findViewById(R.id.kartenButtonOver);
		kartenButtonOver.setOnClickListener(this);

		kartenButtonVtx = (Button) findViewById(R.id.kartenButtonVtx);
		kartenButtonVtx.setOnClickListener(this);
		
		kartenButtonVtn = (Button) findViewById(R.id.kartenButtonVtn);
		kartenButtonVtn.setOnClickListener(this);
		
		kartenButtonD = (Button) findViewById(R.id.kartenButtonD);
		kartenButtonD.setOnClickListener(this);
		
		kartenButtonVn = (Button) findViewById(R.id.kartenButtonVn);
		kartenButtonVn.setOnClickListener(this);
		
		kartenButtonOver.setText(appData.getLocalizedString("over"));
		kartenButtonVtx.setText(appData.getLocalizedString("vtx"));
		kartenButtonVtn.setText(appData.getLocalizedString("vtn"));
		kartenButtonD.setText(appData.getLocalizedString("d"));
		kartenButtonVn.setText(appData.getLocalizedString("vn"));
	}
	
	/**
	 * Radar layout: the main buttons plus three sub-buttons labelled by their page keys.
	 */
	protected void initRadarButtons() {
		initButtons();
		radarButtonRadarland = (Button) findViewById(R.id.radarButtonRadarland);
		radarButtonRadarland.setOnClickListener(this);
		
		radarButtonRadarregion = (Button) findViewById(R.id.radarButtonRadarregion);
		radarButtonRadarregion.setOnClickListener(this);
	
		radarButtonRadar = (Button) findViewById(R.id.radarButtonRadar);
		radarButtonRadar.setOnClickListener(this); 
		
		radarButtonRadarland.setText(appData.getLocalizedString("radarland"));
		radarButtonRadarregion.setText(appData.getLocalizedString("radarregion"));
		radarButtonRadar.setText(appData.getLocalizedString("radar"));
	}
	
	/**
	 * Snapshots the touchable views of both navigation bars in the current layout;
	 * disableActiveButtons iterates these lists.
	 */
	protected void setTouchables() {
		LinearLayout lltop = (LinearLayout) findViewById(R.id.topNavigationButtons);
		touchablesTop = lltop.getTouchables();
		LinearLayout llbottom = (LinearLayout) findViewById(R.id.bottomNavigationButtons);
		touchablesBottom = llbottom.getTouchables();
	}
	
	/**
	 * First enables every button in both bars, then disables the main button and sub-button for
	 * the session key. For example, "vtx" disables kartenButton and kartenButtonVtx, and "about"
	 * disables only aboutButton. A key matching no branch leaves everything enabled.
	 */
	protected void disableActiveButtons() {
		Button button; 
		for (View touchable : touchablesTop) {
			if (touchable instanceof Button) {
				button = (Button) touchable;
				button.setEnabled(true);
			}
		}
		for (View touchable : touchablesBottom) {
			if (touchable instanceof Button) {
				button = (Button) touchable;
				button.setEnabled(true);
			}
		}
		if (appData.getSessionPagekey().equals("over")) {
	    	 kartenButton.setEnabled(false);
	    	 kartenButtonOver.setEnabled(false);
	    }		
		if (appData.getSessionPagekey().equals("vtx")) {
	    	 kartenButton.setEnabled(false);
	    	 kartenButtonVtx.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("vtn")) {
	    	 kartenButton.setEnabled(false);
	    	 kartenButtonVtn.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("d")) {
	    	 kartenButton.setEnabled(false);
	    	 kartenButtonD.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("vn")) {
	    	 kartenButton.setEnabled(false);
	    	 kartenButtonVn.setEnabled(false);
	    }	
		
		if (appData.getSessionPagekey().equals("radarland")) {
	    	 rainButton.setEnabled(false);
	    	 radarButtonRadarland.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("radarregion")) {
	    	 rainButton.setEnabled(false);
	    	 radarButtonRadarregion.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("radar")) {
	    	 rainButton.setEnabled(false);
	    	 radarButtonRadar.setEnabled(false);
	    }	
				
		
		if (appData.getSessionPagekey().equals("4day")) {
	    	 cityButton.setEnabled(false);
	    	 cityButton4day.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("8day")) {
	    	 cityButton.setEnabled(false);
	    	 cityButton8day.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("12day")) {
	    	 cityButton.setEnabled(false);
	    	 cityButton12day.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("12hours")) {
	    	 cityButton.setEnabled(false);
	    	 cityButtonTag.setEnabled(false);
	    }	
		if (appData.getSessionPagekey().equals("current")) {
	    	 cityButton.setEnabled(false);
	    	 cityButtonCurrent.setEnabled(false);
	    }	
		
		if (appData.getSessionPagekey().equals("about")) {
	    	 aboutButton.setEnabled(false);
	    }	
	}	
	
	/**
	 * The city main button maps to "4day", so this layout always opens on the four-day page.
	 */
	protected void loadCityView() {
		setContentView(R.layout.activity_main_city);
		initWebView();
		initCityButtons();
		setTouchables();
		wvManager.load(retrievePagekey(R.id.cityButton));
		loadWebView();
	}
	
	/**
	 * The maps main button maps to "over".
	 */
	protected void loadMapsView() {
		setContentView(R.layout.activity_main_maps);
		initWebView();
		initMapsButtons();
		setTouchables();
		wvManager.load(retrievePagekey(R.id.kartenButton));
		loadWebView();
	}
	
	/**
	 * This loads the key for radarButtonRadarland ("radarland"), not the "radar" key that
	 * rainButton maps to.
	 */
	protected void loadRadarView() {
		setContentView(R.layout.activity_main_radar);
		initWebView();
		initRadarButtons();
		setTouchables();
		wvManager.load(retrievePagekey(R.id.radarButtonRadarland));
		loadWebView();
	}
	
	
	
	/**
	 * Looks up the name for the current page's wmo value; a null result falls back to the default
	 * header text.
	 */
	protected void updateHeaderText() {
		String cityname = appData.getCityName(wvManager.wmo());
		if (cityname != null)
			actionBar.setTitle(cityname); 
		else 
			actionBar.setTitle(R.string.defaultHeaderText);
	}
	
	/**
	 * Later matches would overwrite earlier ones, but distinct resource ids mean at most one
	 * applies. For example, rainButton gives "radar", and an unknown id gives DEFAULT_PAGEKEY. The
	 * id is also stored in currentViewId.
	 */
	public String retrievePagekey(Integer id) {
		 
		String pagekey = "";
		// city buttons
		if (id == R.id.cityButton) pagekey = "4day";
		if (id == R.id.cityButton4day) pagekey = "4day";
		if (id == R.id.cityButton8day) pagekey = "8day";
		if (id == R.id.cityButton12day) pagekey = "12day";
		if (id == R.id.cityButtonTag) pagekey = "12hours";
		if (id == R.id.cityButtonCurrent) pagekey = "current";
		
		// map buttons
		if (id == R.id.kartenButton) pagekey = "over";
		if (id == R.id.kartenButtonOver) pagekey = "over";
		if (id == R.id.kartenButtonVtx) pagekey = "vtx";
		if (id == R.id.kartenButtonVtn) pagekey = "vtn";
		if (id == R.id.kartenButtonD) pagekey = "d";
		if (id == R.id.kartenButtonVn) pagekey = "vn";
		
		// radar buttons
		if (id == R.id.rainButton) pagekey = "radar";
		if (id == R.id.radarButtonRadarland) pagekey = "radarland";
		if (id == R.id.radarButtonRadarregion) pagekey = "radarregion";
		if (id == R.id.radarButtonRadar) pagekey = "radar";
		
		// about
		if (id == R.id.aboutButton) pagekey = "about";
		
		if (pagekey.equals("")) pagekey = DEFAULT_PAGEKEY;
			
		currentViewId = id;
		return pagekey;
	}
	
	
	
	/**
	* @name  	onClick
	* 
	* This method handles clicks on all top and bottom buttons
	* 
	* @param 	View v,
	* @return	nothing
	* 	
	*/

    @Override
	public void onClick(View v) {
		
		// Offline clicks only raise the toast; the click is still handled and loads whatever
		// content is available.
		if (!RemoteContentManager.connected) {
			showOfflineMsg();
		}
		
		switch (v.getId()) {
	     case R.id.cityButton4day:   		 
	    	    wvManager.load(retrievePagekey(v.getId()));
	    	 	loadWebView();
		        break;
	     case R.id.cityButton8day:
	  		    wvManager.load(retrievePagekey(v.getId()));
	  		 	loadWebView();
	  		    break;
	     case R.id.cityButton12day:
	  		    wvManager.load(retrievePagekey(v.getId()));
	  		 	loadWebView(); 
	  		    break;
	     case R.id.cityButtonTag:
	  		    wvManager.load(retrievePagekey(v.getId()));
	  		 	loadWebView(); 
	  		    break;
	     case R.id.cityButtonCurrent:
	  		    wvManager.load(retrievePagekey(v.getId()));
	  		 	loadWebView(); 
	  		    break;
	     // The three main buttons rebuild the whole layout; the sub-buttons and about keep the
	     // current layout and only swap the page.
	     case R.id.cityButton:
	    	 loadCityView();
		        break;
	     case R.id.rainButton:          
	    	 loadRadarView();
		   	    break;
	  	 case R.id.kartenButton:
	  	    loadMapsView();
	  	    break;
	  	 case R.id.aboutButton:
	  		    wvManager.load(retrievePagekey(v.getId()));
	  		    loadWebView(); 
	  		    break;
	  	 case R.id.kartenButtonOver:
	  		    	wvManager.load(retrievePagekey(v.getId()));
	  		        loadWebView();  
		   	        break; 
	     case R.id.kartenButtonVtx:
	  		        	wvManager.load(retrievePagekey(v.getId()));
	  		            loadWebView();  
			   	        break;
	     case R.id.kartenButtonVtn:
			  		        	wvManager.load(retrievePagekey(v.getId()));
			  		            loadWebView();  
					   	        break;
	     case R.id.kartenButtonD:
			  		        	wvManager.load(retrievePagekey(v.getId()));
			  		            loadWebView();  
					   	        break;
	     case R.id.kartenButtonVn:
			  		        	wvManager.load(retrievePagekey(v.getId()));
			  		        	loadWebView();  
				   	        break;
	     case R.id.radarButtonRadarland:
	      			        	wvManager.load(retrievePagekey(v.getId()));
	      			        	loadWebView();  
	    				   	    break;
	     case R.id.radarButtonRadarregion:
	    				  		    wvManager.load(retrievePagekey(v.getId()));
	    				  		    loadWebView();  
	    						   	break;
	     case R.id.radarButtonRadar:
	        		 			 			wvManager.load(retrievePagekey(v.getId()));
	        		 			 			loadWebView();  
	        							  	break;		  	 		  	 			  
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A change to any unit key marks the cache for purging when PrefsActivity returns.
		if (key.equals("temperatureUnit") || key.equals("distanceUnit") || key.equals("windUnit")) {
			prefsAltered = true;
		}
		
		// The drt and drt_ts keys are only logged here.
		if (key.equals("drt")) {
			if (MainActivity.LOGGING) {
			Log.d(TAG, "pref change in mainactivity:"+key+"("+sharedPreferences.getString(key, "")+")");
			}
		}
		if (key.equals("drt_ts")) {
			if (MainActivity.LOGGING) {
			Log.d(TAG, "pref change in mainactivity:"+key+"("+sharedPreferences.getLong(key, 0)+")");
			}	
		}
		
		
	}

	/**
	 * Set by onSharedPreferenceChanged and cleared in onActivityResult once the cache has been
	 * purged.
	 */
	protected boolean prefsAltered = false;

	@Override
	public void onDestroy() {
		// Disposes the billing helper and clears the field, so it is not disposed twice.
		if (mIabHelper != null) mIabHelper.dispose();
		mIabHelper = null;
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // resultCode is not checked, so returning from preferences by Back still purges when units
	  // changed.
	  if(requestCode == PREFERENCES_CALL_INT) {
		  if (prefsAltered) { 		
    	    // PrefsActivity ended with changed units
		    prefsAltered = false;
		    appData.purgeCache();
		  }

		}
  }
 
    
   
	/**
	 * Shows the home screen; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
	 */
	private void exitApp() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
	
	/**
	 * Passes this activity, the product id, request code and payload to the billing helper, with
	 * mPurchaseFinishedListener as the callback.
	 */
	private void myLaunchPurchaseFlow(String product, int requestCode, String devPayload) {
		mIabHelper.launchPurchaseFlow(this, product, requestCode, mPurchaseFinishedListener, devPayload);
	}
	
	/**
	 * Runs reInitPrefs off the UI thread behind a non-cancellable progress dialog, then sends
	 * control back to initialize or the settings dialog.
	 */
	private class InitTask extends AsyncTask<String, Integer, String> {
		/**
		 * Built from the shared context when the task object is created, so it belongs to the
		 * activity that was current at that moment.
		 */
		private ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setMessage(context.getString(R.string.msgLoadingInitFromServer));
			// Showing a dialog on a finishing activity would fail, so it is shown only while the
			// activity is alive.
			if (!((Activity)context).isFinishing()) {
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(String... s) {
			// The returned status is only logged; onPostExecute reads the outcome from
			// AppData.fullInitLoaded instead.
			boolean status = appData.reInitPrefs();
			if (LOGGING) {
				if (status) {	
					Log.d(TAG, "done with init.");	
				} else {
					Log.d(TAG, "init failed");	
				}
			}

			// Returns the first argument unchanged; every caller passes "".
			return s[0];
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Closes the progress dialog if the task is cancelled before it finishes.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String data) {
			// Dismisses the dialog before the next view or dialog is shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A failed init is not started again at once: the dialog offers the network
			// settings, and the next resume tries again.
			if (AppData.fullInitLoaded) initialize();
			else showForwardToNetworkSettingsDialog();
		}

	}
	


	/**
	 * Turns horizontal flings on the WebView into next or previous page moves within the content
	 * manager.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * The constructor replaces this default and the velocity default with ViewConfiguration
		 * values; SWIPE_MAX_OFF_PATH stays at 250 px.
		 */
		public int SWIPE_MIN_DISTANCE = 120;
		public int SWIPE_MAX_OFF_PATH = 250;
		public int SWIPE_THRESHOLD_VELOCITY = 200;
		
		
		public MyGestureDetector(Context context) {
			ViewConfiguration vc = ViewConfiguration.get(context);
			SWIPE_MIN_DISTANCE = vc.getScaledTouchSlop();
			SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity(); 
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Flings drifting more than 250 px vertically count as scrolling, not page swipes;
				// a 300 px drift, for example, is ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
	
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Finger moving right to left, for example from x=500 to x=300, passes the
					// distance check and goes to the next page if there is one.
					if (wvManager.hasNext()) {
						 wvManager.next();
						 shakeLeft();
						 loadWebView();
					 }
					
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					 if (wvManager.hasPrev()) {
						 wvManager.prev();
						 shakeRight();
						 loadWebView();
					 }
				}					
			} catch (Exception e) {
				// nothing
			}
			// Always returns false, so the touch listener does not consume the event and the
			// WebView receives it too.
			return false;
		}
		
 	    /**
 	     * Slides the WebView one full width to the left over 500 ms. Without fillAfter, the view
 	     * snaps back to its place when the animation ends.
 	     */
 	    private void shakeLeft(){
	    	  View hidingView = myWebView;

	   	      TranslateAnimation hide = new TranslateAnimation( 0.0f, -myWebView.getWidth(), 0.0f,0.0f);
	   	            hide.setAnimationListener(new Animation.AnimationListener() {
	   	        
	   	         public void onAnimationStart(Animation animation) {}
	   	        
	   	         public void onAnimationRepeat(Animation animation) {}
	   	        
	   	         public void onAnimationEnd(Animation animation) {}
	   	        
	   	        });
	   	           
	   	           hide.setDuration(500);
	   	           hidingView.startAnimation(hide);
	    }
	   	    
	   	 
	   	 /**
	   	  * Mirror of shakeLeft: slides the WebView one full width to the right over 500 ms.
	   	  */
	   	 private void shakeRight(){
	   	   	  View hidingView = myWebView;

	   	      TranslateAnimation hide = new TranslateAnimation( 0.0f, myWebView.getWidth(), 0.0f,0.0f);
	   	            hide.setAnimationListener(new Animation.AnimationListener() {
	   	        
	   	         public void onAnimationStart(Animation animation) {}
	   	        
	   	         public void onAnimationRepeat(Animation animation) {}
	   	        
	   	         public void onAnimationEnd(Animation animation) {}
	   	        
	   	        });
	   	           
	   	           hide.setDuration(500);
	   	           hidingView.startAnimation(hide);
	   	    }	
	}

	/**
	 * Required by LocationListener; this and the three callbacks below do nothing.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
}
