/*
 * Stand-in for the banner ad service, which is not rebuilt here: there is never a banner, so the
 * ad container is left as it is.
 */
package app.ads.core;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAdManager {

    public static void loadBanner(Activity activity, FrameLayout container) {
    }

    public static void loadBanner(FrameLayout container, Activity activity) {
    }

    public static void showBanner(FrameLayout container, Activity activity) {
    }
}
