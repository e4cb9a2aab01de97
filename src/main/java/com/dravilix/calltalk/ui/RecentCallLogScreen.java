/*
 * Shows one call-log entry (number, time, duration, call type, contact photo and region) and reads
 * the caller's name or number aloud. Call data arrives as intent extras in onCreate or
 * onNewIntent. readIntentExtras stores the extras, binds the views and calls showCallerInfo, which
 * fills one of two layouts depending on whether a contact name was found. The speech engine starts
 * asynchronously and onInit sets ttsReady, which gates the speak menu item and the announcement in
 * showCallerInfo. The region lookup runs in a background AsyncTask that writes into the location
 * and cities views when it finishes.
 */
package com.dravilix.calltalk.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.ads.core.BannerAdManager;

import com.dravilix.calltalk.ContactImageLoader;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contacts.ContactUtils;
import com.dravilix.calltalk.location.CallInfo;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.location.PhoneLocator;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecentCallLogScreen extends AppCompatActivity implements TextToSpeech.OnInitListener {

	/**
	 * Created in onCreate with this activity as its init listener. It can speak only after onInit
	 * reports success, and it is released in onDestroy.
	 */
	private TextToSpeech textToSpeech;
	private TextView contactNameView;
	private TextView contactNumberView;
	private TextView contactTimeView ;
	private TextView contactDurationView;
	private TextView contactCitiesView;
	
	private ImageView contactImage ;
	private ImageView callTypeIcon;
	private TextView locationView;
	
	
	private TextView contactNumberViewSecondary;
	private TextView contactTimeViewSecondary ;
	private TextView contactDurationViewSecondary;
	
	private ImageView callTypeIconSecondary;
	
	/**
	 * Pitch and rate handed to the speech engine. The defaults of 1.0 are replaced in onCreate
	 * from the saved levels.
	 */
	double speechPitch = 1.0;
	double speechRate = 1.0; 
	/**
	 * Set by showCallerInfo from the contacts lookup and left null without read-contacts access.
	 * Whenever it is empty, the number is spoken instead.
	 */
	private String contactName;
	private String phoneNumber = null;
	private int callType;
	
	/**
	 * Both come from intent extras. A callTime of 0 shows the not-contacted text, and callDuration
	 * is divided by 1000 before formatting.
	 */
	private long callTime;
	private long callDuration;
	
	
	private ContactImageLoader contactImageLoader;
	
	private int backPressCount =0;
	/**
	 * Set only by onInit. It decides whether the speak item is visible and whether showCallerInfo
	 * announces the caller itself.
	 */
	private boolean ttsReady=false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView( R.layout.activity_recentcalllog );
		
		setupToolbar();
       

        // The engine reports back through onInit, which may run after showCallerInfo below has
        // already filled the screen.
        textToSpeech     = new TextToSpeech( this, this );
        speechPitch      = CallerPopup.getPitchLevel( this );
        // Maps a saved level to an engine factor as (level + 1) / 10, so level 9 gives 1.0 and
        // level 4 gives 0.5. The rate below uses the same mapping.
        speechPitch += 1;
        speechPitch  = speechPitch / 10.0;
        
        speechRate      = CallerPopup.getSpeechRateLevel( this );
        speechRate += 1;
        speechRate  = speechRate / 10.0;
        
        
        // Reading the extras also looks up the views and renders the call, so it must run after
        // setContentView.
        if (getIntent() != null) {
        	readIntentExtras(getIntent());
		}
       
        FrameLayout adContainer = findViewById(R.id.adViewBottom);
        BannerAdManager.loadBanner(adContainer,RecentCallLogScreen.this);       

	
		
	}

	
	/**
	 * Shared by onCreate and onNewIntent: it stores the extras, binds the views, builds a new
	 * image loader given the no-picture drawable, then renders. A missing time defaults to one
	 * second before now, a missing type to missed, and a missing duration to 0.
	 */
	private void readIntentExtras(Intent intent){
		
		
		 this.phoneNumber = intent.getStringExtra("number");
		 this.callTime = intent.getLongExtra("call_time", System.currentTimeMillis() - 1000);
		 this.callType = intent.getIntExtra("call_type", Calls.MISSED_TYPE);
		 this.callDuration = intent.getLongExtra("call_duration", 0);
		
        
        this.contactNameView     = findViewById( R.id.tv_contact_name     );
		this.contactNumberView = findViewById( R.id.tv_contact_number );
		this.contactTimeView = findViewById( R.id.tv_contact_time );
		this.contactDurationView=findViewById( R.id.tv_contact_duration);
		this.contactImage = findViewById( R.id.iv_contact_image );
		this.callTypeIcon = findViewById( R.id.iv_call_type );
		this.locationView = findViewById( R.id.tv_contact_location);
		this.contactCitiesView = findViewById( R.id.tv_contact_cities);
		
		this.contactNumberViewSecondary = findViewById( R.id.tv_contact_number_2 );
		this.contactDurationViewSecondary=findViewById( R.id.tv_contact_duration_2);
		
		this.contactTimeViewSecondary = findViewById( R.id.tv_contact_time_2 );
		this.callTypeIconSecondary = findViewById( R.id.iv_call_type_2 );
		
		this.contactImageLoader = new ContactImageLoader(getApplicationContext(), ContextCompat.getDrawable(this, R.drawable.ic_contact_nopicture ));
        
        showCallerInfo();
	}
	

	public boolean onCreateOptionsMenu( Menu menu ) 
	{		
		this.getMenuInflater().inflate(R.menu.menu_recent_call_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// onInit calls invalidateOptionsMenu, so this runs again whenever readiness changes.
		MenuItem speakItem = menu.findItem(R.id.action_speak);
		if(speakItem != null)
		{
			speakItem.setVisible(ttsReady);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		// Up opens MainActivity explicitly and closes this screen rather than relying on the back
		// stack.
		if (itemId == android.R.id.home) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else if (itemId == R.id.action_call_contact) {
			dialNumber(this.phoneNumber);
		} else if (itemId == R.id.action_speak) {
			speakText(TextUtils.isEmpty(contactName) ? phoneNumber : contactName);
			 
		}
		return super.onOptionsItemSelected(item);
	}	
	
	
	/**
	 * Splits seconds into hours, minutes and seconds, each padded to at least two digits. For
	 * 3725, one hour leaves 125, two minutes leave 5, giving "01:02:05". Hours above 99 print with
	 * more digits.
	 */
	public static String formatDuration( long seconds ) {
		
        long durH = TimeUnit.SECONDS.toHours(seconds);    
        seconds -= TimeUnit.HOURS.toSeconds(durH);

        long durM = TimeUnit.SECONDS.toMinutes(seconds);
        seconds -= TimeUnit.MINUTES.toSeconds(durM);

        long durS = seconds;
        return String.format("%02d:%02d:%02d", durH, durM, durS);
	}
	
	/**
	 * Builds a 12-hour clock string with a spaced colon. For example, 14:05 gives "2 : 05 PM",
	 * 12:00 gives "12 : 00 PM" and 00:15 gives "12 : 15 AM".
	 */
	private String formatCallTime(long time){
        Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int hour        = calendar.get( Calendar.HOUR_OF_DAY );
		int minute      = calendar.get( Calendar.MINUTE );
		
		// Covers 12:01 to 12:59, which keep hour 12 and the PM suffix. 12:00 goes to the general
		// branch, which also yields 12 and PM.
		if (hour == 12 && minute > 0) {
			String modifiedMinutes = (minute>9) ?  ": "+minute :  ": 0"+minute;
			return hour + " "+modifiedMinutes +" "+ "PM";
		} else {
			// Maps 13 to 23 onto 1 to 11, midnight 0 onto 12, and leaves 1 to 12 unchanged.
			int actualHour = hour > 12 ? hour - 12 : (hour == 0 ? 12 : hour);
			String modifiedMinutes = (minute<10) ? ": 0"+minute : ": "+minute;
			String suffix = hour >= 12 ? "PM" : "AM";
			return actualHour + " "+modifiedMinutes +" "+ suffix;
		}
        
	}	
	
	/**
	 * A null or empty number only shows a toast. Otherwise the number is encoded into a tel: URI
	 * so characters such as # survive. The dialer then opens with the number filled in but no call
	 * placed, and this screen closes.
	 */
	private void dialNumber( CharSequence numberForDialing ) { 
		if( TextUtils.isEmpty(numberForDialing)) {
			Toast.makeText( this,
							getString(R.string.contact_has_no_number),
							Toast.LENGTH_SHORT ).show();
			return;
		}
		String telURI = "tel:" + Uri.encode( numberForDialing.toString() );
		startActivity( new Intent( Intent.ACTION_DIAL, Uri.parse( telURI )));
		finish();
	}
	
	private void setupToolbar() {
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle(getString(R.string.app_name)+" - "+getString(R.string.recent_calls));
        setSupportActionBar( toolbar );
        // getSupportActionBar returns the toolbar here only because setSupportActionBar ran on the
        // line before.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_arrow_back );
    }
	
	/**
	 * QUEUE_FLUSH drops anything still being spoken, so repeated taps restart the announcement
	 * instead of queueing it. Pitch and rate are reapplied on every call.
	 */
	private void speakText(String contactNameOrNumber) {
		textToSpeech.setPitch( (float) speechPitch );
        textToSpeech.setSpeechRate( (float) speechRate );
        textToSpeech.speak( 
        			getString(R.string.call_from)+" "+contactNameOrNumber, 
        			TextToSpeech.QUEUE_FLUSH,
        			null);
	}
	
	@Override
	public void onInit( int initStatus ) {
		if( initStatus == TextToSpeech.SUCCESS ) {
			// Only US English is tried. Missing language data or no support leaves ttsReady false,
			// so the speak item stays hidden.
			int result = textToSpeech.setLanguage( Locale.US );
			if( result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED ) {
				ttsReady = false;
			} else {
				ttsReady = true;
				textToSpeech.setPitch( (float) speechPitch );
		        textToSpeech.setSpeechRate( (float) speechRate );
				// The caller shown is announced now that the engine can speak.
				if (!TextUtils.isEmpty(phoneNumber)) {
					speakText(TextUtils.isEmpty(contactName)?this.phoneNumber:contactName);
				}
			}
			
		} else {
			ttsReady = false;
			Toast.makeText( getBaseContext(), R.string.tts_initilization_failed, Toast.LENGTH_SHORT ).show();
		}
		// Brings the menu in line with the new ttsReady value.
		invalidateOptionsMenu();
	}
	
	
	@Override
	public void onBackPressed(){
		// MainActivity is started only once backPressCount has reached 2. After that, super closes
		// this screen as usual.
		if(backPressCount >= 2){
			startActivity(new Intent( this, MainActivity.class ));	 
		}
		super.onBackPressed();
	}	
	
	/**
	 * A null or empty number returns at once, leaving the views, speech and region exactly as they
	 * were.
	 */
	public void showCallerInfo() {
		
		if(this.phoneNumber==null || TextUtils.isEmpty(this.phoneNumber)){
			return;
		}

		boolean isNameAvailable =  false;
		// Without read-contacts access no lookup runs, and contactName keeps its earlier value,
		// which is null on the first render.
		if (PermissionChecker.hasReadContactsPermission(this)) {
			contactName = ContactUtils.lookupContactName(this, this.phoneNumber);
		}
		isNameAvailable = !TextUtils.isEmpty(contactName);
		
		String unknownNumber = getString(R.string.unknown);
		boolean numberUnavailable = false;
		
		String phoneNumberE164 = ContactUtils.toInternationalNumber(this.phoneNumber, this);
		// A result of "-1" or an empty result from the converter marks the number as unusable. It
		// is then shown blank, and the region lookup receives an empty string.
		if( TextUtils.equals(phoneNumberE164,"-1") ||
			TextUtils.isEmpty(phoneNumberE164) ) {
			numberUnavailable = true;
		}
		String contactNumber = numberUnavailable?"":phoneNumberE164;
		
		if (isNameAvailable) {
			//if contact details are available in device
			findViewById(R.id.layout_contact_available).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_contact_unavailable).setVisibility(View.GONE);
			this.contactNameView.setText(TextUtils.isEmpty(contactName)?unknownNumber:contactName);
			// A duration extra of 65000 shows "00:01:05".
			this.contactTimeView.setText(callTime == 0 ? getString(R.string.not_contacted) : formatCallTime(callTime));
			this.contactNumberView.setText(contactNumber);
			this.contactDurationView.setText(formatDuration(callDuration / 1000));
			
			// Any type other than these three leaves the icon as it was.
			switch ( callType ) {
			case Calls.INCOMING_TYPE:
				this.callTypeIcon.setImageResource( R.drawable.ic_call_received );
				break;
			case Calls.OUTGOING_TYPE:
				this.callTypeIcon.setImageResource( R.drawable.ic_call_made );
				break;
			case Calls.MISSED_TYPE:
				this.callTypeIcon.setImageResource( R.drawable.ic_call_missed );
				break;
			}	

			// The tag records which number the photo view belongs to. The callback below compares
			// against it, so a photo arriving for a number already replaced by a newer intent is
			// dropped.
			this.contactImage.setTag(phoneNumberE164);
			
			Drawable imageForDisplay = contactImageLoader.loadAsync(phoneNumberE164, new ContactImageLoader.Callback() {  
	            @Override
	            public void onImageLoaded( Drawable imageDrawable, String imageNumber ) {
	                String currentPhoneNumber = (String) contactImage.getTag();
					if (TextUtils.equals(imageNumber, currentPhoneNumber)) {
	                    contactImage.setImageDrawable(imageDrawable);
	                }
	            }
	        } );

			// Whatever loadAsync returns is shown at once, and the callback may replace it later.
			this.contactImage.setImageDrawable(imageForDisplay);			
			
		}else {
			//if contact details not available in device.
			findViewById(R.id.layout_contact_available).setVisibility(View.GONE);
			findViewById(R.id.layout_contact_unavailable).setVisibility(View.VISIBLE);
			this.contactNumberViewSecondary.setText(contactNumber);
			this.contactDurationViewSecondary.setText(formatDuration(callDuration / 1000));
			
			switch ( callType ) {
			case Calls.INCOMING_TYPE:
				this.callTypeIconSecondary.setImageResource( R.drawable.ic_call_received );
				break;
			case Calls.OUTGOING_TYPE:
				this.callTypeIconSecondary.setImageResource( R.drawable.ic_call_made );
				break;
			case Calls.MISSED_TYPE:
				this.callTypeIconSecondary.setImageResource( R.drawable.ic_call_missed );
				break;
			}	
			
			this.contactTimeViewSecondary.setText(callTime == 0 ? getString(R.string.not_contacted) : formatCallTime(callTime));
		}

		// Before onInit the engine drops speech; onInit announces the caller then.
		if (ttsReady) {
			speakText(TextUtils.isEmpty(contactName)?this.phoneNumber:contactName);
		}
		
		// The tag is set only after a lookup that found a circle, so a failed lookup is tried
		// again on the next render.
		if (this.locationView.getTag() != null && 
				this.locationView.getTag().equals(phoneNumberE164)) {
			// The view already shows this number's place.
		} else {
			// This local shadows the field. It holds the normalised number, or an empty string
			// when the number is unusable.
			String phoneNumber = numberUnavailable?"":phoneNumberE164;
			new LocationLookupTask(this.locationView).execute(phoneNumber);
		}
	}
	
	
	/**
	 * Looks up one number's region off the main thread, then writes the result into the given
	 * location view and into the cities view.
	 */
	private class LocationLookupTask extends AsyncTask<String, String,CallInfo>  {
		private TextView textView;

		public LocationLookupTask(TextView textView){
			this.textView = textView;
		}
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected CallInfo doInBackground(String... numbers) {
			// Runs on a worker thread, and only the first argument is used.
			return PhoneLocator.lookupNumber(RecentCallLogScreen.this, numbers[0]);
		}

		@Override
		protected void onPostExecute(CallInfo callDetails) {

			// Runs on the main thread. A null result or a null circle shows the unknown text and
			// leaves the tag unset.
			if (callDetails != null) {

				String telCircle = callDetails.getTelCircle();
				if (telCircle != null) {
					// A city, when present, prefixes the circle, so city X in circle Y shows "X,
					// Y".
					String areaName = callDetails.getCity()!=null?callDetails.getCity() +", ":"";
					areaName = areaName + telCircle;
					this.textView.setText(areaName);
					this.textView.setTag(callDetails.getNumber());
					
					String citiesName = callDetails.getMoreCities();
					if(!TextUtils.isEmpty(citiesName)){
						// Commas become line breaks so that "A,B" shows on two lines. With no
						// extra cities, the circle alone is shown.
						citiesName = citiesName.replace(",", "\n");	
						contactCitiesView.setText(citiesName);
					}else
					{
						contactCitiesView.setText(callDetails.getTelCircle());
					}
					
				} else {					
					this.textView.setText(R.string.unknown);
				}
			} else {
				this.textView.setText(R.string.unknown);
			}
			super.onPostExecute(callDetails);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Called when this running screen is reused. The new extras re-render it and, when
		// ttsReady is already true, the new caller is announced.
		if(intent != null){
			readIntentExtras(intent);
		}
	}	
	
	
	@Override
	protected void onDestroy() {
		// Releases the speech engine, so any announcement still playing stops.
		textToSpeech.shutdown();
		super.onDestroy();
	}
	
}
