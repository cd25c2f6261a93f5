package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view: it fetches and shows no ad. It stays hidden
 * until an ad request is loaded, then takes its place in the layout as an empty banner.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
		setVisibility(View.VISIBLE);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
