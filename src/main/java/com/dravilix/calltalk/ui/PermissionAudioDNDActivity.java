/*
 * Explains DND (notification-policy) access and reports the outcome to the activity that started
 * it. On M and later, Allow opens the request through PermissionChecker. On return, a granted
 * permission finishes with RESULT_OK; otherwise the deny panel with its formatted text appears. No
 * Thanks finishes with RESULT_CANCELED, and the deny panel's button switches back to the allow
 * panel. MainActivity starts this screen with code 810, but its handler checks the permission
 * again rather than reading this result.
 */
package com.dravilix.calltalk.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.core.InterstitialAdManager;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.PermissionChecker;

public class PermissionAudioDNDActivity extends AppCompatActivity {

    private LinearLayout denyLayout;
    private LinearLayout allowLayout;
    private TextView denyText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs for any request code; only the current grant state decides what happens.
        if (!PermissionChecker.isNotificationPolicyGranted(this)) {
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

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
        super.onBackPressed();
    }

    public void onClickAllowPermission(View v) {

        // Below M, tapping Allow does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionChecker.requestNotificationPolicyAccess(this, 0);
        }
    }

    public void onClickDenyPermission(View v) {

        allowLayout.setVisibility(View.VISIBLE);
        denyLayout.setVisibility(View.GONE);
    }

    public void onClickNoThanks(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dnd_permision);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        denyLayout = findViewById(R.id.layoutDeny);
        allowLayout = findViewById(R.id.layoutAllow);
        denyText = findViewById(R.id.textview_deny);
        denyText.setText(String.format(getString(R.string.dnd_access_deny_permission), getString(R.string.title_caller_ringtone)));

        // The screen always opens on the allow panel.
        allowLayout.setVisibility(View.VISIBLE);
        denyLayout.setVisibility(View.GONE);

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
                InterstitialAdManager.showAd();
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onViewPrivacyProfile(View v) {
        startActivity(new Intent(this, CallerRingtonePrivacyPolicy.class));
    }
}
