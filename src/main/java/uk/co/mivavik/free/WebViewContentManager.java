/*
 * Keeps a three-slot window of rendered HTML pages for the current city and its previous and next
 * neighbors, each slot keyed by a wmo string, and shows the current one in MainActivity's web
 * view. Loading reads the pages from AppData's cache in a GetCachePageTask. When the session page
 * is stale and the network is up, it first downloads in a RefreshCachePageTask that then chains
 * into the cache read. next and prev rotate the slots and fill only the newly built neighbor,
 * while the shared AppData session pagekey and the ready flag tie the steps together.
 */
package uk.co.mivavik.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class WebViewContentManager {
	
	private static WebViewContentManager instance = new WebViewContentManager();

	private MyWebViewContent webViewContent;
	private MyWebViewContent nextWebViewContent;
	private MyWebViewContent prevWebViewContent;

	private final String TAG = "WebViewContentManager";

	private String baseDir;
	/**
	 * Cleared while a background task runs and set again in its onPostExecute; getInstance runs
	 * init whenever it is false.
	 */
	public boolean ready = false;

	Context contextPointer;
		
	public static AppData appData;
	
	private WebViewContentManager() {}
	
	/**
	 * Falls back to the 4day pagekey when the session has none or an empty one, and to the first
	 * city when no session wmo is stored, then writes the pair back as the session. The current
	 * slot is built from the first city's wmo and its neighbors from AppData's previous and next
	 * lookups; an invalid neighbor wmo yields an empty slot.
	 */
	private void init(Context c) {
		contextPointer = c;
		if(appData == null) appData = new AppData(contextPointer);
		String pk = null;
		String wmo = null;
		if((appData.getSessionPagekey() != null) && !(appData.getSessionPagekey().equals(""))) pk = appData.getSessionPagekey();
		else pk = "4day";
		if(appData.getSessionWmo() == null) wmo = appData.getFirstCityWmo();
		else wmo = appData.getSessionWmo();
		appData.insertSession(wmo, pk);
		if(baseDir == null) baseDir = "";
		webViewContent = new MyWebViewContent(appData.getFirstCityWmo());
		prevWebViewContent = new MyWebViewContent(appData.getPrevCityWmo(webViewContent.wmo));
		nextWebViewContent = new MyWebViewContent(appData.getNextCityWmo(webViewContent.wmo));
		ready = true;
	}

	public static WebViewContentManager getInstance(Context c) {
		if(!instance.ready) instance.init(c);
		return instance;
	}
	
	public void refresh() {	
		// Marks the current slot as loading; once the download task finishes, it reloads all three
		// slots from the cache.
		taskPointer1 = webViewContent;
		webViewContent.myWebViewContent = appData.getLoadingPage();
		new RefreshCachePageTask().execute();
	}
	
	public void load() {
		taskPointer1 = webViewContent;
		taskPointer2 = prevWebViewContent;
		taskPointer3 = nextWebViewContent;
		// Refreshes RemoteContentManager.connected so the refresh decision below uses the current
		// network state.
		MainActivity.rcManager.selfcheck();
		if(appData.needsRefresh(appData.getSessionPagekey())
				&& (!appData.getSessionPagekey().equals("about"))
				&& RemoteContentManager.connected) {
			refresh(); 
		} else {
			webViewContent.myWebViewContent = appData.getLoadingPage();			
			new GetCachePageTask().execute(webViewContent, prevWebViewContent, nextWebViewContent);
		}
	}
	
	public void load(String pk) { //loads a page with a given pagekey
		// Stores the new pagekey for the current city first, because load reads the pagekey back
		// from the session.
		appData.insertSession(webViewContent.wmo, pk);
		load();
	}
	
	public void loadPrev() {	
		taskPointer1 = prevWebViewContent;
		taskPointer2 = null;
		taskPointer3 = null;
		MainActivity.rcManager.selfcheck();
		// An empty neighbor slot has no city, so nothing is loaded and the display stays as it is.
		if(!prevWebViewContent.empty) {
			if(appData.needsRefresh(appData.getSessionPagekey()) 
					&& (!appData.getSessionPagekey().equals("about"))
					&& RemoteContentManager.connected) {
				refresh();
			} else {
				prevWebViewContent.myWebViewContent = appData.getLoadingPage();
				new GetCachePageTask().execute(prevWebViewContent);
			}
		}
	}
	
	public void loadNext() {
		taskPointer1 = nextWebViewContent;
		taskPointer2 = null;
		taskPointer3 = null;
		MainActivity.rcManager.selfcheck();
		if(!nextWebViewContent.empty) {
			if(appData.needsRefresh(appData.getSessionPagekey()) 
					&& (!appData.getSessionPagekey().equals("about"))
					&& RemoteContentManager.connected) {			
				refresh();
			} else { 
				nextWebViewContent.myWebViewContent = appData.getLoadingPage();
				new GetCachePageTask().execute(nextWebViewContent);
			}
		}
	}
	
	public String get() {
		return webViewContent.myWebViewContent;
	}
	
	public String getNext() {
		return nextWebViewContent.myWebViewContent;
	}
	
	public String getPrev() {
		return prevWebViewContent.myWebViewContent;
	}
	
	public boolean hasNext() {
		return !nextWebViewContent.empty;
	}
	
	public boolean hasPrev() {
		return !prevWebViewContent.empty;
	}
	
	public void next() {
		if(!nextWebViewContent.empty) {
			// The old current slot becomes prev only when it holds a city, so an empty current
			// keeps the existing prev. Example: window A, B, C moves to B, C, D, where D is the
			// city after C, and only D is read from the cache.
			if(!webViewContent.empty) prevWebViewContent = webViewContent;
			webViewContent = nextWebViewContent;
			// The base dir follows the session pagekey, which is unchanged here, and is set before
			// the next task displays the page.
			loadBaseDir();
			appData.insertSession(webViewContent.wmo, appData.getSessionPagekey());
			nextWebViewContent = new MyWebViewContent(appData.getNextCityWmo(webViewContent.wmo));
			loadNext();
		}			
	}

	public void prev() {
		if(!prevWebViewContent.empty) {
			if(!webViewContent.empty) nextWebViewContent = webViewContent;
			webViewContent = prevWebViewContent;
			loadBaseDir();
			appData.insertSession(webViewContent.wmo, appData.getSessionPagekey());
			prevWebViewContent = new MyWebViewContent(appData.getPrevCityWmo(webViewContent.wmo));
			loadPrev();
		}
	}
	
	public boolean isCurrentEmpty() {
		return webViewContent.empty; 
	}
	
	public void removeCurrentEmptyWebView() {
		// A null city name means the current wmo is not among the stored cities. The slot is
		// replaced by an empty one and the view moves to a neighbor; with neither neighbor, wmo()
		// supplies the first city's wmo and setWmo rebuilds the window around it.
		if(appData.getCityName(webViewContent.wmo) == null) {
			webViewContent = new MyWebViewContent(""); //WMO check returns false, content is empty without entry in cache
			if(hasNext()) next();
			else if(hasPrev()) prev();
			else if(wmo() != null) setWmo(wmo());
		}
	}
	
	public String wmo() {		
		// For an empty slot this writes the first city's wmo into it but leaves empty set, so the
		// slot keeps reporting empty.
		if(webViewContent.empty) webViewContent.wmo = appData.getFirstCityWmo();
		return webViewContent.wmo;
		/* returns wmo of current web view content */
	}
	
	/**
	 * Updates the existing slot objects in place, clearing their content and ready flags; nothing
	 * is loaded until load is called.
	 */
	public void setWmo(String wmo) {
		if(validWmo(wmo)) {
			webViewContent.update(wmo);
			updateNeighbors();
		}
	}
	
	private void updateNeighbors() {
		prevWebViewContent.update(appData.getPrevCityWmo(webViewContent.wmo));
		nextWebViewContent.update(appData.getNextCityWmo(webViewContent.wmo));
	}
	
	
	public String baseDir() {
		return baseDir;
	}
	
	private void loadBaseDir() {
		String content = appData.getSessionPagekey();
		if(MainActivity.pagekeyGroup1.contains(content)) baseDir = "file://" + getFilesDirWrapper() + "/symbols/";
		if(MainActivity.pagekeyGroup2.contains(content)) baseDir = "file://" + getFilesDirWrapper() + "/radar/";
		if(MainActivity.pagekeyGroup3.contains(content)) baseDir = "file://" + getFilesDirWrapper() + "/maps/";
	}


	private String getFilesDirWrapper() {
		return contextPointer.getFilesDir().toString();
	}
	
	private boolean validWmo(String wmo) {
		if(wmo == null) return false;
		else if(wmo.equals("")) return false;
		else return true;
	}
	
	/**
	 * Point at the slots handed to the latest task; onPostExecute sets them to the same objects it
	 * checks.
	 */
	private MyWebViewContent taskPointer1;
	private MyWebViewContent taskPointer2;
	private MyWebViewContent taskPointer3;
	
	private class GetCachePageTask extends AsyncTask<MyWebViewContent, Integer, MyWebViewContent[]> {
		private ProgressDialog dialog = new ProgressDialog(contextPointer);
    	
		@Override
        protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setMessage(contextPointer.getString(R.string.msgPleaseWait));
			// The cast requires contextPointer to be an Activity, and the dialog is not shown once
			// that activity is finishing.
			if(!((Activity) contextPointer).isFinishing()) dialog.show();        	
        }
		
		@Override
		protected MyWebViewContent[] doInBackground(MyWebViewContent... webViews) {
			String pk = appData.getSessionPagekey();
			// This is the outer manager's ready flag, so getInstance re-runs init until
			// onPostExecute sets it again.
			ready = false;
			loadBaseDir();
			// Writes content straight into the shared slot objects. A city slot gets the about
			// page or its cached page for the pagekey, an empty pagekey leaves its content as it
			// was, and an empty slot gets the no-data page.
			for(int i = 0; i < webViews.length; i++) {
				if(!webViews[i].empty) {
					if(pk.equals("about")) webViews[i].myWebViewContent = appData.getAboutPage();
					else if(!pk.equals("")) {
						webViews[i].myWebViewContent = appData.getCachePage(webViews[i].wmo, pk); //refreshes are taken care of in previous methods
					}				
				} else webViews[i].myWebViewContent = appData.getNoDataPage(); 
			}
			return webViews;
	    }
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// On cancel all three slots are marked empty, so hasNext, hasPrev, next and prev treat
			// the window as having no cities until a slot is updated.
			prevWebViewContent.empty = true;
			webViewContent.empty = true;
			nextWebViewContent.empty = true;
			if(dialog.isShowing()) { dialog.dismiss(); }
		}
		
		@Override
		protected void onPostExecute(MyWebViewContent[] result) {
			// check sets each slot's ready flag from whether its content is non-empty. The result
			// array has one entry for loadPrev or loadNext and three for load.
			if(result.length == 1) {
				taskPointer1 = result[0];
				taskPointer1.check();
			}
			if(result.length == 2) {
				taskPointer1 = result[0];
				taskPointer2 = result[1];
				taskPointer1.check();
				taskPointer2.check();
			}
			if(result.length == 3) {
				taskPointer1 = result[0];
				taskPointer2 = result[1];
				taskPointer3 = result[2];
				taskPointer1.check();
				taskPointer2.check();
				taskPointer3.check();
			}
			if(dialog.isShowing()) { dialog.dismiss(); }
			// The web view always shows the current slot, even when only a neighbor was read.
			updateContent();
			
			ready = true;
		}
    }
	
	private void updateContent() {
		// baseDir resolves relative links in the HTML against the local symbols, radar or maps
		// folder chosen by loadBaseDir.
		MainActivity.myWebView.loadDataWithBaseURL(baseDir, get(), "text/html", "utf-8", "");
		MainActivity.loadAds();
	}
	
	private class RefreshCachePageTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(contextPointer);
		
		@Override
        protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setMessage(contextPointer.getString(R.string.msgPleaseWait));
			if(!((Activity) contextPointer).isFinishing()) dialog.show();        	
        }
		
		@Override
		protected Void doInBackground(Void... arg0) {
			String pk = appData.getSessionPagekey();
			// Checks the network again on the background thread, so the download is skipped if
			// connected is now false.
			MainActivity.rcManager.selfcheck();
			ready = false;
			if(!pk.equals("") 
					&& !pk.equals("about")
					&& RemoteContentManager.connected) 
				appData.refresh(pk);
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(dialog.isShowing()) { dialog.dismiss(); }
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(dialog.isShowing()) { dialog.dismiss(); }
			ready = true;
			// shows the cache as it is now, so a failed download does not start another one
			webViewContent.myWebViewContent = appData.getLoadingPage();
			new GetCachePageTask().execute(webViewContent, prevWebViewContent, nextWebViewContent);
		}
    }
	
	/**
	 * Holds one slot: empty means no valid wmo, and ready means the content has been filled for a
	 * non-empty slot. getContent returns the HTML only when the slot is non-empty and ready, else
	 * null.
	 */
	public class MyWebViewContent {
		public String myWebViewContent;
		protected boolean ready = false;
		protected boolean empty = false;
		protected String wmo = "";
		
		public MyWebViewContent(String wmo) {
			if(!validWmo(wmo)) empty = true;
			else this.wmo = wmo;
		}
		
		public String getContent() {
			if(!empty()) {
				if(ready()) return myWebViewContent;
				else return null;
			} else return null;
		}
		
		public boolean empty() { return empty; }
		public boolean ready() { return this.ready; }
		
		private void reset() { 
			ready = false;
			myWebViewContent = "";
		}
		
		/**
		 * An invalid wmo clears the slot to empty. Either way the old content is dropped and ready
		 * stays cleared until the next check.
		 */
		public void update(String wmo) {
			if(validWmo(wmo)) {
				this.wmo = wmo;
				empty = false;
				reset();
			} else {
				this.wmo = "";
				empty = true;
				reset();
			}
		}
		
		public void check() {
			if(!empty) { 
				// ready needs a non-empty page, and an empty slot is never ready.
				if(!myWebViewContent.equals("")) ready = true;
			} else ready = false;
		}
	}

}
