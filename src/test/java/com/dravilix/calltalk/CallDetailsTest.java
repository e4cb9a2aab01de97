/*
 * Robolectric tests for number lookup and the recent-call details screen. They cover PhoneLocator
 * results for US, UK, Japanese and Taiwanese numbers, and RecentCallLogScreen's layouts, time and
 * duration text, dial action, spoken announcement and engine release. details builds the screen
 * from the same extras the ended-call notification carries and idles the looper so posted work
 * finishes. setUp clears the database singleton and makes AsyncTask work run inline.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.dravilix.calltalk.location.CallInfo;
import com.dravilix.calltalk.location.CallTracerDatabase;
import com.dravilix.calltalk.location.PhoneLocator;
import com.dravilix.calltalk.ui.RecentCallLogScreen;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

/** Who called and from where, from the bundled database and libphonenumber. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the cached database instance so each test opens it afresh.
        ReflectionHelpers.setStaticField(CallTracerDatabase.class, "instance", null);
        // AsyncTask work now runs on the calling thread, so lookups started by the screen finish
        // before the test checks the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void usNumberGetsCityAndStateFromTheBundledDatabase() {
        CallInfo info = PhoneLocator.lookupNumber(app, "+12125550100");
        assertEquals("New York", info.getCity());
        assertEquals("NY", info.getTelCircle());
        assertEquals("Manhattan", info.getMoreCities());
    }

    @Test
    public void ukNumberGetsTheAreaOfItsCode() {
        CallInfo info = PhoneLocator.lookupNumber(app, "+442079460000");
        // For this number the area name is expected in the carrier field, not in the circle or
        // city.
        assertEquals("London", info.getCarrier());
    }

    @Test
    public void regionWithoutItsOwnTableUsesTheGeocoderAndCarrierData() throws Exception {
        String number = "+819012345678";
        // With a leading plus, the default region passed here is ignored, so the number parses as
        // Japanese.
        Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(number, "US");
        CallInfo info = PhoneLocator.lookupNumber(app, number);
        // Compared with the library's own output rather than fixed text, so the test follows the
        // bundled geocoder and carrier data.
        assertEquals(PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(pn, Locale.ENGLISH), info.getTelCircle());
        assertEquals(PhoneNumberToCarrierMapper.getInstance().getNameForNumber(pn, Locale.ENGLISH), info.getCarrier());
        // Guards against both sides being empty, which would make the comparisons above pass
        // trivially.
        assertFalse(info.getTelCircle().isEmpty());
        assertFalse(info.getCarrier().isEmpty());
    }

    @Test
    public void taiwanNumberFallsBackToTheGeocoderForItsPlace() {
        assertEquals("Taipei", PhoneLocator.lookupNumber(app, "+886223456789").getTelCircle());
    }

    private ActivityController<RecentCallLogScreen> details(String number, long time) {
        // 65000 ms is 65 seconds, which the details screen is expected to show as 00:01:05.
        Intent intent = new Intent(app, RecentCallLogScreen.class).putExtra("number", number)
                .putExtra("call_time", time).putExtra("call_duration", 65000L)
                .putExtra("call_type", CallLog.Calls.INCOMING_TYPE);
        // setup runs create, start, post-create, resume and visible; the idle then drains work
        // those callbacks posted.
        ActivityController<RecentCallLogScreen> screen = Robolectric.buildActivity(RecentCallLogScreen.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private RecentCallLogScreen openDetails(String number) {
        return details(number, System.currentTimeMillis()).get();
    }

    private static String text(RecentCallLogScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void savedContactShowsNameDurationAndPlace() {
        FakeContactsProvider.install().add("1", "Alice", "+12125550100");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RecentCallLogScreen screen = openDetails("+12125550100");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_contact_available).getVisibility());
        assertEquals("Alice", text(screen, R.id.tv_contact_name));
        assertEquals("00:01:05", text(screen, R.id.tv_contact_duration));
        // City and tel circle from the database lookup appear joined by a comma.
        assertEquals("New York, NY", text(screen, R.id.tv_contact_location));
        assertEquals("Manhattan", text(screen, R.id.tv_contact_cities));
    }

    @Test
    public void unknownNumberShowsTheOtherLayoutAndTheCallActionDials() {
        RecentCallLogScreen screen = openDetails("+442079460000");
        assertEquals(View.GONE, screen.findViewById(R.id.layout_contact_available).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_contact_unavailable).getVisibility());
        // The UK number has no contact, so the unavailable layout shows the raw number.
        assertEquals("+442079460000", text(screen, R.id.tv_contact_number_2));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_call_contact));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart strips the tel scheme, leaving just the number dialled.
        assertEquals("+442079460000", dial.getData().getSchemeSpecificPart());
    }

    private String timeShownFor(int hour, int minute) {
        // Today at the given hour and minute. Seconds and milliseconds keep their current values,
        // which the shown time ignores.
        Calendar call = Calendar.getInstance();
        call.set(Calendar.HOUR_OF_DAY, hour);
        call.set(Calendar.MINUTE, minute);
        // Uses the UK number, so the time appears in the unavailable layout's time view.
        return text(details("+442079460000", call.getTimeInMillis()).get(), R.id.tv_contact_time_2);
    }

    @Test
    public void photoLoaderTakesARequestRightAfterItIsMade() {
        // Passes as long as starting a load right after construction does not throw; the null
        // second argument and empty callback are all it is given.
        new ContactImageLoader(app, null).loadAsync("+12125550100", (drawable, number) -> { });
    }

    @Test
    public void noonIsPmAndTheHourAfterMidnightIsTwelveAm() {
        // Twelve-hour clock with spaces around the colon: 12:00 gives "12 : 00 PM", 0:15 gives "12
        // : 15 AM" and 14:05 gives "2 : 05 PM".
        assertEquals("12 : 00 PM", timeShownFor(12, 0));
        assertEquals("12 : 15 AM", timeShownFor(0, 15));
        assertEquals("2 : 05 PM", timeShownFor(14, 5));
    }

    @Test
    public void callerIsAnnouncedOnceTheEngineIsReadyAndTheEngineIsReleasedAtTheEnd() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ActivityController<RecentCallLogScreen> screen = details("+442079460000", System.currentTimeMillis());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty()); // the engine drops speech before onInit
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Once init succeeds, the queued announcement is spoken as the call_from text, a space and
        // the number.
        assertEquals(app.getString(R.string.call_from) + " +442079460000", shadowOf(tts).getLastSpokenText());

        // Walking the activity through to destroy must shut the engine down.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void callActionWithoutNumberShowsToast() {
        // No extras at all, so the screen has no number to dial.
        RecentCallLogScreen screen = Robolectric.buildActivity(RecentCallLogScreen.class,
                new Intent(app, RecentCallLogScreen.class)).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_call_contact));
        assertEquals(app.getString(R.string.contact_has_no_number), ShadowToast.getTextOfLatestToast());
        // Besides the toast, nothing must be launched.
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);
    }
}
