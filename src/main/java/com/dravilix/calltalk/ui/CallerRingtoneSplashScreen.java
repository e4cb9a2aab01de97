/*
 * Shows a splash layout and then opens MainActivity, passing along the screen_type and isFromNotif
 * extras it was started with. On the first launch it starts an interstitial load, clears the
 * first-launch flag and opens the main screen at once. On later launches it waits for either the
 * ad listener's finish callback or a 7-second timer, whichever comes first. The navigatedToMain
 * flag keeps the main screen from opening twice.
 */
package com.dravilix.calltalk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ads.core.InterstitialAdManager;

import com.dravilix.calltalk.R;

public class CallerRingtoneSplashScreen extends Activity implements InterstitialAdManager.AdListener {
    /**
     * Delay for the fallback timer that opens the main screen when the ad callback has not already
     * done so.
     */
    private long splashDelayMillis = 7000;
    private boolean navigatedToMain = false;

    private void markFirstLaunchDone() {
        SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        edit.putBoolean("firstLaunch", false);
        // commit writes synchronously, so the flag is stored before the main screen opens.
        edit.commit();
    }

    private boolean isFirstLaunch() {
        // A missing key reads as true, so a fresh install counts as the first launch.
        return getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("firstLaunch", true);
    }

    private void openMainScreen() {
        String screenType = getIntent().getStringExtra("screen_type");
        boolean isFromNotif = getIntent().getBooleanExtra("isFromNotif", false);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("screen_type", screenType);
        intent.putExtra("isFromNotif", isFromNotif);
        // Set before startActivity, so a later timer tick or ad callback sees that navigation
        // already happened.
        navigatedToMain = true;
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tracer_splash);

        if (isFirstLaunch()) {
            InterstitialAdManager.loadAd(this, getApplication(), false, this);
            InterstitialAdManager.loadTimeout = 45000;
            markFirstLaunchDone();
            openMainScreen();
            return;
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing opens once the user has left the splash screen.
                    if (!navigatedToMain && !isFinishing()) {
                        openMainScreen();
                    }
                }
            }, splashDelayMillis);
        }

        InterstitialAdManager.loadAd(this, getApplication(), false, this);
        InterstitialAdManager.loadTimeout = 30000;
    }

    @Override
    public void onAdFinished() {
        // If the timer already opened the main screen, this callback does nothing.
        if (!navigatedToMain) {
            navigatedToMain = true;
            openMainScreen();
        }
    }
}
