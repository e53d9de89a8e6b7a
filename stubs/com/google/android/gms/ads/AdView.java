// Stand-in for the Google Mobile Ads SDK's banner: with no ad network, a load shows a placeholder ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        removeAllViews();
        addView(ad);
    }
}
