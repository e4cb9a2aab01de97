/*
 * Robolectric tests for the notification reader, a notification listener service that speaks other
 * apps' notifications through TextToSpeech. setUp starts the service and completes its engine's
 * init by hand. post builds a notification and hands it to the service, then returns what was
 * spoken, or null if nothing was. The tests check the spoken title and text format, the repeat
 * rules per app and id, the dropping of placeholder text and the app's own notifications, and that
 * the user's ringer mode and music volume stay unchanged. They also check that the settings screen
 * switches panels once the service is an enabled listener.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.dravilix.calltalk.receiver.NotificationService;
import com.dravilix.calltalk.ui.NotificationSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** Other apps' notifications are read aloud. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationService service;
    private TextToSpeech tts;

    @Before
    public void setUp() {
        // Marks the default locale as available on the shadow engine before the service creates
        // its TextToSpeech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        service = Robolectric.setupService(NotificationService.class);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric never calls the init listener itself; reporting SUCCESS lets the service
        // treat its engine as ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private String post(String pkg, int id, String title, String text) {
        // Cleared first, so a null result means this post alone spoke nothing.
        shadowOf(tts).clearLastSpokenText();
        Notification notification = new Notification.Builder(app, "c")
                .setContentTitle(title).setContentText(text).build();
        // The package is passed as both package and op package; the id together with it identifies
        // the notification, and the tag is null.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void otherAppIsReadOncePerHourPerId() {
        // Title and text are spoken joined by a newline.
        assertEquals("Mom\nDinner is ready", post("com.example.chat", 1, "Mom", "Dinner is ready"));
        // The same package and id posted again speaks nothing, while a new id from the same app is
        // spoken.
        assertNull(post("com.example.chat", 1, "Mom", "Dinner is ready"));
        assertEquals("Mom\nAnother", post("com.example.chat", 2, "Mom", "Another"));
    }

    @Test
    public void whatsAppIsReadEveryTimeAndOwnNotificationsNever() {
        // com.whatsapp is spoken on every post, even with a repeated id.
        assertEquals("Bob\nHi", post("com.whatsapp", 5, "Bob", "Hi"));
        assertEquals("Bob\nHi", post("com.whatsapp", 5, "Bob", "Hi"));
        // Notifications from this app itself are never spoken.
        assertNull(post(app.getPackageName(), 7, "Caller Name Announcer", "Recent call"));
    }

    @Test
    public void meaninglessPartsAreDropped() {
        // The literal "null" title is dropped and a blank text is dropped; when both parts are
        // dropped nothing is spoken.
        assertEquals("Hi", post("com.example.a", 1, "null", "Hi"));
        assertEquals("Title", post("com.example.b", 1, "Title", " "));
        assertNull(post("com.example.c", 1, "<n/a>", "NULL"));
    }

    @Test
    public void readerLeavesTheUsersRingerAndMusicVolumeAsTheyWere() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A fresh service is started after the ringer and volume are set, so its startup runs
        // against the user's values.
        service = Robolectric.setupService(NotificationService.class);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Starting the service leaves the vibrate ringer mode in place.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        assertEquals("Mom\nHello", post("com.example.chat", 3, "Mom", "Hello"));
        ShadowLooper.idleMainLooper(); // the engine has finished speaking
        // After speaking, the music stream is back at the user's volume of 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsScreenFollowsListenerAccess() {
        NotificationSettingActivity screen = Robolectric.setupActivity(NotificationSettingActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutAllow).getVisibility());
        screen.onClickAllowPermission(null);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The allow button opens the system's listener settings for a result with code 233.
        assertEquals(233, request.requestCode);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", request.intent.getAction());

        // Lists this service as an enabled notification listener, which the screen checks when the
        // result comes back.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        // With access found, the allow panel hides and the deny panel shows.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAllow).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutDeny).getVisibility());
    }
}
