/*
 * Gates a follow-on screen behind the contacts read and write permissions. It shows an allow
 * panel, asks for both permissions when the allow button is tapped, and on success opens the
 * screen named by the "screen_to_open" extra and closes itself; a refusal swaps the allow panel
 * for the deny panel instead. requestContactPermissions and onRequestPermissionsResult share
 * request code 145, and both route success through openTargetScreen, which relies on screenToOpen
 * having been read in onCreate. Back, Up and opening the screen each show an interstitial if the
 * ad manager reports one loaded.
 */
package com.dravilix.calltalk.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ads.core.InterstitialAdManager;

import com.google.android.material.snackbar.Snackbar;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contactringtone.ui.ContactRingtoneScreen;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.ContactSelectionScreen;

public class PermissionContactActivity extends AppCompatActivity {
    private TextView denyTextView;
    private LinearLayout denyLayout;
    private LinearLayout allowLayout;

    /**
     * Target screen key read from the launching Intent; openTargetScreen switches on it, so it
     * must be set in onCreate before any permission flow can reach that switch.
     */
    private String screenToOpen;

    @Override
    public void onBackPressed() {
        if (InterstitialAdManager.isAdLoaded(getApplication())) {
            InterstitialAdManager.showAd();
        }
        super.onBackPressed();
    }

    /**
     * 145 is the request code that both requestContactPermissions and onRequestPermissionsResult
     * test for; any other code would skip opening the target screen.
     */
    public void onClickAllowPermission(View view) {
        requestContactPermissions(145);
    }

    /**
     * No result is set, so a caller waiting for one receives RESULT_CANCELED, the Activity
     * default.
     */
    public void onClickNoThanks(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_permission);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Null when the extra is absent, and switching on a null String in openTargetScreen throws
        // NullPointerException.
        screenToOpen = getIntent().getStringExtra("screen_to_open");

        denyLayout = findViewById(R.id.layoutDeny);
        allowLayout = findViewById(R.id.layoutAllow);

        denyTextView = findViewById(R.id.textview_deny);
        denyTextView.setText(String.format(getString(R.string.contact_deny_permission), getString(R.string.title_caller_ringtone)));

        // Starts on the allow panel; the deny panel only appears after a refused request.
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

    /**
     * Success is judged by re-querying PermissionChecker rather than reading grantResults; results
     * for other request codes only reach the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 145: {
                // Checking the request code of our request
                if (PermissionChecker.hasContactsPermissions(this)) {
                    // Permissions granted.
                    openTargetScreen();

                    finish();
                } else {
                    // Permissions denied.
                    allowLayout.setVisibility(View.GONE);
                    denyLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void onViewPrivacyProfile(View view) {
        Intent privacyPolicy = new Intent(this, CallerRingtonePrivacyPolicy.class);
        startActivity(privacyPolicy);
    }

    /**
     * Three outcomes: if both permissions are already held the target screen opens at once; if the
     * system says a rationale should be shown, an indefinite snackbar asks first and its OK action
     * requests both; otherwise both are requested directly. Each request is answered in
     * onRequestPermissionsResult under the same requestCode.
     */
    private void requestContactPermissions(final int requestCode) {
        // Checking Contact Permission
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
            // Only code 145 opens the target screen here, matching the case handled in
            // onRequestPermissionsResult.
            if (requestCode == 145) {
                openTargetScreen();

                finish();
            }
        } else {
            // Contact Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_CONTACTS)) {
                // LENGTH_INDEFINITE keeps the message up until its action is tapped or it is
                // dismissed, so the request is only made on the user's OK.
                Snackbar snackbar =
                        Snackbar.make(findViewById(R.id.LinearLayout1), R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(PermissionContactActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                requestCode);
                    }
                });
                snackbar.show();
            } else {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
                    // Permission is not granted. Directly request permissions.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                            requestCode);
                }
            }
        }
    }

    /**
     * The launching Intent is reused with only its class changed, so its extras, including
     * "screen_to_open", travel to the next screen. A key matching no case starts nothing, and the
     * callers still finish this activity afterwards.
     */
    private void openTargetScreen() {
        switch (screenToOpen) {
            case "ContactSelectionScreen":
                this.startActivity(this.getIntent().setClass(this, ContactSelectionScreen.class));
                break;
            case "ContactRingtoneScreen":
                this.startActivity(this.getIntent().setClass(this, ContactRingtoneScreen.class));
                break;
            // Returns RESULT_OK to the launching activity instead of starting a new screen.
            case "MainActivity":
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
