// Stand-in for Google's ad service (not served on Maven Central and not rebuilt here):
// a plain banner view. A requested ad is delivered on the view's next turn of the main loop;
// a click on the banner stands for the user opening and then closing the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (adListener != null) adListener.onAdClosed();
			}
		});
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void destroy() {
		adListener = null;
	}
}
