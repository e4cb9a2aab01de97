/*
 * Manages notification-listener access. It checks whether the package name appears in the secure
 * setting that lists enabled listeners. When access is enabled, the deny panel shows; otherwise
 * the allow panel shows. The allow button asks PermissionChecker to open the access request with
 * code 233, and any activity result repeats the check. The bottom banner is shown only if access
 * was already enabled when the screen was created.
 */
package com.dravilix.calltalk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.core.BannerAdManager;
import app.ads.core.InterstitialAdManager;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.PermissionChecker;

public class NotificationSettingActivity extends AppCompatActivity {
    private LinearLayout allowLayout;
    private TextView denyText;
    private LinearLayout denyLayout;

    /**
     * Uses a substring check on the setting's string. Any exception, including the null returned
     * when the setting has no value, makes the result false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners").contains(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Repeats the check for any request or result code, so returning from the settings page
     * updates the panels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isNotificationListenerEnabled(this)) {
            allowLayout.setVisibility(View.GONE);
            denyLayout.setVisibility(View.VISIBLE);
        } else {
            allowLayout.setVisibility(View.VISIBLE);
            denyLayout.setVisibility(View.GONE);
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

        PermissionChecker.requestNotificationListenerAccess(this, 233);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        denyLayout = findViewById(R.id.layoutDeny);
        allowLayout = findViewById(R.id.layoutAllow);
        denyText = findViewById(R.id.textview_deny);
        // The app name is inserted into the formatted deny message.
        denyText.setText(String.format(getString(R.string.message_deny_notification), getString(R.string.app_name)));
        final FrameLayout bottomAdLayout = findViewById(R.id.adViewBottom);

        if (isNotificationListenerEnabled(this)) {

            allowLayout.setVisibility(View.GONE);
            denyLayout.setVisibility(View.VISIBLE);
            // Without access, the whole ad container is hidden rather than left empty.
            BannerAdManager.showBanner(bottomAdLayout, this);
        } else {
            allowLayout.setVisibility(View.VISIBLE);
            denyLayout.setVisibility(View.GONE);
            bottomAdLayout.setVisibility(View.GONE);
        }

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow runs the ad check and then calls finish, without going through
        // onBackPressed.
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
