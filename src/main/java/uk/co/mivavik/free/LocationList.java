/*
 * Lists the stored cities in the order getCities returns them and deletes the one tapped. It then
 * tells the WebView manager to drop its current view and closes the activity.
 */
package uk.co.mivavik.free;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the stored cities by name; a pick removes that city, and the main view moves on from it.
 */
public class LocationList extends SherlockListActivity {

	private ArrayList<HashMap<String, String>> cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cities = MainActivity.appData.getCities();
		ArrayList<String> names = new ArrayList<String>();
		for (HashMap<String, String> city : cities) {
			names.add(city.get("city"));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position can index cities directly because the adapter's names were built from this
		// same list in the same order.
		MainActivity.appData.removeCity(cities.get(position).get("wmo"));
		MainActivity.wvManager.removeCurrentEmptyWebView();
		finish();
	}
}
