/*
 * Runs one city search each time it is launched. onCreate checks the query and the connection,
 * SearchTask downloads and parses the reply off the main thread, and onPostExecute either finishes
 * with a toast or fills the list. The cities field is set only when results are shown, so
 * onListItemClick can index it with the tapped position. A pick stores the city unless its WMO is
 * already stored, points the WebView manager at it and closes the activity.
 */
package uk.co.mivavik.free;

import android.app.SearchManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The searchable activity behind the action bar's search field: it asks the forecast server for
 * the cities whose name matches the query and lists them; a pick stores the city and shows it.
 */
public class SearchActivity extends SherlockListActivity {

	private ArrayList<HashMap<String, String>> cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		// A null, empty or all-blank query such as " " ends here without a request. Otherwise the
		// trimmed text is searched.
		if (query == null || query.trim().equals("")) {
			finishWithMessage(R.string.msgSearchEmptyQuery);
		} else if (!MainActivity.rcManager.selfcheck()) {
			finishWithMessage(R.string.msgSearchOffline);
		} else {
			new SearchTask().execute(query.trim());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, String> city = cities.get(position);
		if (!MainActivity.appData.checkLocationExists(city.get("wmo"))) {
			MainActivity.appData.addCity(city);
		}
		MainActivity.wvManager.setWmo(city.get("wmo"));
		finish();
	}

	private void finishWithMessage(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		finish();
	}

	private class SearchTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... query) {
			String response = MainActivity.rcManager.readStringFromURL(new LinkResolver(SearchActivity.this).getSearchURL(query[0]));
			// A null response, or a null document, makes the task return null, which onPostExecute
			// reports as offline. A document without city elements gives an empty list and the
			// no-match message.
			Document document = response == null ? null : XMLParser.XMLfromString(response);
			if (document == null) return null;
			ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
			NodeList nodes = document.getElementsByTagName("city");
			for (int i = 0; i < nodes.getLength(); i++) {
				HashMap<String, String> city = new HashMap<String, String>();
				city.put("name", XMLParser.getValue((Element) nodes.item(i), "name"));
				city.put("wmo", XMLParser.getValue((Element) nodes.item(i), "wmo"));
				found.add(city);
			}
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> found) {
			if (found == null) {
				finishWithMessage(R.string.msgSearchOffline);
			} else if (found.isEmpty()) {
				finishWithMessage(R.string.msgSearchNoMatch);
			} else {
				cities = found;
				ArrayList<String> names = new ArrayList<String>();
				for (HashMap<String, String> city : cities) {
					names.add(city.get("name"));
				}
				setListAdapter(new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_list_item_1, names));
			}
		}
	}
}
