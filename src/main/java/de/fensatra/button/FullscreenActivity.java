/*
 * Drives a single full-screen button: one press starts a tone through SoundEffectPlayer and the
 * next press stops it, with buttonHit tracking which press comes next and onFinish resetting the
 * button when the tone ends by itself. Ads are shown while the preference under ADS is true, which
 * is its default; removeAds hides the ad views and stores false, so later starts skip ad setup. On
 * create the activity binds to the Play Store billing service, and once it connects a background
 * task loads item prices into Purchases. The ad button starts a purchase whose result arrives in
 * onActivityResult, and each tap also calls startFader, which shows the upper view for about four
 * seconds while ads are on.
 */
package de.fensatra.button;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.fensatra.button.purchases.NoAdsPurchase;
import de.fensatra.button.purchases.Purchase;
import de.fensatra.button.purchases.Purchases;
import de.fensatra.idevemgdpr.AdServer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NormalizerAfterFinish so the activity itself can be passed to playTone as the
 * end-of-tone callback.
 */
public class FullscreenActivity extends AppCompatActivity implements NormalizerAfterFinish {



    /**
     * Value the billing service puts under RESPONSE_CODE when a query succeeds; loadAllAvailable
     * compares against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Request code for the purchase flow; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_CODE = 4711;
    SharedPreferences sharedPref;
    private AdView mAdView;

    private AudioManager audio;
    /**
     * True while the button is idle, so the next tap starts the tone; the click handler flips it,
     * and onFinish and onPause set it back to true.
     */
    private boolean buttonHit = true;

    /**
     * Billing binder, set in onServiceConnected and cleared on disconnect; the purchase click does
     * nothing while it is null.
     */
    IInAppBillingService mService;

    /**
     * Created only when hasAds was true in onCreate, so every use of it is guarded by hasAds
     * first.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Countdown shared by all fader tasks, so a new tap resets it to 3 and lengthens the countdown
     * of a task that is already running.
     */
    private int counter = 0;
    /**
     * Preference key for the ads flag; a missing key reads as true, meaning ads are on.
     */
    private String ADS = "NO_ADS2";
    private AdServer adServer;

    /**
     * Runs when the tone completes on its own: it restores the button so the next tap plays again,
     * then shows a ready interstitial or requests one if none is loaded.
     */
    @Override
    public void onFinish() {
        findViewById(R.id.btnView).setAlpha(1f);
        buttonHit = true;
        if (hasAds() && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }else if (hasAds() && !mInterstitialAd.isLoaded()) {
            adServer.loadInterstitialAd(mInterstitialAd);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {

            }
        };
        handler.postDelayed(null, 0);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        adServer = new AdServer(this,"pub-0000000000000000","ca-app-pub-0000000000000000~0000000000");
        // These activity-private preferences hold only the ads flag read by hasAds.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        setContentView(R.layout.activity_fullscreen);
        findViewById(R.id.btnView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Idle press: warn if the stream is muted, then play, passing this activity so
                // that onFinish resets the state when the tone ends.
                if (buttonHit) {
                    checkVolume();
                    startFader();
                    SoundEffectPlayer.getInstance().playTone(getApplicationContext(), SoundEffectPlayer.ToneType.TONE1, FullscreenActivity.this);
                    findViewById(R.id.btnView).setAlpha(0.7f);
                } else {
                    // Press while playing: stop the tone early and, with ads on, show or load an
                    // interstitial just as onFinish does.
                    startFader();
                    SoundEffectPlayer.getInstance().pause();
                    findViewById(R.id.btnView).setAlpha(1f);
                    if (hasAds() && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }else if (hasAds() && !mInterstitialAd.isLoaded()) {
                        adServer.loadInterstitialAd(mInterstitialAd);
                    }
                }
                // The flag is flipped after either branch, so presses alternate between play and
                // stop.
                buttonHit = !buttonHit;
            }
        });

        // When ads are off at creation, mInterstitialAd stays null, which the hasAds guards around
        // it depend on.
        if (hasAds()) {
            mAdView = findViewById(R.id.adView);
            adServer.showBannerAd(mAdView);
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // The listener reloads the interstitial whenever it is closed, so one is normally
            // ready for the next stop.
            mInterstitialAd.setAdListener(new AdListener(mInterstitialAd));
            adServer.loadInterstitialAd(mInterstitialAd);
        }

        findViewById(R.id.adButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

           startFader();

                try {
                    if(mService != null) {
                        // Requests a purchase intent for the no-ads item using billing API version
                        // 3, passing a fixed developer payload string.
                        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), NoAdsPurchase.ID, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                        // 7: item already owned
                        if (buyIntentBundle.containsKey("RESPONSE_CODE") && buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
                            // An item that is already owned counts as bought, so the ads are
                            // removed without a purchase flow.
                            removeAds();
                        } else {
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Starts the Play purchase screen; its outcome comes back to
                            // onActivityResult under REQUEST_CODE.
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    REQUEST_CODE, new Intent(), 0, 0,
                                    0);
                        }
                    }
                } catch (Exception x) {
                    // Any failure here, including a bundle with no BUY_INTENT, is only logged.
                    Log.d("Button",x.getLocalizedMessage());
                }
            }
        });

        findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the privacy link over to AdServer's consent flow.
                adServer.collectConsentByUserAndNotifyAboutRestart();
            }
        });

        findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background only brings back the fading upper view.
                startFader();
            }
        });


        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE connects asynchronously, so mService stays null until
        // onServiceConnected runs.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {

            // A cancelled or failed flow may return no data, and then nothing is done.
            if (data == null) {
                return ;
            }

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK with purchase data that parses as JSON and contains productId removes
            // the ads; a JSONException leaves them on.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    removeAds();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Price loading waits for this connection because it needs mService.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

            // getSkuDetails is a blocking remote call, so it runs on a background AsyncTask rather
            // than here on the main thread.
            new SkuLoaderTask().execute();
        }
    };

    /**
     * Runs loadAllAvailable off the main thread and only prints failures; it hands nothing back to
     * the UI.
     */
    private class SkuLoaderTask extends AsyncTask<Object,Object,Object> {

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                loadAllAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Asks the billing service for details of every item Purchases knows and feeds each returned
     * productId and price back into Purchases; any other response code leaves the prices
     * untouched.
     */
    private void loadAllAvailable() throws RemoteException,JSONException{
        ArrayList<String> skuList = new ArrayList<String> ();
        for (Purchase p : Purchases.getInstance().getPurchases()) {
            skuList.add(p.getPlayStoreId());
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);


        Bundle skuDetails = mService.getSkuDetails(3,
                getPackageName(), "inapp", querySkus);

        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList
                    = skuDetails.getStringArrayList("DETAILS_LIST");

            // Each entry is a JSON string; a malformed one throws JSONException, which ends the
            // loop and lands in the task's catch.
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                String price = object.getString("price");

                Purchases.getInstance().feed(sku,price);

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(mServiceConn);
    }

    private boolean hasAds() {
        // Ads stay on until removeAds stores false under ADS.
        return sharedPref.getBoolean(ADS,true);
    }

    // Shows the upper view and hides it again after a few seconds
    private void startFader() {
        // With ads off, the upper view is never brought back.
        if (hasAds()) {
            findViewById(R.id.upperView).setAlpha(1f);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The counter steps 3, 2, 1, 0, -1 with one second of sleep per step, so
                        // the view hides about four seconds after the last tap.
                        counter = 3;
                        while (counter >= 0) {
                            Thread.sleep(1000);
                            counter--;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // An interruption can leave the counter above zero, and then the view stays
                    // shown.
                    if (counter <= 0) {
                        // View changes must happen on the UI thread, so the alpha reset is posted
                        // there.
                        FullscreenActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.upperView).setAlpha(0f);
                            }
                        });
                    }
                }
            });
        }
    }

    private void removeAds() {
        findViewById(R.id.upperView).setVisibility(View.INVISIBLE);
        if (findViewById(R.id.adView) != null) {
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);
        }
        // Removing the banner from its parent makes later findViewById calls return null, so
        // repeated calls from onResume skip these steps.
        if (findViewById(R.id.adView) != null) {
            AdView lay = findViewById(R.id.adView);
            ((ViewGroup) lay.getParent()).removeView(lay);
        }
        SharedPreferences.Editor editor =  sharedPref.edit();
        editor.putBoolean(ADS,false);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sound is allowed only while the activity is in the foreground; onPause turns it off
        // again.
        SoundEffectPlayer.getInstance().setSoundActivated(true);
        startFader();
        // The removal repeats on every resume, so the ad views from the layout stay hidden after a
        // purchase.
        if (!hasAds()) {
            removeAds();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SoundEffectPlayer.getInstance().setSoundActivated(false);
        // Stopping here never fires the completion listener, so the button state that onFinish
        // would reset is reset by hand below.
        SoundEffectPlayer.getInstance().pause();
        findViewById(R.id.btnView).setAlpha(1f);
        buttonHit = true;

    }

    private void checkVolume() {
        try {
            int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (vol == 0) {
                // A muted music stream only gets a toast and does not stop playback; errors while
                // reading the volume are ignored.
                Toast.makeText(getApplicationContext(), getString(R.string.volume), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the interstitial each time one is closed, so the next show call finds it ready if
     * loading succeeded.
     */
    private class AdListener extends com.google.android.gms.ads.AdListener {
        InterstitialAd interstitialAd;

        public AdListener(InterstitialAd mInterstitialAd) {
            interstitialAd = mInterstitialAd;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            adServer.loadInterstitialAd(interstitialAd);
        }
    }
}
