/*
 * Checks the launcher splash's two ways to the home screen under native graphics. On a first
 * launch, with no firstLaunch flag stored, home is started during setup. The home screen is then
 * built from that intent and drawn to target/home.png. On a later launch, with the flag stored as
 * false, home opens only once main-looper work has run, and the 7 s timer must not start it a
 * second time.
 */
package com.dravilix.calltalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dravilix.calltalk.ui.CallerRingtoneSplashScreen;
import com.dravilix.calltalk.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher splash leads to the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Starts the app from its launcher activity, follows it home and writes target/home.png. */
    @Test
    public void firstLaunchGoesStraightToHome() throws Exception {
        CallerRingtoneSplashScreen splash = Robolectric.setupActivity(CallerRingtoneSplashScreen.class);
        // No idling is needed here: home is already started by the time setup returns.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent so that home receives the same data; visible() gives
        // the views their sizes for drawing.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_setup_flow).getVisibility());
        assertTrue(home.findViewById(R.id.nav_view) != null && home.findViewById(R.id.adViewBottom) != null);

        View root = home.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels rather than an empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder is relative to the working directory and must exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void laterLaunchGoesOnWhenTheAdFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        // The flag lives in preferences named by the app_name string; false selects the path that
        // waits for the ad.
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit().putBoolean("firstLaunch", false).commit();

        CallerRingtoneSplashScreen splash = Robolectric.setupActivity(CallerRingtoneSplashScreen.class);
        // Lets the callback posted to the main looper run; home opens only after it.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The 7 s timer does not open home a second time.
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        // getNextStartedActivity removes each intent it returns, so null means no further start
        // after the first.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
