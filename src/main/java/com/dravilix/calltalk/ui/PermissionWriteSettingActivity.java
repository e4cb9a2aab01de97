/*
 * Asks the user to let the app modify system settings. The allow button hands off to
 * PermissionChecker.requestWriteSettings, and on return onActivityResult re-checks
 * canWriteSettings, finishing with RESULT_OK if it now holds or showing the deny panel if not. The
 * deny panel's button swaps back for a retry, and "No thanks" returns RESULT_CANCELED. Back, Up
 * and opening the screen show an interstitial if the ad manager reports one loaded.
 */
package com.dravilix.calltalk.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.core.InterstitialAdManager;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.PermissionChecker;

public class PermissionWriteSettingActivity extends AppCompatActivity {
    private TextView denyTextView;
    private LinearLayout denyLayout;
    private LinearLayout allowLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PermissionChecker.canWriteSettings(this)) {
            allowLayout.setVisibility(View.GONE);
            denyLayout.setVisibility(View.VISIBLE);
        } else {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (InterstitialAdManager.isAdLoaded(getApplication())) {
            InterstitialAdManager.showAd();
        }
        super.onBackPressed();
    }

    public void onClickAllowPermission(View view) {
        // Below Android M the tap does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0, which onActivityResult does not check.
            PermissionChecker.requestWriteSettings(this, 0);
        }
    }

    /**
     * Returns from the deny panel to the allow panel so the request can be made again.
     */
    public void onClickDenyPermission(View view) {
        allowLayout.setVisibility(View.VISIBLE);
        denyLayout.setVisibility(View.GONE);
    }

    public void onClickNoThanks(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_setting_permision);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        denyLayout = findViewById(R.id.layoutDeny);
        allowLayout = findViewById(R.id.layoutAllow);

        denyTextView = findViewById(R.id.textview_deny);
        denyTextView.setText(String.format(getString(R.string.write_setting_deny_permission), getString(R.string.title_caller_ringtone)));

        // Starts on the allow panel; the deny panel only appears when the permission is still
        // missing after returning.
        allowLayout.setVisibility(View.VISIBLE);
        denyLayout.setVisibility(View.GONE);
        if (InterstitialAdManager.isAdLoaded(getApplication())) {
            InterstitialAdManager.showAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (InterstitialAdManager.isAdLoaded(getApplication())) {
                InterstitialAdManager.showAd();
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onViewPrivacyProfile(View view) {
        Intent privacyPolicy = new Intent(this, CallerRingtonePrivacyPolicy.class);
        startActivity(privacyPolicy);
    }
}
