/*
 * Builds each ad request for the banner and the interstitial from one stored answer: a boolean in
 * the private preferences file idevemgdpr, keyed by the publisher id. The constructor opens those
 * preferences and starts the Mobile Ads SDK, so it has to run before any load.
 * collectConsentByUserAndNotifyAboutRestart writes that answer, and buildAdRequest reads it again
 * on every load.
 */
package de.fensatra.idevemgdpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

// Loads the app's ads and asks the user whether they may be personalised (GDPR consent).
public class AdServer {

    private final Context context;
    private final String publisherId;
    private final SharedPreferences preferences;

    public AdServer(Context context, String publisherId, String appId) {
        this.context = context;
        this.publisherId = publisherId;
        // Because the key is the publisher id, answers stored under different publisher ids in one
        // app stay apart.
        this.preferences = context.getSharedPreferences("idevemgdpr", Context.MODE_PRIVATE);
        MobileAds.initialize(context, appId);
    }

    public void showBannerAd(AdView adView) {
        adView.loadAd(buildAdRequest());
    }

    public void loadInterstitialAd(InterstitialAd interstitialAd) {
        interstitialAd.loadAd(buildAdRequest());
    }

    // Asks the user, stores the answer for this publisher and tells that it applies after a restart.
    public void collectConsentByUserAndNotifyAboutRestart() {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button stores true and the negative button stores false. A dialog
                // cancelled without a button calls neither, so nothing is stored.
                preferences.edit().putBoolean(publisherId, which == DialogInterface.BUTTON_POSITIVE).apply();
                Toast.makeText(context, R.string.restart_notice, Toast.LENGTH_LONG).show();
            }
        };
        new AlertDialog.Builder(context).setMessage(R.string.consent_question)
                .setPositiveButton(R.string.yes, answer).setNegativeButton(R.string.no, answer).show();
    }

    // Non-personalised ads (the extra npa=1) unless the user said yes.
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // With no stored answer the default false applies, so a user who was never asked gets the
        // npa extra.
        if (!preferences.getBoolean(publisherId, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
