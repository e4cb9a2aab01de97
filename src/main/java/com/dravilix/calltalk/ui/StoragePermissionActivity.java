/*
 * Explains why external-storage write access is needed and asks for it before opening the MP3
 * cutter. The allow button passes request code 145 into requestWriteStoragePermission. The system
 * answer returns under that code to onRequestPermissionsResult, where a grant opens the cutter and
 * closes this screen. A refusal hides the allow panel and shows the deny panel instead.
 * Interstitial ads are shown on entry, up and back when one is loaded.
 */
package com.dravilix.calltalk.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ads.core.InterstitialAdManager;

import com.google.android.material.snackbar.Snackbar;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.MP3cutterActivity;

public class StoragePermissionActivity extends AppCompatActivity {

	private LinearLayout allowLayout;
	private LinearLayout denyLayout;
	private TextView denyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_write_permission);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		denyLayout = findViewById(R.id.layoutDeny);
		allowLayout = findViewById(R.id.layoutAllow);

		denyTextView = findViewById(R.id.textview_deny);
		// The deny message is a format string filled in with the caller-ringtone title.
		denyTextView.setText(String.format(getString(R.string.storage_deny_permission),
				getString(R.string.title_caller_ringtone)));

		// The allow panel starts visible, and only a refusal in onRequestPermissionsResult swaps
		// it out.
		allowLayout.setVisibility(View.VISIBLE);
		denyLayout.setVisibility(View.GONE);

		if (InterstitialAdManager.isAdLoaded(getApplication())) {
			InterstitialAdManager.showAd();
		}

	}


		/**
		 * When access is already held, the cutter opens only for code 145. When the system asks
		 * for a rationale, an indefinite snackbar asks again on OK. Otherwise the system
		 * dialog is shown directly.
		 */
		private void requestWriteStoragePermission(final int requestCode) {
			final String[] permissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

			// On API 11 and up, the ContextCompat grant check decides which of the three paths
			// runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (ContextCompat.checkSelfPermission(StoragePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(StoragePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayout1),
								R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Keeps the caller's code so the answer reaches the 145 branch of
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(StoragePermissionActivity.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										requestCode);
							}
						});
						snackbar.show();
					} else {

						// Otherwise, directly request permission from the user.
						if (ContextCompat.checkSelfPermission(StoragePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				    		ActivityCompat.requestPermissions(StoragePermissionActivity.this,
				    				permissions, requestCode);
						}
					}
				} else {
					// Permission already granted
					if (requestCode == 145) {
						openMp3Cutter();
						finish();
					}
				}
			}
		}
		
		private void openMp3Cutter() {
		    // Starts the cutter with a new intent, so nothing from the intent that opened this
		    // screen is passed on.
		    Intent intent = new Intent(StoragePermissionActivity.this, MP3cutterActivity.class);
		    startActivity(intent);
		}
		
	public void onClickAllowPermission(View v){
		// 145 is the only request code that onRequestPermissionsResult acts on.
		requestWriteStoragePermission(145);
	}
	
	public void onClickNoThanks(View v){
		finish();
	}
	
    public void onViewPrivacyProfile(View v){
    	Intent intent = new Intent(StoragePermissionActivity.this, CallerRingtonePrivacyPolicy.class);
        startActivity(intent);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 145: {
				// Decides through PermissionChecker rather than from grantResults.
				if (PermissionChecker.hasWriteStoragePermission(this)) {
					openMp3Cutter();
					finish();
				} else {
					allowLayout.setVisibility(View.GONE);
					denyLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Up behaves like back here: an ad is shown if one is loaded, then this screen closes.
			if (InterstitialAdManager.isAdLoaded(getApplication())) {
				InterstitialAdManager.showAd();
			}
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// Same ad rule as on up, followed by the normal back behaviour.
		if (InterstitialAdManager.isAdLoaded(getApplication())) {
			InterstitialAdManager.showAd();
		}
		super.onBackPressed();
	}
	

}
