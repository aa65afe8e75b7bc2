// Stand-in for Google's ad service (not served on Maven Central and not rebuilt here):
// the callbacks that the app's banners override.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdClosed() {}
	public void onAdLeftApplication() {}
}
