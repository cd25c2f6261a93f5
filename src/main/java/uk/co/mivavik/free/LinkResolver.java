/*
 * Builds the request URLs from values read once from the settings. The constructor, or a later
 * call to initLinkResolver, copies the base address, the language and three units into fields, and
 * each getter joins the base address with a path and a query built from those fields. A settings
 * change is therefore seen only after initLinkResolver runs again. Every query value goes through
 * Uri.encode, while the base address and the path given to getBaseURL are joined as they are.
 */
package uk.co.mivavik.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds the forecast server's URLs. They carry the language (pref LANG) and, for pages, the
 * units chosen in PrefsActivity; the server's address is the forecastServerUrl setting.
 */
public class LinkResolver {

	private String baseURL;
	private String lang;
	private String temperatureUnit;
	private String distanceUnit;
	private String windUnit;

	public LinkResolver(Context context) {
		initLinkResolver(context);
	}

	/** Reads the current settings again. */
	public void initLinkResolver(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		baseURL = context.getString(R.string.forecastServerUrl);
		// Falls back to the device's language code, such as "en", as long as LANG has never been
		// stored.
		lang = prefs.getString("LANG", Locale.getDefault().getLanguage());
		temperatureUnit = prefs.getString("temperatureUnit", "C");
		distanceUnit = prefs.getString("distanceUnit", "km");
		windUnit = prefs.getString("windUnit", "kmh");
	}

	public String getInitURL() {
		return baseURL + "init?lang=" + Uri.encode(lang);
	}

	public String getURL4Pagekey(String pagekey, ArrayList<String> wmos) {
		// The WMO numbers are joined with commas before encoding. For example, ["10382", "10147"]
		// is sent as wmos=10382%2C10147, and an empty list gives wmos= with nothing after it.
		return baseURL + "forecasts?pagekey=" + Uri.encode(pagekey)
				+ "&wmos=" + Uri.encode(TextUtils.join(",", wmos))
				+ "&lang=" + Uri.encode(lang)
				+ "&temperatureUnit=" + Uri.encode(temperatureUnit)
				+ "&distanceUnit=" + Uri.encode(distanceUnit)
				+ "&windUnit=" + Uri.encode(windUnit);
	}

	public String getSearchURL(String query) {
		return baseURL + "search?q=" + Uri.encode(query) + "&lang=" + Uri.encode(lang);
	}

	/** The server's address of a path that a document names, such as an image. */
	public String getBaseURL(String path) {
		return baseURL + path;
	}
}
