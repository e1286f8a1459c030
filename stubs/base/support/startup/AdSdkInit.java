/*
 * Stand-in for the ad SDK's start-up (an ad service, not rebuilt here): install only records that
 * it ran, so that the interstitial stand-in can answer as an installed or missing SDK would.
 */
package base.support.startup;

import android.app.Application;

public final class AdSdkInit {
    private static volatile boolean installed;

    private AdSdkInit() {
    }

    public static void install(Application application) {
        installed = true;
    }

    public static boolean isInstalled() {
        return installed;
    }
}
