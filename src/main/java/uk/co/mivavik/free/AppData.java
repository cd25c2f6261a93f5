/*
 * Keeps the app's local state in one SQLite database, reached through the inner DbHelper, and
 * fills it from remote XML. The database holds cities, localized names, page structure, static
 * pages, cached page content per pagekey and wmo, and a session row. initPrefs downloads the init
 * document through rcManager and linkResolver, parses it with XMLParser and rewrites the
 * structure, localization and static tables; checkPrefs loads structure and static rows into the
 * shared static lists. needsRefresh compares cached timestamps with per-page intervals, and
 * refresh(pagekey) then downloads that page's XML, stores one cache row per forecast element and
 * syncs image files under the app's files directory. Every static field is shared across AppData
 * instances, so a new instance sees flags and caches left by an earlier one.
 */
package uk.co.mivavik.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance owns one DbHelper, while rcManager, linkResolver, the loaded lists, the timestamp
 * map, the flags and the update counter are static and shared by all instances.
 */
public class AppData {
	
	// Database fields
	static final String DATABASE = "appData.db";
	/**
	 * These table names are used both by the queries below and by DbHelper.onCreate and onUpgrade,
	 * so the schema and the queries stay in step only while both read them from here.
	 */
	static final String CITIES_TABLE = "cities";
	static final String LOCALIZATION_TABLE = "localization";
	static final String PAGES_STRUCTURE_TABLE = "pages_structure";
	static final String STATIC_CONTENT_TABLE = "static_content";
	static final String CONTENT_CACHE_TABLE = "content_cache";
	static final String SESSION_TABLE = "session";
	/**
	 * onUpgrade drops the session table only when the stored version is at least 2, so databases
	 * older than this version are treated as having no session table.
	 */
	static final int VERSION = 2;
	
	// Refresh settings
	static final int REFRESH_TIME = 2*60*60*1000;		// 2 Hours
	static final int MAX_UPDATE_ATTEMPTS = 5;
	/**
	 * checkLocationMaximum reports room for another city while the cities table holds fewer than
	 * this many rows, so at most 10 rows pass that check.
	 */
	static final int MAXIMUM_NUM_OF_LOCATIONS = 10;
	
	/**
	 * Set from getInstance in the constructor; its connected flag gates both initPrefs and
	 * updateCachePages, and it performs every string and binary download here.
	 */
	private static RemoteContentManager rcManager;
	private static final String ST_PAGEKEY = "pagekey";
	private static final String ST_WMO = "wmo";
	private static final String ST_TIMESTAMP = "timestamp";
	private static final String SCT_HANDLE = "handle";
	private static final String SCT_CONTENT = "content";
	private static final String SCT_ID = "_id";
	private static final String SCT_TIMESTAMP = "timestamp";
	private static final String PST_KEY = "key";
	private static final String PST_PROGRAM = "program";
	private static final String PST_PARENT = "parent";
	private static final String PST_ID = "_id";
	private static final String PST_TIMESTAMP = "timestamp";
	private static final String LT_HANDLE = "handle";
	private static final String LT_VALUE = "value";
	private static final String LT_ID = "_id";
	private static final String LT_TIMESTAMP = "timestamp";
	/**
	 * Column lists used as map keys by getFullTableContent: each loaded row becomes a HashMap
	 * keyed by exactly these column names.
	 */
	private static final String[] PST_COLUMNS = new String[] {PST_ID, PST_KEY, PST_PARENT, PST_PROGRAM, PST_TIMESTAMP };
	private static final String[] SCT_COLUMNS = new String[] {SCT_ID, SCT_HANDLE, SCT_CONTENT, SCT_TIMESTAMP };
	private static final String CCT_WMO = "wmo";
	private static final String CCT_PAGEKEY = "pagekey";
	private static final String CCT_CONTENT = "content";
	private static final String CCT_ID = "_id";
	private static final String CCT_TIMESTAMP = "timestamp";
	/**
	 * The wmo of a city is stored in the cities column named "value", so any query on cities must
	 * use CT_WMO rather than the literal "wmo".
	 */
	private static final String CT_WMO = "value";
	private static final String CT_NAME = "name";
	private static final String CT_ID = "_id";
	private static final String CT_TIMESTAMP = "timestamp";
	
	/**
	 * Maps pagekey to the oldest cache timestamp for that pagekey, as a millisecond string; it
	 * stays null until updateTimestampCache first finds rows.
	 */
	public static HashMap<String, String> timestampCache = null;
	/**
	 * Filled by checkPrefs; a non-null value is the precondition for contentForEachWMO and
	 * updateTimestampCache to query anything.
	 */
	public static ArrayList<HashMap<String, String>> pagesStructure = null;
	public static ArrayList<HashMap<String, String>> staticContent = null;
	
	/**
	 * Set true by checkPrefs when both init tables have rows or by reInitPrefs after a successful
	 * download, cleared by forceInitPrefs; while false getStaticPage returns null and the page
	 * getters fall back to built-in HTML.
	 */
	public static Boolean fullInitLoaded = false;
	/**
	 * Tracks whether the cities table is empty; the constructor only ever clears it, while
	 * addCity, removeCity and purgeCity set it from the table's current state.
	 */
	public static Boolean emptyCityTable = true;
	public static LinkResolver linkResolver;
	
	/**
	 * Counts consecutive getCachePage misses; a hit, an empty wmo or pagekey, or a database error
	 * resets it to zero.
	 */
	static int updateCounter = 0;
	
    private final String TAG="AppData";
    /**
     * The database handle last passed to DbHelper.onOpen; onOpen closes the one recorded before,
     * and finalize closes whatever is recorded at the end.
     */
    private SQLiteDatabase openDatabase=null;

    private final DbHelper dbHelper;
	/**
	 * Used for the files directory, string resources and openFileOutput, so it must stay valid as
	 * long as this object is used.
	 */
	private Context contextPointer;
	
	
	/**
	 * The annotation silences the warning for reaching getInstance through the static field
	 * rcManager rather than through the class name.
	 */
	@SuppressWarnings("static-access")
	public AppData(Context context) {
		contextPointer = context;
		rcManager = rcManager.getInstance(context);
        linkResolver = new LinkResolver(context);
        // dbHelper has to exist before getCities runs just below, since every read opens the
        // database through it.
        dbHelper = new DbHelper(context);
        // Check for Cities to see if we have to force init.
        if (!getCities().isEmpty()) {
        	// Only the non-empty case is written here, so an empty table leaves the shared flag at
        	// whatever value an earlier instance or call set.
        	emptyCityTable = false;
        }
	}
	
	// Check if we have to update
	public boolean needsRefresh(String pagekey) {
		// Missing cache rows for any stored city force a refresh no matter how fresh the
		// timestamps are.
		if ( ! contentForEachWMO(pagekey)) {
			return true;
		}
		if ( timestampCache == null) {
			// Filled lazily; the call can still leave the map null when pagesStructure is null,
			// when the cache table is empty on first fill, or on a database error.
			updateTimestampCache();
		}
		if (timestampCache != null) {
			// The interval depends only on the pagekey text: the three radar keys get 5 minutes,
			// current 30 minutes and all others REFRESH_TIME.
			int refreshTime = REFRESH_TIME;
			Date tmpDate = new Date();
			if (pagekey.equals("radarland") || pagekey.equals("radarregion") || pagekey.equals("radar")) {
				refreshTime = 5*60*1000; // Radar 5 Minutes
			} else if (pagekey.equals("current")) {
				refreshTime = 30*60*1000; // Current 30 Minutes
			}
			if (timestampCache.containsKey(pagekey)) {
				// The stored value is the min(timestamp) of the pagekey's rows, so the oldest row
				// decides. Example: radar with stored 1,000,000 and now 1,400,000 gives 400,000 >
				// 300,000, so true; now 1,200,000 gives 200,000, so false.
				if (tmpDate.getTime() - Long.parseLong(timestampCache.get(pagekey)) > refreshTime) return true;
				else return false;
			}
		}
		// A pagekey with no timestamp entry, or a map that is still null, counts as needing a
		// refresh.
		return true;
	}
	
	// Check if the cache holds content for every stored wmo
	public boolean contentForEachWMO(String pagekey) {
		// Without loaded page structure no query runs and false is returned, which makes
		// needsRefresh return true.
		if ( pagesStructure!=null ) {
		   try {
			   SQLiteDatabase db = dbHelper.getReadableDatabase();
			   String[] columns = new String[] {CCT_WMO};
			   String[] selectionArgs =  new String[] {pagekey};
			   // Grouping by wmo yields one row per distinct wmo that has content for this
			   // pagekey. Example: three stored cities but rows for only two wmos gives a count of
			   // 2, not 3, so false; the check compares counts, not which wmos they are.
			   Cursor tmpCursor = db.query(CONTENT_CACHE_TABLE, columns, CCT_PAGEKEY + "=?", selectionArgs, CCT_WMO, null, null);
			   if ( tmpCursor.getCount() == this.getWMOs().size()) {
				   tmpCursor.close();
				   return true;
			   }
			   tmpCursor.close();
		   } catch (SQLiteException e) {
			   if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
		   }
		}
		return false;
	}
	
	public boolean updateTimestampCache() {
		// A local copy of the shared list; it is only tested for null, as a sign that init data
		// has been loaded.
		ArrayList<HashMap<String, String>> pagesStructure = AppData.pagesStructure;
		SQLiteDatabase db;
		Cursor tmpCursor;
		HashMap<String, String> tmpMap;
		if ( pagesStructure != null ) {
			try {
				db = dbHelper.getReadableDatabase();
				// min(timestamp) per pagekey, so the oldest cached row of a page sets its age.
				String[] columns = new String[] {ST_PAGEKEY, "min("+ST_TIMESTAMP+")"};
				tmpCursor = db.query(CONTENT_CACHE_TABLE, columns, null, null, ST_PAGEKEY, null,  "pagekey ASC");
				tmpMap = new HashMap<String, String>();
				int pagekeyColumnIndex = tmpCursor.getColumnIndex(ST_PAGEKEY);
				// The aggregate column is read by fixed position 1 because its name is the
				// expression text, not a plain column name.
				int timestampColumnIndex = 1;
				if ( tmpCursor.getCount() > 0) {
					tmpCursor.moveToFirst();
					tmpMap.put(tmpCursor.getString(pagekeyColumnIndex), tmpCursor.getString(timestampColumnIndex));
					while (tmpCursor.moveToNext()) {
						tmpMap.put(tmpCursor.getString(pagekeyColumnIndex), tmpCursor.getString(timestampColumnIndex));
					}
					if ( timestampCache != null) {
						timestampCache.clear();
					}
					// The old map is cleared before the new one replaces it, so any caller still
					// holding the old reference sees it empty.
					timestampCache = tmpMap;
				}
				else {
					// With no cache rows at all the existing map is emptied but kept, so
					// needsRefresh finds no key and returns true; true is still returned here.
					if ( timestampCache != null) {
						timestampCache.clear();
					}
				}
				tmpCursor.close();
				return true;
			} catch (SQLiteException e) {
				if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
			}
		}
		return false;
	}
    

	/******************************************************************************************
	 * UPDATE HELPERS 																		  *
	 ******************************************************************************************/
	private void resetUpdateCounter() {
		// Called from getCachePage on a hit, on empty input and on a database error.
		updateCounter= 0;
	}
	private void increaseUpdateCounter() {
		updateCounter++;
	}
	
	/**
	 * Boxed so the log line in getCachePage can call toString on it.
	 */
	private Integer getUpdateCounter() {
		return updateCounter;
	}
	
	/******************************************************************************************
	 * database initialization helpers 														  *
	 ******************************************************************************************/
	public void refresh(String pagekey) {
		// An empty pagekey does nothing. The cache is updated before the timestamps are re-read so
		// that new rows' timestamps are picked up, and the timestamps are re-read even when the
		// download failed.
		if(!pagekey.equals("")) {
			updateCachePages(pagekey);
			updateTimestampCache();
		}
	}
	
	public boolean reInitPrefs() {
		// The init download runs only while the flag is false, so repeated calls after one success
		// cost nothing until forceInitPrefs clears it.
		if (fullInitLoaded == false) {
			if (initPrefs()) {
				fullInitLoaded = true;
			}
		}
		return fullInitLoaded;
	}
	
	public void forceInitPrefs() {
		// reinit linkresolver
    	linkResolver.initLinkResolver(contextPointer);
		// Clearing the flag makes the next reInitPrefs download the init data again and makes
		// getStaticPage return null until then.
		fullInitLoaded = false;
	}
	
	// update menu.xml & static pages
	private boolean initPrefs() {
		if (rcManager.connected) {
			// The structure, static and localization tables are emptied before the download
			// starts, so when the response is null or its root is not init they stay empty and
			// false is returned.
			purgeInitTables();
			String response = rcManager.readStringFromURL(linkResolver.getInitURL());
			
			Document init = null;
			
			if (response != null) {

				if (MainActivity.LOGGING) Log.d(TAG, "retrieving init-data...");
				// Rewrites a fixed platform name to "Android" throughout the raw text before it is
				// parsed, so every occurrence in the nested files changes too.
				response = response.replaceAll("iPhone", "Android");
				init = XMLParser.XMLfromString(response);

				if (MainActivity.LOGGING) Log.d(TAG, "init-data retrieved, parsing...");
				if (init != null) {
					Element docElement = init.getDocumentElement();
					// Only a root element named init is processed; any other root returns false
					// with the tables already emptied.
					if (docElement.getTagName().equals("init")) {
						NodeList nodeList = docElement.getElementsByTagName("file");
						
						/********************
						 * init-xml parsing *
						 ********************/
						for (int i = 0; i < nodeList.getLength(); i++) {
							Element fileElement = (Element) nodeList.item(i);
							// extract main menu pages & entries from menu.xml
							if (fileElement.getAttributes().getNamedItem("name").getTextContent().equals("menu.xml")) {
								Document menu = XMLParser.XMLfromString(fileElement.getTextContent());
								Element menuElement = menu.getDocumentElement();
								
								// store localized handle to name
								ArrayList<HashMap<String, String>> pagesList = XMLParser.getMainPages(menuElement);
								// Main pages only get localized names, while the structure list
								// below also gets pages_structure rows; because each name insert
								// first deletes the same key, a key present in both lists ends up
								// with the later name.
								for (int j = 0; j < pagesList.size(); j++) {
									insertLocalizedNameIntoDb(pagesList.get(j));
								}
								
								// store structure
								ArrayList<HashMap<String, String>> menuList = XMLParser.getPagesStructure(menuElement);
								for (int j = 0; j < menuList.size(); j++) {
									insertMenuIntoDb(menuList.get(j));
									// store localized handle to name
									insertLocalizedNameIntoDb(menuList.get(j));
								}
							}
							// static pages
							else {
								HashMap<String, String> staticContent = XMLParser.getStaticContent(fileElement);
								insertStaticContentIntoDb(staticContent);
							}
						}
						if (MainActivity.LOGGING) Log.d(TAG, "done parsing init-data.");
						// True once parsing completes, even when single inserts were caught and
						// logged inside the insert helpers.
						return true;
					}
				}
			}
		}
		return false;
	}
	
	// use pages_structure & static_content from databse if it exists
	// to load the update engine
	public boolean checkPrefs() {
		// load content cache
		pagesStructure = getFullTableContent(PAGES_STRUCTURE_TABLE, PST_COLUMNS, pagesStructure);
		staticContent = getFullTableContent(STATIC_CONTENT_TABLE, SCT_COLUMNS, staticContent);
		// Both tables must have rows; one empty table marks init as not loaded, so reInitPrefs
		// will download again.
		if (pagesStructure != null && staticContent != null) {
			fullInitLoaded = true;
		} else {
			fullInitLoaded = false;
		}
		return fullInitLoaded;
	}
	
	/******************************************************************************************
	 * Debug																				  *
	 ******************************************************************************************/
	
	private void dumpTableToLog(String table) {
		// The database is closed in finally, so the next helper call has to reopen it.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor tmpCursor = db.query(table, null, null, null, null, null, null);

			// The table name header is logged once per row, before that row's columns.
			for (; tmpCursor.moveToNext();) {
				if (MainActivity.LOGGING) Log.i(TAG, "Dump for table: "+table);
				for (int i = 0; i < tmpCursor.getColumnCount(); i++) {
					if (MainActivity.LOGGING) Log.i(TAG, "   " + tmpCursor.getColumnName(i) + ": " + tmpCursor.getString(i));
				}
				if (MainActivity.LOGGING) Log.i(TAG, "###next row###");
			}
			tmpCursor.close();
		} finally {
			db.close();
		}
	}
	
	/******************************************************************************************
	 * Database insert helpers 																  *
	 ******************************************************************************************/
	private long insertMenuIntoDb(HashMap<String, String> fieldList) {
		/*
		 * this method closes the db-connection afterwards
		 */
		if(fieldList.isEmpty()) return -1;
		long rowId = -1;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Date tmpDate = new Date();	
			ContentValues inputValues = new ContentValues();
			inputValues.put(PST_KEY, fieldList.get("key"));
			inputValues.put(PST_PARENT, fieldList.get("parent"));
			inputValues.put(PST_PROGRAM, fieldList.get("program"));
			inputValues.put(PST_TIMESTAMP, tmpDate.getTime());
			// insertOrThrow lets a failed insert escape to initPrefs, unlike the static-content
			// and localization wrappers that catch it.
			rowId = db.insertOrThrow(PAGES_STRUCTURE_TABLE, null, inputValues);
		} finally {
			db.close();
		}
		return rowId;
	}
	
	private long insertStaticContentIntoDb(HashMap<String, String> fieldList) {
		/*
		 * this method catches the SQL-exception
		 */
		if(fieldList.isEmpty()) return -1;
		long rowId = -1;
		SQLiteDatabase db;
		try {
			// A SQLiteException from opening or inserting is caught here and leaves -1 as the
			// result.
			db = dbHelper.getWritableDatabase();
			rowId = insertStaticContentIntoDb(db, fieldList);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
		}
		return rowId;
	}
	
	private long insertStaticContentIntoDb(SQLiteDatabase db, HashMap<String, String> fieldList)
		throws SQLiteException {
		/*
		 * this method delegates the SQL-exception
		 * the db-connection has to be open
		 * and committed/rollbacked by the invoking method
		 */
		Date tmpDate = new Date();	
		ContentValues inputValues = new ContentValues();
		// The map keys handle and content come from XMLParser.getStaticContent and become the
		// static_content columns with the same names.
		inputValues.put(SCT_HANDLE, fieldList.get("handle"));
		inputValues.put(SCT_CONTENT, fieldList.get("content"));
		inputValues.put(SCT_TIMESTAMP, tmpDate.getTime());
		return db.insertOrThrow(STATIC_CONTENT_TABLE, null, inputValues);
	}

	private boolean insertContentCacheIntoDb(ArrayList<HashMap<String, String>> fieldList) {
		/*
		 * this method first gets the handle to the db
		 * all following db-write operations are grouped
		 * in a single transaction - which is either 
		 * committed if no error occurred or rollbacked
		 */
		if(fieldList.isEmpty()) return false;
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
			// All rows go into one transaction, so they commit or roll back together.
			db.beginTransaction();
			try {
				boolean errorFlag = false;
				for(int i = 0; i < fieldList.size(); i++) {
					try {
						// A negative row id marks the batch as failed; a row whose insert throws
						// is only logged and skipped without setting the flag, so the other rows
						// still commit.
						if ( insertContentCacheIntoDb(db, fieldList.get(i)) < 0 ) {
							errorFlag = true;
						}
					} catch (SQLiteException e) {
						if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
					}
				}
				if ( !errorFlag ) {
					// Only a batch without flagged rows is marked successful; endTransaction in
					// finally then commits it, and otherwise rolls it back.
					db.setTransactionSuccessful();
				}
			} catch (SQLiteException e) {
				if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());		
			} finally {
				db.endTransaction();
			}
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
			// False only when the database cannot be opened or the list is empty; a rolled-back
			// batch still returns true.
			return false;
		}
		return true;
	}
	
	private long insertContentCacheIntoDb(SQLiteDatabase db, HashMap<String, String> fieldList)
			throws SQLiteException {
		/*
		 * this method delegates the SQL-exception
		 * the db-connection has to be open
		 * and committed/rollbacked by the invoking method
		 */
		Date tmpDate = new Date();	
		ContentValues inputValues = new ContentValues();
		// wmo and content are set by updateCachePages, while the pagekey entry has to come from
		// the map XMLParser.getStaticContent built, since that loop adds only content and wmo.
		inputValues.put(CCT_WMO, fieldList.get("wmo"));
		inputValues.put(CCT_PAGEKEY, fieldList.get("pagekey"));
		inputValues.put(CCT_CONTENT, fieldList.get("content"));
		inputValues.put(CCT_TIMESTAMP, tmpDate.getTime());
		return db.insertOrThrow(CONTENT_CACHE_TABLE, null, inputValues);
	}
	
	// wrapper function
	private long insertLocalizedNameIntoDb(HashMap<String, String> fieldList) {
		/*
		 * this method catches the SQL-exception,
		 * fetches a valid handle (from the db) 
		 * and passes all values to the right methods
		 */
		if(fieldList.isEmpty()) return -1;
		SQLiteDatabase db;
		long rowId = -1;
		try {
			// Opening errors and insert errors are both caught here, leaving -1.
			db = dbHelper.getReadableDatabase();
			rowId = insertLocalizedNameIntoDb(db, fieldList);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return rowId;
	}

	/**
	 * Deleting by handle before inserting keeps at most one row per handle when names are written
	 * only here, which getLocalizedString needs since it accepts exactly one match. String.valueOf
	 * turns a missing key into the text "null", so that delete matches only a handle stored as
	 * "null".
	 */
	private long insertLocalizedNameIntoDb(SQLiteDatabase db, HashMap<String, String> fieldList)
			throws SQLiteException {
	/*
	 * this method delegates the SQL-exception
	 * the db-connection has to be open
	 * and committed/rollbacked by the invoking method
	 */
		// perform an update instead of a (at least single) insert > delete old entry
			db.execSQL("delete from "+LOCALIZATION_TABLE+" where " + LT_HANDLE + " = ?", new String[] { String.valueOf(fieldList.get("key")) });	
			
			Date tmpDate = new Date();	
			ContentValues inputValues = new ContentValues();
			
			inputValues.put(LT_HANDLE, fieldList.get("key"));
			inputValues.put(LT_VALUE, fieldList.get("name"));
			inputValues.put(LT_TIMESTAMP, tmpDate.getTime());
			return db.insertOrThrow(LOCALIZATION_TABLE, null, inputValues);
	}
	
	public boolean insertSession(String wmo, String pagekey) {
		/*
		 * this method first gets the handle to the db,
		 * then replaces the stored session entry
		 */
		if(pagekey.equals("")) return false;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			// A failed insert throws rather than returning -1, and that exception is caught below,
			// so both paths give false.
			long newId = insertSessionIntoDb(db, wmo, pagekey);
			if ( newId != -1 ) {
				return true;
			}
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return false;
	}
	
	private long insertSessionIntoDb(SQLiteDatabase db, String wmo, String pagekey)
			throws SQLiteException {
		/*
		 * this method delegates the SQL-exception
		 * the db-connection has to be open
		 * and committed/rollbacked by the invoking method
		 */
		
		// first delete all previous entries
		this.purgeSession();
		
		// purgeSession has just removed all session rows, so after this insert the table holds one
		// row and both getSession readers see it.
		Date tmpDate = new Date();	
		ContentValues inputValues = new ContentValues();
		inputValues.put(ST_WMO, wmo);
		inputValues.put(ST_PAGEKEY, pagekey);
		inputValues.put(ST_TIMESTAMP, tmpDate.getTime());
		return db.insertOrThrow(SESSION_TABLE, null, inputValues);
	}
	
	// wrapper function
	private long insertCityIntoDb(HashMap<String, String> fieldList) {
		/*
		 * this method catches the SQL-exception
		 */
		if(fieldList.size() < 1) return -1;
		SQLiteDatabase db;
		long rowId = -1;
		try {
			db = dbHelper.getReadableDatabase();
			rowId = insertCityIntoDb(db, fieldList);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return rowId;
	}
	
	private long insertCityIntoDb(SQLiteDatabase db, HashMap<String, String> fieldList)
			throws SQLiteException {
		/*
		 * this method delegates the SQL-exception
		 * the db-connection has to be open
		 * and committed/rollbacked by the invoking method
		 */
		Date tmpDate = new Date();	
		ContentValues inputValues = new ContentValues();
		inputValues.put(CT_NAME, fieldList.get("name"));
		// The wmo goes into the "value" column, matching CT_WMO.
		inputValues.put(CT_WMO, fieldList.get("wmo"));
		inputValues.put(CT_TIMESTAMP, tmpDate.getTime());
		return db.insertOrThrow(CITIES_TABLE, null, inputValues);
	}

	
	/******************************************************************************************
	 * Cities update																		  *
	 ******************************************************************************************/
	public void addCity(HashMap<String, String> city) {
		/*
		 * add city to db
		*/
		this.purgeCity();
		// purgeCity above emptied the cities table, so adding a city replaces every stored city;
		// all cached content and the whole files directory, including downloaded images, are
		// dropped as well.
		this.purgeCache();
		this.purgeBitmapCache();
			// The input map must use the key "name" for the city name, while getCities returns
			// maps that use "city" for it.
			insertCityIntoDb(city);
		// update empty test
        if (!this.getCities().isEmpty()) {
        	// The flag is set from a fresh read of the table, so a failed insert leaves it true.
        	emptyCityTable = false;
        } else {
        	emptyCityTable = true;
        }
	}

	// wrapper function
	private long removeCityFromDb(String wmo) {
		/*
		 * this method catches the SQL-exception
		 */
		if(wmo.length() < 1) return -1;
		SQLiteDatabase db;
		long rowId = -1;
		try {
			db = dbHelper.getReadableDatabase();
			// Errors are caught and logged here; the result stays -1 on failure.
			rowId = removeCityFromDb(db, wmo);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return rowId;
	}
	
	/**
	 * Returns the number of deleted rows rather than a row id, so 0 means no city had that wmo.
	 */
	private long removeCityFromDb(SQLiteDatabase db, String wmo)
			throws SQLiteException {
		/*
		 * this method delegates the SQL-exception
		 * the db-connection has to be open
		 * and committed/rollbacked by the invoking method
		 */
		return db.delete(CITIES_TABLE, CT_WMO+"=?", new String[] { wmo });	
	}
	
	public void removeCity(String wmo) {
		/*
		 * remove city from db
		*/
		this.removeCityFromDb(wmo);
		// Only this city's cache rows and its files-dir subfolder named after the wmo are removed;
		// the other cities keep their data.
		this.purgeCityCache(wmo);
		this.purgeCityBitmapCache(wmo);
		// update empty test
        if (!this.getCities().isEmpty()) {
        	// The flag follows the table after removal, so removing the last city sets it true.
        	emptyCityTable = false;
        } else {
        	emptyCityTable = true;
        }
	}
	
	/******************************************************************************************
	 * database cleanup methods 															  *
	 ******************************************************************************************/
	private void purgeInitTables() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			// Clears the three tables that initPrefs refills; cities, cache and session rows are
			// kept.
			db.delete(STATIC_CONTENT_TABLE, null, null);		
			db.delete(PAGES_STRUCTURE_TABLE, null, null);
			db.delete(LOCALIZATION_TABLE, null, null);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
	}

	public void purgeCache() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			// Removes every cached page of every city, so contentForEachWMO fails until refreshes
			// refill it.
			db.delete(CONTENT_CACHE_TABLE, null, null);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
	}
	
	public void purgeCity() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			db.delete(CITIES_TABLE, null, null);
			// The flag is set only after the delete succeeded; an error leaves it unchanged.
			emptyCityTable = true;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
	}	
	
	public void purgeSession() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			// Called before every session insert, so the table holds at most one row written by
			// this class.
			db.delete(SESSION_TABLE, null, null);
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
	}

	private void purgeBitmapCache() {

        // The whole files directory, and the directory itself, is deleted depth-first; saveFile's
        // mkdirs recreates the folders it needs on the next download.
        String rootBitmapPath = contextPointer.getFilesDir().toString();
        File targetFile = new File(rootBitmapPath);
        try {
            if (targetFile.isDirectory()) {
				// recursively delete all directories & images
				reverseDeleteDirectories(rootBitmapPath);
        	}
		} catch (Exception e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.toString());			
		}
	}
	
	private void purgePartialCache(String pagekey) {
		// An empty pagekey does nothing; an unknown pagekey makes getProgram return null, which
		// String.valueOf turns into the text "null" for the query.
		if(pagekey.equals("")) return;
		try {
			// first get the program for the pagekey
			String program = this.getProgram(pagekey);
			// now delete all chached content for the pagekey from the cache-table
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { PST_KEY };
			// now all pages with the same program-entry, only if pages were found in PAGES_STRUCTURE_TABLE
			Cursor tmpCursor = db.query(PAGES_STRUCTURE_TABLE, columns, PST_PROGRAM+"=?", new String[] { String.valueOf(program) }, null, null, null);
			// Every pagekey sharing the program loses its cache rows. Example: keys A and B both
			// with program maps; purging for A also removes B's rows.
			while (tmpCursor.moveToNext()) {
				db.delete(CONTENT_CACHE_TABLE, CCT_PAGEKEY+"=?", new String[] { String.valueOf(tmpCursor.getString(0)) });
			}  
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
	}
	
	private void purgePartialBitmapCache(String wmo, String pagekey) {
		/* 
		*  only for maps/radar/bye
		 */	
		if(getProgram(pagekey).startsWith("city") || wmo.equals("")) return;		// DO NOT DELETE SYMBOLS! - ALL SYMBOLS WILL BE SKIPPED!
		// Example: wmo 123 with program maps targets <files>/123/maps.
		String targetPath = contextPointer.getFilesDir().toString() + "/" + wmo + "/" + getProgram(pagekey);
		File targetFile = new File(targetPath);

		if(MainActivity.LOGGING) Log.d(TAG,pagekey+" -- "+getCityName(wmo) +" ("+wmo+")"+" -- purging bitmap-path: "+ targetPath);		
		try {
			if (targetFile.isDirectory()) {
				File[] children = targetFile.listFiles();
				// Only plain files directly inside the folder are removed; subfolders and the
				// folder itself stay.
				if (children != null) {
					for (File child : children)
						if (child.isFile()) 
							child.delete();
				}
			}
		} catch (Exception e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.toString());
		}	
	}
	
	private void purgeCityCache(String wmo) {
		// An empty wmo does nothing, so the whole cache is never removed this way.
		if(wmo.equals("")) return;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete(CONTENT_CACHE_TABLE, CCT_WMO+"=?", new String[] { wmo });
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
	}
	
	private void purgeCityBitmapCache(String wmo) {
		if(wmo.equals("")) return;
		// The per-city folder <files>/<wmo> is removed with everything below it.
		String targetPath = contextPointer.getFilesDir().toString() + "/" + wmo;
		File targetFile = new File(targetPath);
		try {
			if (targetFile.isDirectory()) {
				// recursively delete all directories & images
				reverseDeleteDirectories(targetPath);
        	}
		} catch (Exception e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.toString());			
		}
	}	
	
	/******************************************************************************************
	 * database read helpers 																  *
	 ******************************************************************************************/
	// this method checks if a city already exists in the db
	public boolean checkLocationExists(String wmo) {
		boolean locationExists = false;
		SQLiteDatabase db;
		// An empty wmo gives false without touching the database; a database error also gives
		// false.
		if(wmo.equals("")) return locationExists; 
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_WMO };
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, CT_WMO+"=?", new String[] { wmo }, null, null, null);
			// Any matching row counts, so duplicate cities with one wmo still give true.
			if ( tmpCursor.moveToFirst() && tmpCursor.getCount() >= 1) {
				locationExists = true;
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return locationExists;
	}
	
	// true while fewer than the maximum number of locations are stored
	public boolean checkLocationMaximum() {
		// Despite its name, the variable is true while another city may be added. Example: 9 rows
		// gives true, 10 rows gives false, an empty table gives true and a database error gives
		// false.
		boolean maximumReached = false;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_WMO };
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, null, null, null, null, null);
			if ( tmpCursor.moveToFirst() ) {
				if ( tmpCursor.getCount() < MAXIMUM_NUM_OF_LOCATIONS ) {
					maximumReached = true;
				}
			} else {
				maximumReached = true;
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return maximumReached;
	}
	
	
	public String getProgram(String pagekey) {
		if(pagekey.equals("")) return null; 
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { PST_PROGRAM };
			Cursor tmpCursor = db.query(PAGES_STRUCTURE_TABLE, columns, PST_KEY+"=?", new String[] { pagekey }, null, null, null);
			String program = null;
			// Exactly one row must match; no row or several rows for the pagekey give null.
			if ( tmpCursor.moveToFirst() && tmpCursor.getCount() == 1) {
				program = tmpCursor.getString(0);
			}
			tmpCursor.close();
			return program;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return null;
	}
	
	private String getStaticPage(String handle) {
		// Nothing is served before init data is loaded; an empty handle also gives null.
		if( ! fullInitLoaded || handle.equals("")) return null; 
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { SCT_CONTENT };
			Cursor tmpCursor = db.query(STATIC_CONTENT_TABLE, columns, SCT_HANDLE+"=?", new String[] { handle }, null, null, null);
			// Exactly one row must match; duplicates are treated like a missing page.
			if ( tmpCursor.moveToFirst() && tmpCursor.getCount() == 1) {
				String content = tmpCursor.getString(0);
				tmpCursor.close();
				return content;
			}
			tmpCursor.close();
			// a missing no-data page itself falls back to the built-in content
			if (handle.equals("nodata.html")) return null;
			// A missing page falls back to the no-data page. Example: getLoadingPage asks for
			// loading.html, finds none, gets getNoDataPage; that asks for nodata.html, finds none,
			// gets null and uses getFallbackContent.
			return getNoDataPage();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
			return null;
		}
	}
	
	public String getNoDataPage() {
		// A null page, from init not loaded or a database error, is replaced by the built-in HTML,
		// so the caller always gets a page string.
		String page = getStaticPage("nodata.html");
		if (page == null) {
			page = getFallbackContent();
		}
		return page;
	}
	
	public String getLoadingPage() {
		String page = getStaticPage("loading.html");
		if (page == null) {
			page = getFallbackContent();
		}
		return page;
	}
	
	public String getAboutPage() {
		String page = getStaticPage("impressum.html");
		if (page == null) {
			page = getFallbackContent();
		}
		return page;
	}
	
	private String getFallbackContent() {
		// Built only from a string resource, so it works with no database and no download.
		return "<html><head></head><body style=\"width:100%;padding:0px;margin:0px auto;text-align:center;background-color:#003399\">" +
				"<p style=\"font-family:arial;font-size:14px;color:#fff\">"+contextPointer.getString(R.string.msgNoContentAvailable)+"</p></body></html>";
	}

	
	
	public String getLocalizedString(String handle) {
		if(handle.equals("")) return null; 
		SQLiteDatabase db;
		// The result is "" when zero or several rows match, null for an empty handle or a database
		// error.
		String localized = "";
		try {
			db = dbHelper.getReadableDatabase(); 
			String[] columns = new String[] { LT_VALUE };
			Cursor tmpCursor = db.query(LOCALIZATION_TABLE, columns, LT_HANDLE+"=?", new String[] { handle }, null, null,	null);
			if ( (tmpCursor.moveToFirst() && tmpCursor.getCount() == 1) ) {
				localized = tmpCursor.getString(0);
			}
			tmpCursor.close();
			return localized;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return null;
	}
	
	public String getCachePage(String wmo, String pagekey) {
		String content;
		SQLiteDatabase db;

		// check if we have some data
		if ( wmo.equals("") || pagekey.equals("")) {
    		// Empty inputs reset the miss counter and return the built-in page without a query.
    		resetUpdateCounter();
			return getFallbackContent();
		}
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CCT_CONTENT };
			// ST_WMO has the same text, wmo, as the content_cache column, so this filter hits the
			// cache table's wmo column.
			Cursor tmpCursor = db.query(CONTENT_CACHE_TABLE, columns, CCT_PAGEKEY+"=? and "+ST_WMO+"=?",
										new String[] { pagekey, wmo }, null, null,	null);
			// Exactly one row must match; duplicate cache rows for one pair count as a miss.
			if ( (tmpCursor.moveToFirst() && tmpCursor.getCount() == 1) ) {
				content = tmpCursor.getString(0);
				tmpCursor.close();
				if (MainActivity.LOGGING) Log.d(TAG, "Reset update counter: "+ getUpdateCounter().toString());
				resetUpdateCounter();
				return content;
			}
			tmpCursor.close();
    		// A miss raises the counter, so consecutive misses add up until a hit, empty input or
    		// error resets it.
    		increaseUpdateCounter();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
			resetUpdateCounter();
		}
		return getFallbackContent();
	}

	public ArrayList<String> getWMOs() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_WMO };
			ArrayList<String> list = new ArrayList<String>();
			// An empty selection adds no filter, and ordering by name fixes the order used by the
			// next and previous city lookups.
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, "", null, null, null,	CT_NAME);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				list.add(tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
				tmpCursor.moveToNext();
			}
			tmpCursor.close();
			return list;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		// A database error gives null, not an empty list, so callers that call methods on the
		// result need a list.
		return null;
	}
	
	public ArrayList<HashMap<String, String>> getCities() {
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_NAME, CT_WMO };
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, "", null, null, null, CT_NAME);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				HashMap<String, String> city = new HashMap<String, String>();
				// Returned maps use the key city for the name and wmo for the wmo.
				city.put("city", tmpCursor.getString(tmpCursor.getColumnIndex(CT_NAME)));
				city.put("wmo", tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
				list.add(city);
				tmpCursor.moveToNext();
			}
			tmpCursor.close();
			return list;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());	
		}
		return null;
	}
	
	public String getFirstCityWmo() {
		// The first city by name; an empty table gives "" and a database error gives null.
		String wmo = "";
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_WMO };
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, "", null, null, null, CT_NAME);
			if (tmpCursor.getCount() > 0) {
				tmpCursor.moveToFirst();
				wmo = tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO));
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
			wmo = null;
		}
		return wmo;
	}
	
	public String getNextCityWmo(String wmo) {
		SQLiteDatabase db;
		try {
			if(MainActivity.LOGGING) Log.d(TAG, "current wmo: " + wmo);
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_WMO };
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, "", null, null, null, CT_NAME);
			Boolean stop = false;
			String tmpWmo = "";
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				if (!stop) {
					// The match is case-insensitive. Once found, the cursor advances in the same
					// pass, so the next pass reads the following row. Example: names order wmos 1,
					// 2, 3; current 2 gives 3, current 3 gives "" and an unknown wmo gives "".
					if (tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)).equalsIgnoreCase(wmo)) {
						stop = true;
					}
					if(MainActivity.LOGGING) Log.d(TAG, "skipped wmo: " + tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
					tmpCursor.moveToNext();
				} else {
					tmpWmo = tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO));
					if(MainActivity.LOGGING) Log.d(TAG, "new wmo: " + tmpWmo);
					break;
				}
			}
			tmpCursor.close();
			return tmpWmo;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
		}
		return null;
	}
	
	public String getPrevCityWmo(String wmo) {
		SQLiteDatabase db;
		try {
			if(MainActivity.LOGGING) Log.d(TAG, "current wmo: " + wmo);
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_WMO };
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, "", null, null, null, CT_NAME);
			String tmpWmo = "";
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				// Each non-matching row is remembered, so at the match the previous row's wmo is
				// returned. Example: 1, 2, 3 with current 2 gives 1, current 1 gives "" and an
				// unknown wmo gives the last one, 3.
				if (!tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)).equalsIgnoreCase(wmo)) {
					if(MainActivity.LOGGING) Log.d(TAG, "skipped wmo: " + tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
					tmpWmo = tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO));
					tmpCursor.moveToNext();
				} else {
					if(MainActivity.LOGGING) Log.d(TAG, "new wmo: " + tmpWmo);
					break;
				}
			}
			tmpCursor.close();
			return tmpWmo;
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
		}
		return null;
	}
	
	public String getCityName(String wmo) {
		// An empty wmo, no matching city or a database error all give null.
		if(wmo.equals("")) return null;
		String cityName = null;
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { CT_NAME };
			Cursor tmpCursor = db.query(CITIES_TABLE, columns, CT_WMO+"=?", new String[] { wmo }, null, null, null);
			if (tmpCursor.getCount() > 0) {
				tmpCursor.moveToFirst();
				cityName = tmpCursor.getString(tmpCursor.getColumnIndex(CT_NAME));
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
		}
		return cityName; 
	}
	
	
	private ArrayList<HashMap<String, String>> getFullTableContent(String table, String[] columns, ArrayList<HashMap<String, String>> array) {
		SQLiteDatabase db;
		HashMap<String, String> tmpMap;
		try {
			db = dbHelper.getReadableDatabase();
			// All columns are read, but only those named in columns are copied, each keyed by its
			// column name.
			Cursor tmpCursor = db.query(table, null, null, null, null, null, null);
			tmpCursor.moveToFirst();
			if (tmpCursor.getCount() > 0) {
				// The list passed in is replaced by a new one; an empty table or a database error
				// returns null, not the list passed in.
				array = new ArrayList<HashMap<String, String>>();
				for (Integer i=0 ; i < tmpCursor.getCount(); i++) {
					tmpMap = new HashMap<String, String>();
					for (Integer j = 0; j < columns.length; j++) {
						tmpMap.put(columns[j], tmpCursor.getString(tmpCursor.getColumnIndex(columns[j])));
					}
					array.add(tmpMap);
					tmpCursor.moveToNext();
				}
				tmpCursor.close();
				return array;
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
		}
		return null;
	}

	public String getSessionWmo() {
		String wmo = "";
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { ST_WMO };
			// Ordered by timestamp ascending, so with several rows the oldest wins; "" when empty,
			// null on a database error.
			Cursor tmpCursor = db.query(SESSION_TABLE, columns, "", null, null, null, ST_TIMESTAMP);
			if (tmpCursor.getCount() > 0) {
				tmpCursor.moveToFirst();
				wmo = tmpCursor.getString(tmpCursor.getColumnIndex(ST_WMO));
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
			wmo = null;
		}
		return wmo;
	}
	
	public String getSessionPagekey() {
		String pagekey = "";
		SQLiteDatabase db;
		try {
			db = dbHelper.getReadableDatabase();
			String[] columns = new String[] { ST_PAGEKEY };
			// Same ordering and result rules as getSessionWmo, read from the pagekey column.
			Cursor tmpCursor = db.query(SESSION_TABLE, columns, "", null, null, null, ST_TIMESTAMP);
			if (tmpCursor.getCount() > 0) {
				tmpCursor.moveToFirst();
				pagekey = tmpCursor.getString(tmpCursor.getColumnIndex(ST_PAGEKEY));
			}
			tmpCursor.close();
		} catch (SQLiteException e) {
			if(MainActivity.LOGGING) Log.d(TAG, e.getMessage());
			pagekey = null;
		}
		return pagekey;
	}
	
	/******************************************************************************************
	 * external content access 																  *
	 ******************************************************************************************/
	
	// try to update the cache-table - false on any error
	private boolean updateCachePages(String pagekey) {
		// Nothing is fetched for an empty pagekey or while rcManager reports no connection.
		if( pagekey.equals("") || rcManager.connected == false ) {
			return false;
		}

		// Every stored city's wmo goes into one request URL for this pagekey.
		ArrayList<String> wmos = getWMOs();
		Document page= null;
		if(MainActivity.LOGGING) Log.d(TAG, "updating pagekey: " + pagekey + " -- location: " + wmos.toString());
		
		// reinit linkresolver
    	linkResolver.initLinkResolver(contextPointer);
		
		if(MainActivity.LOGGING) Log.d(TAG, pagekey+" -- update from url: "  + linkResolver.getURL4Pagekey(pagekey, wmos) );
		String response = rcManager.readStringFromURL(linkResolver.getURL4Pagekey(pagekey, wmos));
		// A null or unparseable response leaves page null, so the cached rows stay and false is
		// returned.
		page = XMLParser.XMLfromString(response);
		
		if(page != null) {
			Element docElement = page.getDocumentElement();
			if(docElement.getTagName().equals("forecasts")) {	
				// Cached rows for every pagekey that shares this pagekey's program are deleted only
				// now that the download gave a forecast document: a failed fetch keeps them.
				purgePartialCache(pagekey);
				if(MainActivity.LOGGING) Log.d(TAG, pagekey+" -- "+wmos.toString()+" -- processing xml-content.");
				// read xml-content and store to cache-table
				NodeList forecasts = docElement.getElementsByTagName("forecast");
				
				String cityName;
				String currentWmo;
				NamedNodeMap attribs;
				HashMap<String, String> contentCacheItem;
				ArrayList<HashMap<String, String>> contentCache = new ArrayList<HashMap<String, String>>();
				String substitute;
				for (int i = 0; i < forecasts.getLength(); i++) {
					Element forecastElement = (Element) forecasts.item(i);
					attribs = forecasts.item(i).getAttributes();
					if ( attribs != null ) {
						// replace wmo with city-name
						currentWmo = attribs.getNamedItem("wmo").getNodeValue();
						// The map from XMLParser supplies content and the pagekey used by the
						// insert; this loop adds only the wmo.
						contentCacheItem = XMLParser.getStaticContent(forecastElement, "pagekey");
						substitute = contentCacheItem.get("content");
						cityName = getCityName(currentWmo);
						if ( !cityName.equals("")) {
							// The LOCATION placeholder in the content is replaced by the city's
							// stored name. Example: "Weather in LOCATION" with a city named Leeds
							// becomes "Weather in Leeds".
							substitute = substitute.replaceAll("LOCATION", cityName);
						}
						contentCacheItem.put("content", substitute);
						contentCacheItem.put("wmo", currentWmo);
						contentCache.add(contentCacheItem);
					}
				}
				if (contentCache != null ) {
					// All new rows are written in one transaction.
					insertContentCacheIntoDb(contentCache);
				}
				
				String path;
				File targetFile;
				String targetPath;
				List<String> locBitmapCache = null;
				NodeList downloadNodes;
				Node currentNode;
				String downloadFile = "";
				String downloadFilePath = "";
				try {
					if(MainActivity.LOGGING) Log.d(TAG, pagekey+" -- "+wmos.toString()+" -- building paths.");
					// Programs starting with city and the current program share /symbols/, radar
					// uses /radar/ and every other program /maps/; these folders sit directly
					// under the files directory, not under a wmo folder.
					if ((getProgram(pagekey).startsWith("city")) || getProgram(pagekey).equals("current")) {
						path = "/symbols/";
					}
					else {
						if (getProgram(pagekey).equals("radar")) {
							path = "/radar/";
						} else {
							path = "/maps/";
						}
					}
					targetPath = contextPointer.getFilesDir().toString()+path;
					targetFile = new File(targetPath);
					// Names already in the target folder; a missing folder gives null, and then
					// every referenced file is downloaded.
					String[] childrenList = targetFile.list(); 
					if ( childrenList != null) {
						locBitmapCache = new LinkedList<String>(Arrays.asList(childrenList));
					}
					if(MainActivity.LOGGING) Log.d(TAG, pagekey+" -- "+wmos.toString()+" -- extract symbols.");
					// now update all required files
					NodeList symbols = docElement.getElementsByTagName("symbols");
					for(int i=0;i<symbols.getLength();i++) {
						downloadNodes = symbols.item(i).getChildNodes();
						for (int j=0;j<downloadNodes.getLength();j++) {
							currentNode = downloadNodes.item(j);
							if ( currentNode.hasAttributes()) {
								// Clearing the source path per node makes a node with any other
								// attribute count fail the check below and be skipped.
								downloadFilePath = "";
								// Two attributes mean fname plus url; three mean url plus path,
								// giving the file name url + ".gif". Example: url abc and path img
								// give abc.gif fetched from getBaseURL("img/abc.gif").
								if (currentNode.getAttributes().getLength() == 2) 	{
									downloadFile = currentNode.getAttributes().getNamedItem("fname").getTextContent();
									downloadFilePath = linkResolver.getBaseURL(currentNode.getAttributes().getNamedItem("url").getTextContent());
								}
								if (currentNode.getAttributes().getLength() == 3) {
									downloadFile = currentNode.getAttributes().getNamedItem("url").getTextContent()+".gif";
									downloadFilePath = currentNode.getAttributes().getNamedItem("path").getTextContent() + "/" + downloadFile;
									downloadFilePath = linkResolver.getBaseURL(downloadFilePath);
								}
								if (!downloadFile.equals("") && !downloadFilePath.equals("")) {
									if (locBitmapCache != null) {
										// A file already present is not downloaded again and is
										// dropped from the list, so the list ends up holding only
										// local files the document did not name.
										if (locBitmapCache.contains(downloadFile) == false) {
											if(MainActivity.LOGGING) Log.d(TAG,"downloading file: "+downloadFile);
											saveFile(downloadFilePath, downloadFile, path);
										}
										else {
											if(MainActivity.LOGGING) Log.d(TAG,"skipped file: "+downloadFile);
											locBitmapCache.remove(downloadFile);
											if(MainActivity.LOGGING) Log.d(TAG,"removed file: "+downloadFile+" from list.");
										}
									}
									else {
										if(MainActivity.LOGGING) Log.d(TAG,"downloading file: "+downloadFile);
										saveFile(downloadFilePath, downloadFile, path);
									}
								}
							}
						}
						// For programs other than city and current, the local files not named in
						// the document are deleted; symbol folders are never pruned here. This
						// step runs after each symbols element.
						if ( !(getProgram(pagekey).startsWith("city")) 
								&& !(getProgram(pagekey).equals("current"))) { // don't remove wmo-specific symbols
							if (locBitmapCache != null && locBitmapCache.size() > 0) {
								// remove all non-required files from local media folder
								for (int j = 0; j < locBitmapCache.size(); j++) {
									if(MainActivity.LOGGING) Log.d(TAG,"deleting file: "+ contextPointer.getFilesDir().toString()+path+locBitmapCache.get(j));
									this.deleteImagefile(contextPointer.getFilesDir().toString()+path+locBitmapCache.get(j));			
								}
							}
						}
					}
				} catch (Exception e) {
					// Any error while syncing files is only logged: the cache rows are already
					// stored and true is still returned.
					if(MainActivity.LOGGING) Log.d(TAG, e.toString());
				}
				return true;
			}
		}
    	// False when the response did not parse or its root was not forecasts.
    	return false;
	}
	
	/******************************************************************************************
	 * media-cache / folder helpers 														  *
	 ******************************************************************************************/
	private void reverseDeleteDirectories(String path) {
		// Depth-first: files are deleted and subfolders recursed before the folder itself, since a
		// folder only deletes once empty. Callers check isDirectory first and catch exceptions
		// around the call.
		File dir = new File(path);
        String[] children = dir.list();
    	for (int i=0; i<children.length; i++) {
    		if ( (new File(dir, children[i])).isDirectory()) {
    			// get recursive list, then delete in reverse list order...
    			reverseDeleteDirectories(path+"/"+children[i]);
    		} else {
    			// just delete file
    			(new File(dir, children[i])).delete();
    		}
    	}
		dir.delete();
	}

	private boolean deleteImagefile(String path) {
        // True only when the path is a regular file and deleting it succeeded.
        File file = new File(path);
        if (file.isFile())
        	if (file.delete()) {
        		return true;
        	}
		return false;
	}
	
	private boolean saveFile(String downloadFileURL, String targetFileName) {
		byte[] bytearray;
		if (targetFileName.equals("") || downloadFileURL.equals("")) 
			return false;
		try {
			// The name is used directly as a file in the files directory root, opened private to
			// the app.
			FileOutputStream fos = contextPointer.openFileOutput(targetFileName, Context.MODE_PRIVATE);
			bytearray = rcManager.readBinaryFromURL(downloadFileURL);
			fos.write(bytearray);
			fos.close();
		} catch (Exception e) {
			if(MainActivity.LOGGING) Log.d("AppData", e.toString());
		}
		return false;
	}
	
	private boolean saveFile(String downloadFileURL, String targetFileName, String targetPath) {
		byte[] bytearray;
		if (targetFileName.equals("") || downloadFileURL.equals("") || targetPath.equals("")) 
			return false;
		// targetPath starts with a separator, e.g. /radar/, giving <files>/radar/.
		String path = contextPointer.getFilesDir().toString()+targetPath;
		File targetFile = new File(path);
		// mkdirs returns false when the folder already exists, so only a path that is still not a
		// folder aborts.
		if ( !targetFile.mkdirs() ) {
			if ( !targetFile.isDirectory() ) {
				return false;
			}
		}
		try {
			File outputFile = new File(targetFile, targetFileName);
			// A name that resolves outside the target folder, such as one containing "..", is not
			// written.
			if (!isInsideDirectory(targetFile, outputFile)) {
				return false;
			}
			bytearray = rcManager.readBinaryFromURL(downloadFileURL);
			// A null download leaves any existing file untouched.
			if (bytearray != null) {
				targetFile = outputFile;
				OutputStream out = new FileOutputStream(targetFile);
				out.write(bytearray);
				out.close();
			}
		} catch (Exception e) {
			if(MainActivity.LOGGING) Log.d("AppData", e.toString());
		}
		return false;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling with a common prefix from passing. Example: base
		// /files/radar/ does not match /files/radar2/x.gif.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	
	/******************************************************************************************
	 * database interface helpers 															  *
	 ******************************************************************************************/
	public void close()
	{
		// Only the helper is closed; the static caches and flags keep their values.
		dbHelper.close();
	}
	
	public void delete()
    {
        dbHelper.close();
    }
    
    /**
     * An inner class, so it reads and writes the outer instance's openDatabase and TAG.
     */
    class DbHelper extends SQLiteOpenHelper 
    {
        public DbHelper(Context context) 
        {
            // Opens the file named DATABASE with the default cursor factory; a stored version
            // below VERSION runs onUpgrade.
            super(context, DATABASE, null, VERSION);
        }
        
        
        /**
    	 * Garbage collection
    	 * 
    	 */
        @Override
        protected void finalize()
        {
        	// Close everything, if the object is destroyed
        	if(openDatabase!=null)
            {
				// Closes the last database recorded by onOpen.
				openDatabase.close();
            }
        }
        
    	/**
		 * Method will be called, if there is no previous Database (No DB was found)
		 * 
		 */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            if(MainActivity.LOGGING) Log.i(TAG, "Creating database: " + DATABASE);
            // Creates six tables; every table except session gets an autoincrement _id, and the
            // column names must match the constants above.
            db.execSQL("create table " + CITIES_TABLE + " (" +
                       "_id integer primary key autoincrement default 0, " +
                       "name text, value text, timestamp long)");
            db.execSQL("create table " + LOCALIZATION_TABLE + " (" +
                    "_id integer primary key autoincrement default 0, " +
                    "handle text, value text, timestamp long)");
            db.execSQL("create table " + PAGES_STRUCTURE_TABLE + " (" +
                    "_id integer primary key autoincrement default 0, " +
                    "key text, parent text, program text, timestamp long)");
            db.execSQL("create table " + STATIC_CONTENT_TABLE + " (" +
                    "_id integer primary key autoincrement default 0, " +
                    "handle text, content blob, timestamp long)");
            db.execSQL("create table " + CONTENT_CACHE_TABLE + " (" +
                    "_id integer primary key autoincrement default 0, " +
                    "wmo text, pagekey text, content blob, timestamp long)");
            db.execSQL("create table " + SESSION_TABLE + " (" +
                    "wmo text, pagekey text, timestamp long)");
        }

		/**
		 * Method will be called, if you increase the version number
		 */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // Database-reinit
        	db.execSQL("drop table " + CITIES_TABLE);
            db.execSQL("drop table " + LOCALIZATION_TABLE);
            db.execSQL("drop table " + PAGES_STRUCTURE_TABLE);
            db.execSQL("drop table " + STATIC_CONTENT_TABLE);
            db.execSQL("drop table " + CONTENT_CACHE_TABLE);
            // Every other table is dropped and recreated, so an upgrade loses cities, names,
            // structure, static pages, cache and session; only databases at version 2 or later get
            // the session table dropped.
            if ( oldVersion >= 2 ) {
            	db.execSQL("drop table " + SESSION_TABLE);
            }
            onCreate(db);
        }
        
		/**
		 * Method will be called whenever the database is opened
		 */
        @Override
        public void onOpen(SQLiteDatabase db) 
        {
        	// Check if some database is open
        	if (openDatabase != null)
        		openDatabase.close();
        	
        	// Any handle recorded earlier is closed first, so at most one handle is kept here.
        	openDatabase = db;
        	
        }
        
    }
	
};
