/*
 * Drives the main screen's helper object to check the privacy dialog, the result screen's ads and
 * the click sound. helper reads the activity's private helper field. assertShown checks that, of
 * the dialog's four button views, exactly the ones listed are visible. Ad openings are counted by
 * log entries tagged onADOpened, and that count adds up over the whole test.
 */
package com.lemon.publish;

import static com.lemon.prajna.loan.Drive.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.lemon.prajna.loan.Drive;
import com.lemon.prajna.loan.MianUI;
import com.lemon.prajna.loan.R;
import com.lemon.prajna.loan.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Click sounds, privacy consent and the result screen's ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static AdManager helper(MianUI ui) {
        // Read by reflection, so renaming the field breaks these tests only at run time.
        return ReflectionHelpers.getField(ui, "helper");
    }

    private static void assertShown(AdManager helper, View... shown) {
        for (View view : new View[]{helper.retryView, helper.allowView, helper.denyView, helper.agreeView}) {
            // Each of the four views must be visible exactly when it is listed; any other
            // visibility fails.
            assertEquals(java.util.Arrays.asList(shown).contains(view), view.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void allowSavesConsentAndResultScreenShowsInterstitial() {
        MianUI ui = Drive.start(false).get();
        AdManager helper = helper(ui);
        // The policy text arrives after start-up, so the test waits for the message before
        // checking the dialog.
        idleUntil(() -> helper.messageText.length() > 0);
        assertTrue(helper.privacyDialog.isShowing());
        assertTrue(helper.messageText.getText().toString().startsWith("隐私政策和用户协议"));
        // A first start offers allow and deny; retry and agree stay hidden.
        assertShown(helper, helper.allowView, helper.denyView);
        assertFalse(helper.isAdWatched());

        helper.allowView.performClick();
        assertFalse(helper.privacyDialog.isShowing());
        // Consent is stored as ysxy in the preferences named by the package name.
        assertTrue(ui.getSharedPreferences(MianUI.packageName, Context.MODE_PRIVATE).getBoolean("ysxy", false));

        // With READ_PHONE_STATE already granted, the result screen requests exactly these two
        // permissions, in this order.
        shadowOf(ui.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ResultActivity result = Drive.compute(ui, "100000", "10");
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(result).getLastRequestedPermission().requestedPermissions);
        // Idling runs the posted ad callbacks, and the interstitial opens once.
        Drive.idle();
        assertEquals(1, ShadowLog.getLogsForTag("onADOpened").size());

        result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(result.isFinishing());
        // Forty seconds of looper time after leaving the screen bring no further ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(1, ShadowLog.getLogsForTag("onADOpened").size());

        // A new result screen from the same intent opens a second ad; destroying it and idling
        // long leaves the count at two.
        ActivityController<ResultActivity> again = Robolectric.buildActivity(ResultActivity.class, result.getIntent()).setup();
        Drive.idle();
        assertEquals(2, ShadowLog.getLogsForTag("onADOpened").size());
        again.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(2, ShadowLog.getLogsForTag("onADOpened").size());
    }

    @Test
    public void denyClosesTheApp() {
        MianUI ui = Drive.start(false).get();
        idleUntil(() -> helper(ui).messageText.length() > 0);
        helper(ui).denyView.performClick();
        assertTrue(ui.isFinishing());
    }

    @Test
    public void menuShowsPolicyForReviewAndUnreadableTextToasts() {
        MianUI ui = Drive.start(true).get();
        AdManager helper = helper(ui);
        // Menu.FIRST reopens the policy for reading; once consent is given, only agree is shown.
        shadowOf(ui).clickMenuItem(Menu.FIRST);
        idleUntil(() -> helper.messageText.length() > 0);
        assertShown(helper, helper.agreeView);
        helper.agreeView.performClick();
        assertFalse(helper.privacyDialog.isShowing());

        // policyAsset is static, so the finally block restores it and later tests still read the
        // real file.
        AdManager.policyAsset = "missing.txt";
        try {
            shadowOf(ui).clickMenuItem(Menu.FIRST);
            // A policy file that can't be read is reported with this toast.
            idleUntil(() -> ShadowToast.showedToast("读取协议文件异常"));
        } finally {
            AdManager.policyAsset = "privacy.txt";
        }
    }

    @Test
    public void clickSoundsOnlyWhileSoundIsOn() {
        MianUI ui = Drive.start(true).get();
        AdManager helper = helper(ui);
        Drive.click(ui, R.id.delete);
        // Sound is on at start, so the delete key plays the click sound.
        assertTrue(shadowOf(helper.soundPool).wasResourcePlayed(R.raw.click));

        // Menu.FIRST + 2 turns sound off, and clearPlayed drops the earlier play so the next check
        // sees only clicks made after it.
        shadowOf(ui).clickMenuItem(Menu.FIRST + 2);
        shadowOf(helper.soundPool).clearPlayed();
        Drive.click(ui, R.id.delete);
        assertFalse(shadowOf(helper.soundPool).wasResourcePlayed(R.raw.click));
    }
}
