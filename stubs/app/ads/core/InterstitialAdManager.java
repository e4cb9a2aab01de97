/*
 * Stand-in for the interstitial ad service, which is not rebuilt here. It never has an ad:
 * isAdLoaded is always false, showAd does nothing, and loadAd reports that the ad finished,
 * posted to the main thread so that the caller has returned first.
 */
package app.ads.core;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAdManager {

    public interface AdListener {
        void onAdFinished();
    }

    /** How long a real load may take, in ms; kept for the callers that set it. */
    public static int loadTimeout;

    public static void loadAd(Activity activity, Application application, boolean showOnLoad, final AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onAdFinished);
        }
    }

    public static boolean isAdLoaded(Application application) {
        return false;
    }

    public static void showAd() {
    }
}
