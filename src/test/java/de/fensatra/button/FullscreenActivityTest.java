/*
 * Drives FullscreenActivity under Robolectric with shadowed media players, a held-back AsyncTask
 * executor and a StoreBillingService bound to the store's billing intent. The tests then check the
 * anthem button, the fading upper view, ads, purchases and the consent dialog. setUp registers the
 * anthem as 4000 ms long and records each created player, so anthem() is always the newest one.
 * Each test calls start(), which binds the store unless it is null, launches the activity and
 * drains the main looper. tap and idle run the queued main-thread work after each action, so the
 * assertions see its effects.
 */
package de.fensatra.button;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StoreBillingService;

import de.fensatra.button.purchases.NoAdsPurchase;
import de.fensatra.button.purchases.Purchases;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Starts FullscreenActivity as Android does, with the billing stand-in bound to its intent.
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener in
     * setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Runnables handed to AsyncTask's default executor, held so that a test decides when the fade
     * runs.
     */
    private final List<Runnable> faders = new ArrayList<Runnable>();
    /**
     * Serves one price for the no-ads sku. A test may replace it, or set it to null, before
     * start() to change what binding gives.
     */
    private StoreBillingService store = new StoreBillingService(app, Collections.singletonMap(NoAdsPurchase.ID, "1,99 €"));
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    @Before
    public void setUp() {
        // MediaInfo(4000, 0) means a 4000 ms duration with no preparation delay. The URI must
        // equal the one the activity plays, or the shadow has no info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://de.fensatra.button/" + R.raw.anthem),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The fader's AsyncTask.execute(Runnable) is held for the test to run; SkuLoaderTask runs at once.
        AsyncTask.setDefaultExecutor(faders::add);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SoundEffectPlayer.getInstance().pause();
    }

    private void start() {
        if (store != null) {
            // The activity's bind intent must equal this one for the binding to reach store.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, "Store"), store);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the views exist when
        // tests look them up.
        controller = Robolectric.buildActivity(FullscreenActivity.class, launch).setup();
        activity = controller.get();
        // Runs main-looper work posted during setup before any assertion.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    private MediaPlayer anthem() {
        // After a stop and a replay this gives the newer player, not the ended one.
        return players.get(players.size() - 1);
    }

    private boolean adsShown() {
        // Ads count as shown only while the upper view is visible and the banner holds exactly one
        // child, the view a load adds.
        return view(R.id.upperView).getVisibility() == View.VISIBLE && ((ViewGroup) view(R.id.adView)).getChildCount() == 1;
    }

    private Dialog interstitial() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed interstitial counts as none.
        return dialog.isShowing() ? dialog : null;
    }

    @Test
    public void start_showsTheViews() {
        start();
        for (int id : new int[] {R.id.btnView, R.id.upperView, R.id.adButton, R.id.privacyPolicy, R.id.bg, R.id.adView}) {
            assertTrue(view(id).isShown());
        }
    }

    @Test
    public void play_startsTheAnthemAndWarnsOnlyWhenMuted() {
        start();
        tap(R.id.btnView);
        assertTrue(anthem().isPlaying());
        // An alpha of 0.7 marks the button as playing; 1 marks it as idle.
        assertEquals(0.7f, view(R.id.btnView).getAlpha(), 0);
        assertEquals(activity.getString(R.string.volume), ShadowToast.getTextOfLatestToast());

        tap(R.id.btnView);
        // Clearing toasts first lets assertNull tell whether this play showed one.
        ShadowToast.reset();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tap(R.id.btnView);
        assertTrue(anthem().isPlaying());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void stop_stopsTheAnthem() {
        start();
        tap(R.id.btnView);
        tap(R.id.btnView);
        // END is the state after release, not after a mere stop.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(anthem()).getState());
        assertEquals(1f, view(R.id.btnView).getAlpha(), 0);
    }

    @Test
    public void anthemEnds_resetsTheButtonShowsTheInterstitialAndPlaysAgain() {
        start();
        tap(R.id.btnView);
        // Idling 4100 ms passes the registered 4000 ms duration, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1f, view(R.id.btnView).getAlpha(), 0);
        assertNotNull(interstitial());
        MediaPlayer ended = anthem();
        tap(R.id.btnView);
        assertTrue(anthem() != ended && anthem().isPlaying());
    }

    @Test
    public void fader_hidesTheUpperViewAboutFourSecondsAfterATap() {
        start();
        // Drops runnables queued during start, so index 0 is the one the bg tap queues.
        faders.clear();
        // Setting 0 first means the 1 afterwards proves the tap showed the view.
        view(R.id.upperView).setAlpha(0f);
        tap(R.id.bg);
        assertEquals(1f, view(R.id.upperView).getAlpha(), 0);
        long began = System.nanoTime();
        // Runs the fader on the test thread. The check below requires it to take more than 3.5 s.
        faders.get(0).run();
        idle();
        assertEquals(0f, view(R.id.upperView).getAlpha(), 0);
        assertTrue(System.nanoTime() - began > 3_500_000_000L);
    }

    @Test
    public void pauseAndResume_stopTheAnthemAndLetItPlayAgain() {
        start();
        tap(R.id.btnView);
        MediaPlayer paused = anthem();
        // Pausing must both stop the player and reset the button alpha to 1.
        controller.pause();
        assertFalse(paused.isPlaying());
        assertEquals(1f, view(R.id.btnView).getAlpha(), 0);
        controller.resume();
        tap(R.id.btnView);
        assertTrue(anthem() != paused && anthem().isPlaying());
    }

    @Test
    public void ads_loadAtStartAndAfterAnInterstitialIsClosed() {
        start();
        assertTrue(adsShown());
        tap(R.id.btnView);
        tap(R.id.btnView);
        Dialog shown = interstitial();
        // The dismiss listener calls onAdClosed, which has to load a new ad. show() does nothing
        // unless an ad is loaded, so otherwise no second interstitial could appear.
        shown.dismiss();
        idle();
        tap(R.id.btnView);
        tap(R.id.btnView);
        assertTrue(interstitial() != null && interstitial() != shown);
    }

    @Test
    public void prices_areFedFromTheStore() {
        start();
        // The bound store prices the no-ads sku at 1,99 €. Index 0 is the only purchase in
        // Purchases.
        assertEquals("1,99 €", Purchases.getInstance().getPurchases().get(0).getPrice());
    }

    @Test
    public void removeAds_aPaidResultRemovesTheAdsForGoodAndOneWithoutDataNothing() {
        start();
        tap(R.id.adButton);
        assertEquals(4711, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent buyScreen = shadowOf(app).getNextStartedActivity();
        // A RESULT_OK with no data must leave the ads in place.
        shadowOf(activity).receiveResult(buyScreen, Activity.RESULT_OK, null);
        assertTrue(adsShown());
        shadowOf(activity).receiveResult(buyScreen, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + NoAdsPurchase.ID + "\"}"));
        assertFalse(view(R.id.upperView).isShown() || view(R.id.adView) != null);

        // A destroyed activity followed by a fresh start() checks that the removal outlasts the
        // activity.
        controller.pause().stop().destroy();
        start();
        assertFalse(view(R.id.upperView).isShown() || adsShown());
    }

    @Test
    public void removeAds_anOwnedPurchaseGoesAtOnceAndNoConnectionDoesNothing() {
        // With no store, nothing answers the bind, so the ad button changes nothing.
        store = null;
        start();
        tap(R.id.adButton);
        assertTrue(adsShown());

        store = new StoreBillingService(app, Collections.<String, String>emptyMap()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle owned = new Bundle();
                // Code 7 is the billing API's item-already-owned answer, so the ads go without any
                // buy screen.
                owned.putInt("RESPONSE_CODE", 7);
                return owned;
            }
        };
        start();
        tap(R.id.adButton);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(view(R.id.upperView).isShown());
    }

    @Test
    public void consent_storesTheAnswerAndTellsOfTheRestart() {
        start();
        tap(R.id.privacyPolicy);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.consent_question), shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The yes answer must be stored as true in the idevemgdpr preferences under the publisher
        // key.
        assertTrue(app.getSharedPreferences("idevemgdpr", 0).getBoolean("pub-0000000000000000", false));
        assertEquals(activity.getString(R.string.restart_notice), ShadowToast.getTextOfLatestToast());
    }
}
