/*
 * Explains why microphone access is needed and asks for it before opening the sound recorder. The
 * allow button passes request code 145 into requestRecordPermission, and the recorder opens at
 * once when access is already held. Otherwise the system answer returns under the same code to
 * onRequestPermissionsResult. That method either opens the recorder and closes this screen, or
 * swaps the allow panel for the deny panel. An interstitial ad is shown on entry, on up and on
 * back, each time only if one is loaded.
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
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.SoundRecordingActivity;

public class RecordPermissionActivity extends AppCompatActivity {

	private LinearLayout allowLayout;
	private LinearLayout denyLayout;
	private TextView denyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_permission);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		denyTextView = findViewById(R.id.textview_deny);
		// The deny message is a format string filled in with the recorder's title.
		denyTextView.setText(String.format(getString(R.string.record_deny_permission),
				getString(R.string.voice_record_title)));

		denyLayout = findViewById(R.id.layoutDeny);
		allowLayout = findViewById(R.id.layoutAllow);
		// The allow panel starts visible, and only a refusal in onRequestPermissionsResult
		// replaces it.
		allowLayout.setVisibility(View.VISIBLE);
		denyLayout.setVisibility(View.GONE);

		if (InterstitialAdManager.isAdLoaded(getApplication())) {
			InterstitialAdManager.showAd();
		}

	}

	 private boolean hasRecordAudioPermission() {
		    // Reads the live grant state instead of grantResults, so a dialog dismissed with empty
		    // results counts as a refusal.
		    return checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		}

		/**
		 * Acts only on API 23 and above. When access is already granted, the recorder opens only
		 * for request code 145. When the system asks for a rationale, an indefinite snackbar
		 * asks again on OK. Otherwise the system dialog is shown directly.
		 */
		private void requestRecordPermission(final int requestCode) {
			final String[] permissions = new String[] {android.Manifest.permission.RECORD_AUDIO };

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(RecordPermissionActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(RecordPermissionActivity.this, android.Manifest.permission.RECORD_AUDIO)) {
						Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayout1),
								R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Keeps the caller's code so the answer reaches the 145 branch of
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(RecordPermissionActivity.this,
										new String[] { android.Manifest.permission.RECORD_AUDIO },
										requestCode);
							}
						});
						snackbar.show();
					} else {

						// Otherwise, directly request permission from the user.
						if (ContextCompat.checkSelfPermission(RecordPermissionActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				    		ActivityCompat.requestPermissions(RecordPermissionActivity.this,
				    				permissions, requestCode);
						}
					}
				} else {
					// Permission already granted
					if (requestCode == 145) {
						openSoundRecording();
						finish();
					}
				}
			}
		}
		
		private void openSoundRecording() {
		    // Reuses the intent that started this screen with only its target class changed, so
		    // its extras and data pass on to the recorder.
		    Intent intent = getIntent().setClass(this, SoundRecordingActivity.class);
		    startActivity(intent);
		}
		
	public void onClickAllowPermission(View v){
		requestRecordPermission(145);
	}
	
	public void onClickNoThanks(View v){
		finish();
	}
	
    public void onViewPrivacyProfile(View v){
    	Intent intent = new Intent(RecordPermissionActivity.this, CallerRingtonePrivacyPolicy.class);
        startActivity(intent);
    }	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 145: {
				// Opening the recorder and finishing here mirrors the already-granted path in
				// requestRecordPermission.
				if (hasRecordAudioPermission()) {
					openSoundRecording();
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

		if (InterstitialAdManager.isAdLoaded(getApplication())) {
			InterstitialAdManager.showAd();
		}
		super.onBackPressed();
	}
	

}
