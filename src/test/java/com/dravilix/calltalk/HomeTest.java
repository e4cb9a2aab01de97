/*
 * Robolectric tests for the home screen and the screens it opens. They cover the Complete Setup
 * chain, which asks in turn for the call-screening role, Do Not Disturb access and contacts, each
 * time only after the previous grant is seen, and hides the setup banner at the end. They also
 * cover the refusal panel of the role screen, every drawer entry including the cutter picker and
 * share, and the privacy policy text. Each step grants the permission on a system service's shadow
 * and then feeds the result back, so the home screen's own checks decide what opens next.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dravilix.calltalk.ui.CallerRingtonePrivacyPolicy;
import com.dravilix.calltalk.ui.MainActivity;
import com.dravilix.calltalk.ui.PermissionAudioDNDActivity;
import com.dravilix.calltalk.ui.PermissionContactActivity;
import com.dravilix.calltalk.ui.PermissionDefaultCallerIdActivity;
import com.dravilix.calltalk.ui.PhoneContactPermissionActivity;
import com.dravilix.calltalk.ui.RecordPermissionActivity;
import com.dravilix.calltalk.ui.TTSVoiceSettingScreen;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;

/** The setup chain from the home banner, the drawer, privacy policy and share. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Consumes the next for-result start and fails unless it opened the expected screen; an empty
     * queue gives null and fails with an exception.
     */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity, Class<?> expected) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    @Test
    public void setupChainAsksForRoleThenDndThenContactsAndHidesTheBanner() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Called directly with a null view, as the click handler would be from the setup banner.
        home.onClickCompleteSetup(null);
        ShadowActivity.IntentForResult role = nextForResult(home, PermissionDefaultCallerIdActivity.class);
        assertEquals(888, role.requestCode);

        ((ShadowRoleManager) shadowOf(app.getSystemService(RoleManager.class))).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(home).receiveResult(role.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult dnd = nextForResult(home, PermissionAudioDNDActivity.class);
        assertEquals(810, dnd.requestCode);

        // Policy access is granted before returning, which is what makes the home screen move on
        // to the contacts step.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(home).receiveResult(dnd.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult contacts = nextForResult(home, PermissionContactActivity.class);
        assertEquals(820, contacts.requestCode);
        // The banner stays visible while the contacts step is still outstanding.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_setup_flow).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(home).receiveResult(contacts.intent, Activity.RESULT_OK, null);
        // Once all three are granted, the returning result hides the setup banner.
        assertEquals(View.GONE, home.findViewById(R.id.layout_setup_flow).getVisibility());
    }

    @Test
    public void refusedRoleShowsDenyPanelAndNoThanksCancels() {
        PermissionDefaultCallerIdActivity screen = Robolectric.setupActivity(PermissionDefaultCallerIdActivity.class);
        screen.onClickAllowPermission(null);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        // A cancelled role request swaps the allow panel for the deny panel.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutDeny).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutAllow).getVisibility());

        screen.onClickNoThanks(null);
        // No Thanks finishes the screen with RESULT_CANCELED, which is what the home screen
        // receives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Pairs of a menu item id and the screen it must open. Each selection starts exactly one
        // activity, and the loop consumes it before the next item.
        Object[][] expected = {
                {R.id.nav_call_settings, PhoneContactPermissionActivity.class},
                {R.id.nav_voice_settings, TTSVoiceSettingScreen.class},
                {R.id.nav_contact_ringtone, PermissionContactActivity.class},
                {R.id.nav_record_voice, RecordPermissionActivity.class},
                {R.id.nav_privacy_policy, CallerRingtonePrivacyPolicy.class},
        };
        for (Object[] item : expected) {
            home.onNavigationItemSelected(nav.getMenu().findItem((Integer) item[0]));
            assertEquals(((Class<?>) item[1]).getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The cutter item opens the document picker for a result with code 830, the same request
        // the home screen's cutter button makes.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_mp3_cutter));
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(830, picker.requestCode);

        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text contains the share_link string directly followed by the app's package
        // name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.share_link) + app.getPackageName()));
    }

    @Test
    public void privacyPolicyShowsThePolicyText() {
        CallerRingtonePrivacyPolicy screen = Robolectric.setupActivity(CallerRingtonePrivacyPolicy.class);
        String text = ((TextView) screen.findViewById(R.id.txt_privacy)).getText().toString();
        assertTrue(text.contains("Privacy policy"));
        // The policy is shown as rendered text, so no raw paragraph tags remain.
        assertTrue(!text.contains("<p>"));
    }
}
