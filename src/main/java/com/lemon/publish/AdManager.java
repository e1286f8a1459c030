package com.lemon.publish;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import base.support.startup.AdSdkInit;

import com.lemon.prajna.loan.MianUI;
import com.lemon.prajna.loan.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The main screen's helper: privacy consent, click sounds, its settings and the ads. It reaches
 * the app through MianUI.instance and keeps its values in the MianUI.packageName preferences.
 */
public class AdManager {
    /** The privacy policy and user agreement, a plain text asset. */
    static String policyAsset = "privacy.txt";

    // 1 sound on, 0 off
    public int soundState = 1;

    public Dialog privacyDialog;
    public TextView messageText;
    public View retryView, allowView, denyView, agreeView;
    public String policyText;

    SoundPool soundPool;
    int clickSound;
    private boolean adsRunning;

    /**
     * Drive.start writes the same file, so tests can set consent before launch.
     */
    private SharedPreferences preferences() {
        return MianUI.instance.getSharedPreferences(MianUI.packageName, Context.MODE_PRIVATE);
    }

    public boolean isPrivacyAccepted() {
        // Defaults to false, so a start with nothing stored asks for consent.
        return preferences().getBoolean("ysxy", false);
    }

    /**
     * Asks for consent on a start without it.
     */
    public void start() {
        if (!isPrivacyAccepted()) {
            showPolicy(3);
        }
    }

    public void showPrivacyDialog() {
        showPolicy(4);
    }

    /**
     * state is the messageHandler's arg1 for a text that was read: 3 first consent, 4 review.
     */
    private void showPolicy(final int state) {
        // Requires MianUI.instance to be set; the listeners below keep this activity.
        final MianUI activity = MianUI.instance;
        privacyDialog = new Dialog(activity);
        privacyDialog.setTitle("隐私政策和用户协议");
        privacyDialog.setContentView(R.layout.privacy_dialog);
        messageText = (TextView) privacyDialog.findViewById(R.id.messageText);
        retryView = privacyDialog.findViewById(R.id.retryView);
        allowView = privacyDialog.findViewById(R.id.allowView);
        denyView = privacyDialog.findViewById(R.id.denyView);
        agreeView = privacyDialog.findViewById(R.id.agreeView);
        allowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is committed before the dialog closes, so the next start skips the
                // dialog.
                preferences().edit().putBoolean("ysxy", true).commit();
                privacyDialog.dismiss();
                initAd(activity);
            }
        });
        denyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
                // Refusing consent ends the activity.
                activity.finish();
            }
        });
        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; no consent is written here.
                privacyDialog.dismiss();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads with the same state, so the handler shows the same kind of dialog.
                readPolicy(activity, state);
            }
        });
        privacyDialog.show();
        // The read runs after show; its result reaches the handler later, on the main thread.
        readPolicy(activity, state);
    }

    /**
     * Reads the text off the main thread and posts the result to the activity's messageHandler:
     * arg1 is state once read, 1 when it can't be read.
     */
    private void readPolicy(final MianUI activity, final int state) {
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                try (InputStream in = activity.getAssets().open(policyAsset)) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns at least one byte or -1 at the end, so > 0 stops the loop only
                    // at the end.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                    // Set before the message is sent, so the handler finds the text once arg1 is 3
                    // or 4.
                    policyText = text.toString("UTF-8");
                    msg.arg1 = state;
                } catch (Exception e) {
                    // Any failure gives 1, and policyText keeps whatever value it had before.
                    msg.arg1 = 1;
                }
                activity.messageHandler.sendMessage(msg);
            }
        }.start();
    }

    public void setup(int streams) {
        // Must run before prepare and playSound, which use soundPool.
        soundPool = new SoundPool.Builder().setMaxStreams(streams).build();
    }

    public void prepare() {
        // SoundPool loads asynchronously, so a click made right after this can be silent.
        clickSound = soundPool.load(MianUI.instance, R.raw.click, 1);
    }

    /**
     * Event 1 is a click; it sounds while sound is on.
     */
    public void playSound(int event) {
        if (event == 1 && soundState == 1) {
            // Full volume on both sides, priority 1, no loop, normal rate.
            soundPool.play(clickSound, 1, 1, 1, 0, 1);
        }
    }

    public void loadSettings() {
        // Defaults to 1, so sound is on until a setting is saved.
        soundState = preferences().getInt("SoundState", 1);
    }

    public void saveSettings() {
        preferences().edit().putInt("SoundState", soundState).commit();
    }

    /** yyyyMMdd of the last update check, or null before the first. */
    public String getLastCheckDate() {
        return preferences().getString("LastCheckDate", null);
    }

    public void setLastCheckDate(String date) {
        preferences().edit().putString("LastCheckDate", date).commit();
    }

    /**
     * Starts the ads on this helper; returns whether the ad SDK was installed.
     */
    public boolean initAd(Activity activity) {
        // Set even when the SDK is not installed; only the return value shows the difference.
        adsRunning = true;
        return AdSdkInit.isInstalled();
    }

    /** Whether the ads run on this helper. */
    public boolean isAdWatched() {
        return adsRunning;
    }

    /** Whether the device has no SIM card. */
    public boolean isNoCardMode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_ABSENT counts; any other state counts as having a card.
        return telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }
}
