/*
 * Stand-in for the ad SDK's interstitial ad (an ad service, not rebuilt here). It shows nothing
 * and fetches nothing; it answers on the main thread as the SDK does: loadAD with onNoAD while
 * the SDK is not installed, else onADReceive; showAsPopupWindow with onADOpened and onADExposure;
 * close of a shown ad with onADClosed. After destroy nothing more is reported.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import base.support.startup.AdSdkInit;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class UnifiedInterstitialAD {
    private static final int ERROR_NOT_INSTALLED = 4001;

    private final UnifiedInterstitialADListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean shown;
    private boolean destroyed;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (AdSdkInit.isInstalled()) {
            report(new Runnable() {
                public void run() {
                    listener.onADReceive();
                }
            });
        } else {
            report(new Runnable() {
                public void run() {
                    listener.onNoAD(new AdError(ERROR_NOT_INSTALLED, "ad SDK not installed"));
                }
            });
        }
    }

    public void showAsPopupWindow() {
        shown = true;
        report(new Runnable() {
            public void run() {
                listener.onADOpened();
                listener.onADExposure();
            }
        });
    }

    public void close() {
        if (shown) {
            shown = false;
            report(new Runnable() {
                public void run() {
                    listener.onADClosed();
                }
            });
        }
    }

    public void destroy() {
        destroyed = true;
    }

    /** Extra data of a clicked ad; the stand-in's ads are never clicked. */
    public Map<String, Object> getExt() {
        return new HashMap<String, Object>();
    }

    private void report(final Runnable callback) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!destroyed) {
                    callback.run();
                }
            }
        });
    }
}
