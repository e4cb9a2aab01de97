/*
 * Asks the user to grant the call screening role. The allow button requests it with code 888, and
 * onActivityResult either returns RESULT_OK and closes on success or swaps to the deny panel on
 * failure. The deny panel's button swaps back so the user can retry, while "No thanks" returns
 * RESULT_CANCELED. Back, Up and opening the screen each show an interstitial if the ad manager
 * reports one loaded.
 */
package com.dravilix.calltalk.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

public class PermissionDefaultCallerIdActivity extends AppCompatActivity {
    private TextView denyTextView;
    private LinearLayout denyLayout;
    private LinearLayout allowLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the 888 request is handled here, and resultCode alone decides success; other codes
        // pass straight to the superclass.
        if (requestCode == 888) {
            if (resultCode == RESULT_OK) {
                Log.e("RKT", "Got call screening role");

                setResult(RESULT_OK);
                finish();
            } else {
                Log.e("RKT", "Failed to get call screening role");

                // Permissions denied.
                allowLayout.setVisibility(View.GONE);
                denyLayout.setVisibility(View.VISIBLE);
            }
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
        // Below Android Q the tap does nothing and the allow panel stays, since the role request
        // is only made on Q and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionChecker.requestCallScreeningRole(this, 888);
        }
    }

    /**
     * Returns from the deny panel to the allow panel so the role can be requested again.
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
        setContentView(R.layout.activity_caller_id_permision);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        denyLayout = findViewById(R.id.layoutDeny);
        allowLayout = findViewById(R.id.layoutAllow);

        denyTextView = findViewById(R.id.textview_deny);
        denyTextView.setText(String.format(getString(R.string.default_caller_id_deny_permission), getString(R.string.title_caller_ringtone)));

        // Starts on the allow panel; the deny panel only appears after a failed role request.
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
