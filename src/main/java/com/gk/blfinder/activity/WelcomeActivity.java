/*
 * Shows a splash screen with the app version, loads an interstitial ad in the background, then
 * moves on to the main tabs or the disclosure screen. A background thread waits and then posts
 * back through the handler. There a loaded ad is shown, and its dismiss or show-failure callback
 * continues the flow; otherwise the next screen opens at once. startIntent is the single exit, and
 * it finishes this screen.
 */
package com.gk.blfinder.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.gk.blfinder.BaseActivity;
import com.gk.blfinder.BluetoothDeviceFinderSession;
import com.gk.blfinder.R;
import com.gk.blfinder.logger.Logger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG = WelcomeActivity.class.getName();
    /**
     * Milliseconds slept; adding the 2000 ms post delay below, the check runs about 5000 ms after
     * onCreate.
     */
    private static final int _splashTime = 3000;
    private BluetoothDeviceFinderSession session;
    /**
     * Non-null only between a successful load and the ad being shown; null makes the delayed check
     * skip the ad.
     */
    private InterstitialAd mInterstitialAd;
    private TextView appVersion;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.welcome_activity);
        appVersion = findViewById(R.id.app_version);
        setAppVersion();

        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is asynchronous; if it has not finished when the delayed check runs, the field
        // is still null and no ad is shown on this launch.
        InterstitialAd.load(this, getString(R.string.Splash_Interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Logger.i(TAG, "onAdLoaded");


                        // Once the ad is shown, the flow continues only through the dismissed or
                        // failed-to-show callbacks below, each of which calls startIntent.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Logger.d(TAG, "The ad was dismissed.");
                                startIntent();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                Logger.d(TAG, "The ad failed to show. " + adError.getMessage());
                                startIntent();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                mInterstitialAd = null;
                                Logger.d("TAG", "The ad was shown.");

                            }
                        });


                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Logger.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });

        session = new BluetoothDeviceFinderSession(WelcomeActivity.this);

        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(_splashTime);
                    // The handler runs this check on the thread that created it, not on
                    // splashTread, so showing the ad and starting activities happen there.
                    handler.postDelayed(() -> {
                        // Once Back or a rotation has ended this screen, it shows and starts nothing.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(WelcomeActivity.this);
                        } else {
                            startIntent();
                        }
                    }, 2000);
                } catch (InterruptedException e) {
                    Logger.i("", "Exception" + e.getMessage());
                }
            }
        };
        splashTread.start();
    }

    /**
     * Initialized when the activity is constructed, before onCreate, so the no-argument
     * constructor binds it to the looper of the constructing thread.
     */
    final Handler handler = new Handler();

    private void setAppVersion() {
        try {
            // Fills the version format string with the installed versionName; if the lookup fails
            // the view keeps its layout text.
            appVersion.setText(String.format(getResources().getString(R.string.version), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the next screen from the session's intro-skipped flag: main tabs when it is set, the
     * disclosure screen otherwise.
     */
    private void startIntent() {
        if (session.getIsIntroSkipped()) {
            startActivity(new Intent(WelcomeActivity.this, MainTabActivity.class));
        } else {
            startActivity(new Intent(WelcomeActivity.this, DisclosureActivity.class));
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

}
