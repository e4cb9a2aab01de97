/*
 * Collects the phone state, contacts read and contacts write permissions. The allow button
 * requests all three under code 145, and once all are held the activity closes, opening
 * CallPreferencesActivity first in the cases below. A refusal swaps the allow panel for the deny
 * panel. The "open_screen" extra decides whether the preferences screen follows a grant made
 * through the system dialog. Back, Up and opening the screen show an interstitial if the ad
 * manager reports one loaded.
 */
package com.dravilix.calltalk.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import com.dravilix.calltalk.location.PermissionChecker;

public class PhoneContactPermissionActivity extends AppCompatActivity
{
	private TextView denyTextView;
	private LinearLayout denyLayout;
	private LinearLayout allowLayout;

	/**
	 * Set once in onCreate from the "open_screen" extra, false when absent; only the dialog-result
	 * path in onRequestPermissionsResult reads it.
	 */
	private boolean openScreen;

	@Override
	public void onBackPressed()
	{
		if (InterstitialAdManager.isAdLoaded(getApplication()))
		{
			InterstitialAdManager.showAd();
		}
		super.onBackPressed();
	}

	public void onClickAllowPermission(View view)
	{
		// 145 is matched by both requestPhoneAndContactPermissions and onRequestPermissionsResult.
		requestPhoneAndContactPermissions(145);
	}

	public void onClickNoThanks(View view)
	{
		// No result is set, so a caller waiting for one receives RESULT_CANCELED.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_phone_contact_permission);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		// Enable the Up button
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Check if we need to open call preference screen after permission
		openScreen = getIntent().getBooleanExtra("open_screen", false);
		denyTextView = findViewById(R.id.textview_deny);
		denyTextView.setText(String.format(getString(R.string.phone_contact_deny_permission), getString(R.string.caller_ringtone)));
		denyLayout = findViewById(R.id.layoutDeny);
		allowLayout = findViewById(R.id.layoutAllow);

		allowLayout.setVisibility(View.VISIBLE);
		denyLayout.setVisibility(View.GONE);
		if (InterstitialAdManager.isAdLoaded(getApplication())) {
			InterstitialAdManager.showAd();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (InterstitialAdManager.isAdLoaded(getApplication())) {
				InterstitialAdManager.showAd();
			}
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 145:
			{
				// Checking the request code of our request
				if (PermissionChecker.hasPhoneStatePermission(this) && PermissionChecker.hasContactsPermissions(this))
				{
					// Permissions granted.
					if (openScreen)
						openCallPreferences();

					finish();
				}
				else
				{
					// Permissions denied.
					allowLayout.setVisibility(View.GONE);
					denyLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onViewPrivacyProfile(View view)
	{
		Intent privacyPolicy = new Intent(this, CallerRingtonePrivacyPolicy.class);
		startActivity(privacyPolicy);
	}

	private void openCallPreferences()
	{
		Intent callPreferences = new Intent(this, CallPreferencesActivity.class);
		startActivity(callPreferences);
	}

	/**
	 * If all three permissions are already held, call preferences open and the activity finishes
	 * at once. If a rationale is due for any one of them, a snackbar's OK action requests all
	 * three; otherwise all three are requested directly.
	 */
	private void requestPhoneAndContactPermissions(final int requestCode)
	{
		// On devices below HONEYCOMB no request is made and the screen stays as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Checking Read Phone State Permission
			if ((ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED))
			{
				// This path opens call preferences whether or not "open_screen" was set, while
				// onRequestPermissionsResult checks openScreen first.
				if (requestCode == 145)
				{
					openCallPreferences();

					finish();
				}
			}
			else
			{
				// Phone State Permission is not granted
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_PHONE_STATE) ||
						ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.READ_CONTACTS) ||
						ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_CONTACTS))
				{
					// Indefinite, so the request waits for the user to tap OK.
					Snackbar snackbar =
							Snackbar.make(findViewById(R.id.LinearLayout1), R.string.all_permissions_not_granted, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(R.string.ok, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// All three are requested together, including any already held; the
							// answer comes back to onRequestPermissionsResult under the same code.
							ActivityCompat.requestPermissions(PhoneContactPermissionActivity.this,
									new String[]{
											Manifest.permission.READ_PHONE_STATE,
											Manifest.permission.READ_CONTACTS,
											Manifest.permission.WRITE_CONTACTS},
									requestCode);
						}
					});
					snackbar.show();
				}
				else
				{
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
							(ContextCompat.checkSelfPermission(this,
									Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
							(ContextCompat.checkSelfPermission(this,
									Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED))
					{
						// Permission is not granted. Directly request permissions.
						ActivityCompat.requestPermissions(this,
								new String[]{
										Manifest.permission.READ_PHONE_STATE,
										Manifest.permission.READ_CONTACTS,
										Manifest.permission.WRITE_CONTACTS},
								requestCode);
					}
				}
			}
		}
	}
}
