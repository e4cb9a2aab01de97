/*
 * Robolectric tests that drive an incoming call through the screening service binder, the helper
 * service and the phone-state receiver. They check the spoken text, the screening response, the
 * toast, the ringer and music volume, and the posted notifications. setUp installs a fake contacts
 * provider with one contact, an inline WorkManager and a validated network. screenIncomingCall
 * then binds the screening service, screens a call and advances the main looper so the delayed
 * announcement runs. spokenText completes engine start-up and waits for speech, while
 * engineStillSpeaking and announceOnVibrate prepare the engine and ringer states some tests need.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.internal.telecom.ICallScreeningAdapter;
import com.android.internal.telecom.ICallScreeningService;
import com.dravilix.calltalk.location.WorkScheduler;
import com.dravilix.calltalk.receiver.IncomingCallReceiver;
import com.dravilix.calltalk.service.CallHelperService;
import com.dravilix.calltalk.ui.CallerPopup;
import com.dravilix.calltalk.ui.CallerRingtoneSplashScreen;
import com.dravilix.calltalk.ui.RecentCallLogScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** A screened call is announced by voice. */
@RunWith(RobolectricTestRunner.class)
public class CallAnnouncementTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeContactsProvider contacts;
    /**
     * Filled by the screening adapter callback in screenIncomingCall; stays null if the service
     * never responds.
     */
    private CallScreeningService.CallResponse response;
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void setUp() {
        contacts = FakeContactsProvider.install();
        contacts.add("1", "Alice", "+12125550100");
        // Makes the default locale available to the shadow engine, so the announcer's language
        // setup can succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The host's part: WorkManager with executors that run inline.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor()).build();
        // Replaces the WorkManager singleton so that work the announcer enqueues runs
        // synchronously on the calling thread.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(new SynchronousExecutor()), true));
        // Clears WorkScheduler's static instance field so a value cached by an earlier test, tied
        // to an older WorkManager, is not reused.
        ReflectionHelpers.setStaticField(WorkScheduler.class, "instance", null);
        // The host's network: connected and validated, as the announcer's work requires.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to the active network, which is what code querying the current
        // network reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The system binds the service and hands it an incoming call; 7 s later the announcer runs. */
    private void screenIncomingCall(String number) throws Exception {
        // Set before the service starts, so anything that queries the telephony state during
        // screening sees a ringing call from this number.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        CallScreeningService service = Robolectric.setupService(CallerScreeningService.class);
        // Binding with the screening action yields the binder the system itself would call
        // through.
        IBinder binder = service.onBind(new Intent(CallScreeningService.SERVICE_INTERFACE));
        ParcelableCall call = new ParcelableCall.ParcelableCallBuilder().setId("call1")
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setCannedSmsResponses(Collections.emptyList()).setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList()).createParcelableCall();
        // Calls screenCall through the AIDL stub, the same route the system uses; the anonymous
        // adapter captures the response the service sends back.
        ICallScreeningService.Stub.asInterface(binder).screenCall(new ICallScreeningAdapter.Stub() {
            @Override
            public void onScreeningResponse(String id, android.content.ComponentName c,
                                            CallScreeningService.ParcelableCallResponse r) {
                response = r.toCallResponse();
            }
        }, call);
        // The first idle runs what the screening posted for now. The second advances the clock by
        // 7 seconds, so work delayed by up to that long also runs.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
    }

    /** Starts the engine the announcer created and waits for its timer thread to speak. */
    private static String spokenText() throws InterruptedException {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports readiness by itself, so a successful onInit is delivered
        // here to let queued speech start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Polls up to 50 times at 100 ms, about 5 seconds in all. If nothing is spoken by then,
        // the method returns null and the caller's assertEquals fails.
        for (int i = 0; i < 50 && shadowOf(tts).getLastSpokenText() == null; i++) {
            Thread.sleep(100);
        }
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void screenedCallFromSavedContactIsAnnouncedByName() throws Exception {
        screenIncomingCall("+12125550100");
        assertEquals("You have a Call from Alice", spokenText());
        // The response must neither silence nor reject the call when the ringtone is not disabled.
        assertTrue(!response.getSilenceCall() && !response.getDisallowCall());
        // The popup showed who is calling and kept the number.
        assertEquals("Call from Alice", ShadowToast.getTextOfLatestToast());
        assertEquals("+12125550100", CallerPopup.getLastPhoneNumber(app));
    }

    @Test
    public void unknownNumberIsSpokenDigitByDigit() throws Exception {
        screenIncomingCall("5550199");
        // An unknown number is spelled out with each digit followed by a space, so "5550199"
        // becomes "5 5 5 0 1 9 9 " with a trailing space.
        assertEquals("You have a Call from Unknown Number 5 5 5 0 1 9 9 ", spokenText());
    }

    @Test
    public void disabledRingtoneSilencesTheCall() throws Exception {
        // commit writes synchronously, so the setting is in place before the service screens the
        // call.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.disable_ringtone), true).commit();
        screenIncomingCall("+12125550100");
        assertTrue(response.getSilenceCall());
    }

    @Test
    public void helperServiceStartedWithStartSpeaksTheSameText() throws Exception {
        // Starts the helper directly with the START extra, name and number, bypassing the
        // screening path.
        Intent start = new Intent(app, CallHelperService.class)
                .putExtra("com.dravilix.calltalk.service.START", true)
                .putExtra("contact_name", "Alice").putExtra("phonenumber", "+12125550100");
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(CallHelperService.class, start).create().startCommand(0, 1);
        assertEquals("You have a Call from Alice", spokenText());
    }

    /** The engine is still speaking: it reports no completion from here on. */
    private static void engineStillSpeaking() {
        // With the progress listener cleared, no completion callback from the engine reaches the
        // announcer, so it behaves as if speech never finishes.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null);
    }

    /** Announce on a vibrating phone; the announcer mutes the ringer while it speaks. */
    private void announceOnVibrate() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.caller_name), true)
                .putBoolean(app.getString(R.string.vibrate_mode), true).commit();
        // Vibrate mode and music volume 4 are the baseline the end-of-call tests expect to see
        // restored.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
    }

    @Test
    public void endedCallStopsTheAnnouncerAndRestoresRingerAndMusicVolume() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        announceOnVibrate();
        screenIncomingCall("+12125550100");
        assertEquals("You have a Call from Alice", spokenText());
        // While speaking, the ringer is expected to be fully silent even though it was on vibrate.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        engineStillSpeaking();

        // Going idle while the engine is still busy must shut the engine down and restore vibrate
        // and music volume 4 within one second of looper time.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void secondCallWhileTheFirstIsAnnouncedIsAnnouncedToo() throws Exception {
        contacts.add("2", "Bob", "+12125550111");
        screenIncomingCall("+12125550100");
        assertEquals("You have a Call from Alice", spokenText());
        // Keeps the first announcement in progress, so the second call arrives while it is still
        // active.
        engineStillSpeaking();
        screenIncomingCall("+12125550111");
        // spokenText reads the most recently created engine, so this checks the text after the
        // second call.
        assertEquals("You have a Call from Bob", spokenText());
    }

    @Test
    public void helperServiceEndRestoresTheRingerModeOfBeforeTheCall() throws Exception {
        announceOnVibrate();
        Intent start = new Intent(app, CallHelperService.class)
                .putExtra("com.dravilix.calltalk.service.START", true)
                .putExtra("contact_name", "Alice").putExtra("phonenumber", "+12125550100");
        ServiceController<CallHelperService> helper =
                Robolectric.buildService(CallHelperService.class, start).create().startCommand(0, 1);
        assertEquals("You have a Call from Alice", spokenText());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // withIntent swaps the intent on the same controller, so the END command reaches the same
        // service instance with start id 2.
        helper.withIntent(new Intent(app, CallHelperService.class)
                .putExtra("com.dravilix.calltalk.service.END", true)).startCommand(0, 2);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void receiverLeavesASilentRingerSilentWhenTheCallEnds() {
        IncomingCallReceiver.savedRingerMode = AudioManager.RINGER_MODE_NORMAL; // from an earlier call
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone is already silent when the call starts, so the normal mode saved from the
        // earlier call must not be applied when this call ends.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+12125550100");
        // The receiver is invoked directly with a ringing broadcast instead of through the system.
        new IncomingCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "+12125550100");
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    /**
     * Delivers the receiver's ringing broadcast, then reports ringing and idle through the
     * telephony shadow. Returns the notification posted under the given id, or null if none was
     * posted.
     */
    private Notification phoneStateBroadcastThenRingingThenIdle(int notificationId) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The screening service's popup has kept the number, which idle reports.
        CallerPopup.show(app, "+12125550100");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        new IncomingCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Each idle lets callbacks for the state just set run before the next state change.
        ShadowLooper.idleMainLooper();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+12125550100");
        ShadowLooper.idleMainLooper();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "+12125550100");
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId);
    }

    @Test
    public void endedCallPostsRecentCallNotificationForTheDetailsScreen() {
        // Grants every piece of setup these checks look for: contacts permissions, notification
        // policy access and the call screening role.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        ((ShadowRoleManager) shadowOf(app.getSystemService(RoleManager.class))).addHeldRole(RoleManager.ROLE_CALL_SCREENING);

        Notification notification = phoneStateBroadcastThenRingingThenIdle(710);
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RecentCallLogScreen.class.getName(), details.getComponent().getClassName());
        assertEquals("+12125550100", details.getStringExtra("number"));
        assertTrue(details.getLongExtra("call_time", 0) > 0);
        assertTrue(details.getLongExtra("call_duration", -1) >= 0);
        assertTrue(details.hasExtra("call_type"));
        // With setup complete, the reminder under id 700 must not be posted.
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(700));
    }

    @Test
    public void missingSetupPermissionsPostTheSetupReminder() {
        // Without the grants made in the previous test, the same sequence posts the reminder under
        // id 700 instead.
        Notification reminder = phoneStateBroadcastThenRingingThenIdle(700);
        assertEquals(app.getString(R.string.msg_complete_setup),
                shadowOf(reminder).getContentText().toString());
        assertEquals(CallerRingtoneSplashScreen.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
