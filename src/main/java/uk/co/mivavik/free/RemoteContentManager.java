/*
 * Opens HTTP connections to remote URLs and reads their bodies as one string or as a byte array,
 * through a single shared instance built on first use. getInstance runs init once, which stores
 * the given context and records network state in the static connected flag. selfcheck refreshes
 * that flag, and the content managers read it before deciding to download. Failures are logged and
 * turned into null results rather than thrown.
 */
package uk.co.mivavik.free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class RemoteContentManager {
	
	private final String TAG = "RemoteContentManager";
	
	/**
	 * Created eagerly, but init only runs through getInstance, so the context field stays null
	 * until that first call.
	 */
	private static RemoteContentManager instance = new RemoteContentManager();	
	public static boolean connected = false;
	public static boolean ready = false;
	private Context contextPointer;
	
	private RemoteContentManager() {}
	
	private void init(Context c) {
		contextPointer = c;
		connected = selfcheck();
		ready = true;
	}
	
	/**
	 * The static ready flag is true after the first call, so later contexts are ignored and the
	 * first one is kept for toasts and connectivity queries.
	 */
	public static RemoteContentManager getInstance(Context c) {
		if(!ready) instance.init(c);
		return instance;
	}
	
	/**
	 * Besides returning the result, writes it into the static connected flag that
	 * readBinaryFromURL and WebViewContentManager consult.
	 */
	public boolean selfcheck() {
		boolean networkAvailable = isNetworkAvailable();
		if(networkAvailable) {
			connected = true;
			return true;
		} else {
			connected = false;
			return false;
		}
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) contextPointer.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Returns an open stream only when the URL is non-blank, the device reports a connected active
	 * network and the connection yields input. Every other path shows a toast or logs and returns
	 * null, so callers must null-check and close the stream.
	 */
	private InputStream getRemoteInputStream(String remoteLocation) {
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			if(remoteLocation.trim().equalsIgnoreCase("")) {
				Toast.makeText(contextPointer, "URL String empty.", Toast.LENGTH_LONG).show();
			} else {
				if(isNetworkAvailable()) {
					url = new URL(remoteLocation);
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					try {
						is = conn.getInputStream();
					} catch(IOException ie) {
						if(MainActivity.LOGGING) Log.d(TAG, "no inputstream could be created: "+ie.getMessage());
					}
				} else {
					Toast.makeText(contextPointer, "No Internet Connection.", Toast.LENGTH_LONG).show();
				}
			}
		} catch (IllegalArgumentException el) {
			if(MainActivity.LOGGING) Log.d(TAG, "illegal argument: "+el.getMessage());
		} catch (IOException eo) {
			if(MainActivity.LOGGING) Log.d(TAG, "i/o error while opening connection: "+eo.getMessage());
		} catch (UnsupportedOperationException ee) {
			if(MainActivity.LOGGING) Log.d(TAG, "protocol handler does not support opening connections through proxies: "+ee.getMessage());
		}
		return is;
	}
	
	public String readStringFromURL(String url) {
		InputStream is = getRemoteInputStream(url);
		if(is != null) {
			return convertStreamToString(is);
		} else return null;
	}
	
	public byte[] readBinaryFromURL(String url) {
		// Relies on the connected flag from the last selfcheck rather than querying the network
		// again; getRemoteInputStream still checks the network before connecting.
		if(connected) {
			try {
				InputStream is = getRemoteInputStream(url);
				if(is != null) {
					byte[] load = readBytesAndClose(is);
					if(load != null) return load;
				} else return null;
			} catch (IOException e) {
				if(MainActivity.LOGGING) Log.d(TAG, "reading bytestream from url "+url+" failed: "+ e.getMessage());
			}
		} return null;
	}
	
	/**
	 * Reads 4096-byte chunks until read returns -1, so an empty stream gives a zero-length array.
	 * The stream is closed in the finally block even when a read throws, and the IOException still
	 * reaches the caller.
	 */
	public static byte[] readBytesAndClose(InputStream in) throws IOException {
		try {
			int BUF_SIZE = 1024 * 4;
			ByteArrayOutputStream out = new ByteArrayOutputStream(BUF_SIZE);
			byte[] buff = new byte[BUF_SIZE];
			while (true) {
				int len = in.read(buff, 0, BUF_SIZE);
				if (len < 0) break;
				out.write(buff, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
	
	public String convertStreamToString(InputStream is) {
		String entry;
		Scanner s = new Scanner(is); 
		try {
			// The \A delimiter matches only the start of input, so next() returns the whole
			// remaining stream as one token; an empty stream has no token and ends up as null.
			entry = s.useDelimiter("\\A").next();
		} catch (NoSuchElementException e) {
			entry = null;
			if(MainActivity.LOGGING) Log.d(TAG, "could not find element in stream: "+e.getMessage());
		}
		// Closing the Scanner also closes the underlying stream.
		s.close();
		return entry;
	}
}
