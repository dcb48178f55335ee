/*
 * Callbacks an AdView owner implements for ad switches, connection failures and view removal.
 */
package tv.huan.sdk.ad.dataprocessing;

import tv.huan.sdk.ad.view.AdView;

public interface  AdViewListener {
	
	public void onAdViewSwitchedAd(AdView adView);
	public void onConnectFailed(AdView adView);
	public void removeView(AdView adView);
	
}
