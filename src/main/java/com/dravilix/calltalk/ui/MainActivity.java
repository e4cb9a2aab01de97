/*
 * Home screen with a navigation drawer, a bottom banner and a setup panel that guides the user
 * through permissions. onClickCompleteSetup picks the first missing grant in a fixed order and
 * starts its screen for a result. On Q and later the order is call-screening role, DND access,
 * then contacts; below Q it is DND access, then contacts. onActivityResult moves to the next
 * missing grant by request code and ends by calling handleSetupFlow to refresh the panel. Drawer
 * items and button handlers open feature screens, or a permission screen instead when a permission
 * is missing.
 */
package com.dravilix.calltalk.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ads.core.BannerAdManager;
import app.ads.core.InterstitialAdManager;

import com.google.android.material.navigation.NavigationView;
import com.dravilix.calltalk.R;
import com.dravilix.calltalk.contactringtone.ui.ContactRingtoneScreen;
import com.dravilix.calltalk.location.MediaDownloadTask;
import com.dravilix.calltalk.location.PermissionChecker;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.MP3cutterActivity;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.SoundRecordingActivity;
import com.dravilix.calltalk.mp3cutterandringtonemaker.ui.TrimAudioActivity;

import java.io.File;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout;

    /**
     * Changes the setup panel only when contacts and DND access are both granted. It then hides
     * the panel below Q or when the call-screening role is held, and shows it otherwise. If either
     * grant is missing, the panel keeps its current visibility.
     */
    private void handleSetupFlow() {
        LinearLayout setupFlowLayout = findViewById(R.id.layout_setup_flow);
        if (PermissionChecker.hasContactsPermissions(this) && PermissionChecker.isNotificationPolicyGranted(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || PermissionChecker.isCallScreeningRoleHeld(this)) {
                setupFlowLayout.setVisibility(View.GONE);
            } else {
                setupFlowLayout.setVisibility(View.VISIBLE);
            }
        }

        // Objects.equals also handles a missing screen_type extra, which simply fails the match.
        if (getIntent().getBooleanExtra("isFromNotif", false) && Objects.equals(getIntent().getStringExtra("screen_type"), "screen_type_notification_settings")) {
            // Opened once per launch: later setup checks find the flag gone.
            getIntent().removeExtra("isFromNotif");
            onNotificationSetting(null);
        }
    }

    /**
     * Copies the picked audio through MediaDownloadTask. On success it opens TrimAudioActivity
     * with a file URI for the copy, and on failure it shows a toast.
     */
    private void importAudio(Uri uri) {
        MediaDownloadTask mediaDownloadTask = new MediaDownloadTask(this, uri, new MediaDownloadTask.DownloadCallback() {
            @Override
            public void onFailure() {

                Toast.makeText(MainActivity.this, getString(R.string.audio_import_failed_msg), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Uri uri, File file, boolean success) {

                if (!TextUtils.isEmpty(file.getAbsolutePath())) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, TrimAudioActivity.class);
                    intent.setData(Uri.fromFile(file));
                    startActivity(intent);
                }
            }
        });

        mediaDownloadTask.execute();
    }

    private void openMp3Cutter() {
        startActivity(new Intent(this, MP3cutterActivity.class));
    }

    private void openCallSettings() {
        startActivity(new Intent(this, CallPreferencesActivity.class));
    }

    private void openSoundRecording() {
        startActivity(new Intent(this, SoundRecordingActivity.class));
    }

    private void openVoiceSettings() {
        startActivity(new Intent(this, TTSVoiceSettingScreen.class));
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, CallerRingtonePrivacyPolicy.class));
    }

    /**
     * Does nothing below M. If the permission is missing, it shows the explanation screen when the
     * system says a rationale is due, and otherwise opens the system request with the given code.
     * If the permission is already held, the result handler runs and finds nothing to do.
     */
    private void requestPhonePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    openPhoneContactPermission();
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
                }
            } else {
                handlePhonePermissionResult(requestCode);
            }
        }
    }

    /**
     * Only code 145 is acted on. Because onRequestPermissionsResult calls this, a denial in the
     * system dialog leads straight to the explanation screen.
     */
    private void handlePhonePermissionResult(int requestCode) {
        if (requestCode == 145 && !PermissionChecker.hasPhoneStatePermission(this)) {
            openPhoneContactPermission();
        }
    }

    /**
     * The share text is a leading space, the label, a space, the link resource with the package
     * name appended, and a fixed referrer query, offered through a chooser.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        intent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.shared_by_dexati));
        sb.append(" ");
        sb.append(getString(R.string.share_link));
        sb.append(packageName);
        sb.append("&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare");
        intent.putExtra(Intent.EXTRA_TEXT, " " + sb.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_app)));
    }

    /**
     * The extra names the screen that asked, and the result returns under code 820.
     */
    private void openPermissionContact() {
        Intent intent = new Intent(this, PermissionContactActivity.class);
        intent.putExtra("screen_to_open", MainActivity.class.getSimpleName());
        startActivityForResult(intent, 820);
    }

    private void openPhoneContactPermission() {
        Intent intent = new Intent(this, PhoneContactPermissionActivity.class);
        intent.putExtra("open_screen", false);
        startActivity(intent);
    }

    /**
     * Each item calls the same handler as the matching on-screen button, with a null view, so the
     * same permission gating applies. The drawer closes after any item, including ids not listed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_call_settings:
                onCallSettings(null);
                break;
            case R.id.nav_contact_ringtone:
                onContactRingtone(null);
                break;
            case R.id.nav_mp3_cutter:
                onClickmp3Cutter(null);
                break;
            case R.id.nav_privacy_policy:
                openPrivacyPolicy();
                break;
            case R.id.nav_record_voice:
                onClickRecording(null);
                break;
            case R.id.nav_share:
                shareApp();
                break;
            case R.id.nav_voice_settings:
                onVoiceSettings(null);
                break;
        }


        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Its result arrives under code 810.
     */
    public void openDndPermissionForResult() {
        startActivityForResult(new Intent(this, PermissionAudioDNDActivity.class), 810);
    }

    /**
     * Its result arrives under code 888.
     */
    public void openDefaultCallerIdPermission() {
        startActivityForResult(new Intent(this, PermissionDefaultCallerIdActivity.class), 888);
    }

    /**
     * For codes 810, 820 and 888 the result code is not read; permissions are checked again, so
     * backing out still moves the chain on. Example on Q without the role: Complete Setup goes to
     * 888, then DND is missing so 810 starts, then contacts are missing so 820 starts, and finally
     * handleSetupFlow refreshes the panel. Code 830 imports only when the result is OK and data is
     * present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 810) {
            if (requestCode == 820) {
                handleSetupFlow();
            } else if (requestCode != 830) {
                if (requestCode == 888) {
                    if (!PermissionChecker.isNotificationPolicyGranted(this)) {
                        openDndPermissionForResult();
                    } else if (PermissionChecker.hasContactsPermissions(this)) {
                        handleSetupFlow();
                    } else {
                        openPermissionContact();
                    }
                }
            } else if (resultCode == RESULT_OK && data != null) {
                importAudio(data.getData());
            }
        } else if (PermissionChecker.hasContactsPermissions(this)) {
            handleSetupFlow();
        } else {
            openPermissionContact();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An open drawer is closed first, and only a second back press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both phone-state and read-contacts permissions are required; if either is missing, the
     * permission screen opens instead.
     */
    public void onCallSettings(View view) {
        if (PermissionChecker.hasPhoneStatePermission(this) && PermissionChecker.hasReadContactsPermission(this)) {
            openCallSettings();
        } else {
            startActivity(new Intent(this, PhoneContactPermissionActivity.class));
        }
    }

    /**
     * Returns right after starting the first missing step; onActivityResult then continues the
     * chain. If nothing is missing, the panel is refreshed.
     */
    public void onClickCompleteSetup(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!PermissionChecker.isCallScreeningRoleHeld(this)) {
                openDefaultCallerIdPermission();
                return;
            } else if (!PermissionChecker.isNotificationPolicyGranted(this)) {
                openDndPermissionForResult();
                return;
            } else if (!PermissionChecker.hasContactsPermissions(this)) {
                openPermissionContact();
                return;
            }
        } else if (!PermissionChecker.isNotificationPolicyGranted(this)) {
            openDndPermissionForResult();
            return;
        } else if (!PermissionChecker.hasContactsPermissions(this)) {
            openPermissionContact();
            return;
        }
        handleSetupFlow();
    }

    /**
     * On Q and later only record-audio permission is needed; older versions also need
     * write-storage permission.
     */
    public void onClickRecording(View view) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (PermissionChecker.hasRecordAudioPermission(this)) {
                openSoundRecording();
                return;
            } else {
                intent = new Intent(this, RecordPermissionActivity.class);
            }
        } else if (PermissionChecker.hasWriteStoragePermission(this) && PermissionChecker.hasRecordAudioPermission(this)) {
            openSoundRecording();
            return;
        } else {
            intent = new Intent(this, RecordWritePermissionActivity.class);
        }
        startActivity(intent);
    }

    /**
     * On Q and later, the system document picker is used with code 830 and no storage permission.
     * Older versions need write-storage permission to open MP3cutterActivity directly.
     */
    public void onClickmp3Cutter(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            startActivityForResult(intent, 830);
        } else if (PermissionChecker.hasWriteStoragePermission(this)) {
            openMp3Cutter();
        } else {
            startActivity(new Intent(this, StoragePermissionActivity.class));
        }
    }

    /**
     * Without contacts permission, the permission screen is given the target as a plain name
     * string.
     */
    public void onContactRingtone(View view) {
        Intent intent;
        if (PermissionChecker.hasContactsPermissions(this)) {
            intent = new Intent(this, ContactRingtoneScreen.class);
        } else {
            intent = new Intent(this, PermissionContactActivity.class);
            intent.putExtra("screen_to_open", "ContactRingtoneScreen");
        }
        startActivity(intent);
    }

    /**
     * Phone-state permission is requested only when missing. handleSetupFlow runs after
     * setContentView because it looks up views. The drawerLayout field must be set here before
     * onDrawerMenu can use it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home_slide_screen);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (!PermissionChecker.hasPhoneStatePermission(this)) {
            requestPhonePermission(145);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        handleSetupFlow();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        BannerAdManager.loadBanner(this, findViewById(R.id.adViewBottom));

        if (InterstitialAdManager.isAdLoaded(this.getApplication())) {
            InterstitialAdManager.showAd();
        }
    }

    public void onDrawerMenu(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void onNotificationSetting(View view) {
        startActivity(new Intent(this, NotificationSettingActivity.class));
    }

    /**
     * The result is handled before super, whatever the grant outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePhonePermissionResult(requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onVoiceSettings(View view) {
        openVoiceSettings();
    }
}
