/*
 * Asks for microphone and external-storage write access together before opening the sound
 * recorder, which needs both. The allow button passes request code 145 into
 * requestRecordAndWritePermissions. If both permissions are held, the recorder opens at once. If
 * the system wants a rationale for either, a snackbar waits for OK; otherwise the system dialog
 * appears. onRequestPermissionsResult opens the recorder for code 145 only when both are granted,
 * and shows the deny panel otherwise. Interstitial ads are shown on entry, up and back when one is
 * loaded.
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

public class RecordWritePermissionActivity extends AppCompatActivity {

	private LinearLayout allowLayout;
	private LinearLayout denyLayout;
	private TextView denyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_write_permission);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		denyTextView = findViewById(R.id.textview_deny);
		// The deny message is a format string filled in with the recorder's title.
		denyTextView.setText(String.format(getString(R.string.record_write_deny_permission), getString(R.string.voice_record_title)));

		denyLayout = findViewById(R.id.layoutDeny);
		allowLayout = findViewById(R.id.layoutAllow);
		allowLayout.setVisibility(View.VISIBLE);
		// The allow panel starts visible, and only a refusal in onRequestPermissionsResult swaps
		// it out.
		denyLayout.setVisibility(View.GONE);

		if (InterstitialAdManager.isAdLoaded(getApplication())) {
			InterstitialAdManager.showAd();
		}



	}

	 private boolean hasRecordAudioPermission() {
		    // Both checks read the live grant state, so they reflect the user's latest answer.
		    return checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		}
	 private boolean hasWriteStoragePermission() {
		    return checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		            == PackageManager.PERMISSION_GRANTED;

		}
		/**
		 * Chooses one of three paths from the current state of both permissions. Every request it
		 * makes keeps the caller's code, so the answer returns to onRequestPermissionsResult under
		 * that code.
		 */
		private void requestRecordAndWritePermissions(final int requestCode) {
			final String[] permissions = new String[] {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions already granted
					if (requestCode == 145) {
						openSoundRecording();
						finish();
					}
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(RecordWritePermissionActivity.this, android.Manifest.permission.RECORD_AUDIO)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(RecordWritePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					// Otherwise, directly request permission from the user.
					if (ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						if (ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							if (ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
									|| ContextCompat.checkSelfPermission(RecordWritePermissionActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(RecordWritePermissionActivity.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									requestCode);
							}
						} else {
							ActivityCompat.requestPermissions(RecordWritePermissionActivity.this,
								new String[]{android.Manifest.permission.RECORD_AUDIO},
								requestCode);
						}
					} else {
			    		// Asks for both permissions in one system dialog.
			    		ActivityCompat.requestPermissions(RecordWritePermissionActivity.this,
			    				permissions,
			                        requestCode);
					}

				} else {
					// The indefinite snackbar stays up until the user acts. OK asks for both
					// permissions again, even if one is already held.
					Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayout1),
							R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//recall the permission request
					   		ActivityCompat.requestPermissions(
					   				RecordWritePermissionActivity.this,
					   				new String[]{android.Manifest.permission.RECORD_AUDIO,android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				               requestCode);
						}
					});
					snackbar.show();
				}
			}
		}
		
		private void openSoundRecording() {
		    // Reuses the intent that started this screen with only its target class changed, so
		    // its extras and data reach the recorder.
		    Intent intent = getIntent().setClass(this, SoundRecordingActivity.class);
		    startActivity(intent);
		}
		
	public void onClickAllowPermission(View v){
		// 145 is the only request code that onRequestPermissionsResult acts on.
		requestRecordAndWritePermissions(145);
	}
	
	public void onClickNoThanks(View v){
		finish();
	}
	
    public void onViewPrivacyProfile(View v){
    	Intent intent = new Intent(RecordWritePermissionActivity.this, CallerRingtonePrivacyPolicy.class);
        startActivity(intent);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 145: {
				// Both permissions must be held, so granting just one still shows the deny panel.
				// Because the live state is read, a dismissed dialog counts as a refusal too.
				if (hasWriteStoragePermission() && hasRecordAudioPermission()) {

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
			// Same ad rule as on up, followed by the normal back behaviour.
			InterstitialAdManager.showAd();
		}
		super.onBackPressed();
	}
	

}
