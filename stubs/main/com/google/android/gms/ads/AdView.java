// Stand-in for Google Mobile Ads (not served in a version with the calls the app makes): the banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view: it fetches and shows no ad. It stays hidden
 * until an ad request is loaded, then takes a banner's place in the layout, empty.
 */
public class AdView extends View {

	private AdSize adSize = AdSize.BANNER;

	public AdView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Only shows the view; Google Mobile Ads fetches an ad here.
	 */
	public void loadAd(AdRequest adRequest) {
		setVisibility(View.VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
