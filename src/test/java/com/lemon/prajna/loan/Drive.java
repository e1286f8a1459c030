/*
 * Launches the app and works its screens under Robolectric the way a user would: typing into
 * fields, clicking, choosing spinner items and reading texts back. Each action that can post work
 * runs the main looper afterwards, so the screen has settled before the next assertion.
 */
package com.lemon.prajna.loan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives the app as its user does, from its start.
 */
public final class Drive {
    private Drive() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity; consented says whether privacy consent was given before. */
    public static ActivityController<MianUI> start(boolean consented) {
        // ysxy is the preference that AdManager.isPrivacyAccepted reads. It is written before
        // launch so the app sees consent as the test asks.
        app().getSharedPreferences(MianUI.packageName, Context.MODE_PRIVATE).edit().putBoolean("ysxy", consented).commit();
        // The launch intent comes from the manifest's launcher entry, as when a user taps the
        // icon.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MianUI> controller = Robolectric.buildActivity(MianUI.class, launch).setup();
        // setup brings the activity to resumed, and idling then runs anything it posted to the
        // main looper.
        idle();
        return controller;
    }

    /** Runs the main looper until the condition holds, waiting for background threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // Runs at most 500 rounds of idling, each followed by a 10 ms sleep, which is about five
        // seconds, before the assertion below reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void select(Activity activity, int id, int position) {
        select(activity.findViewById(id), position);
    }

    public static void select(View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the main screen's rate rows. */
    public static String[] rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.LVList);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Each row view is read as a TextView, so the adapter's row must be a TextView itself.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            rows[i] = row.getText().toString();
        }
        return rows;
    }

    /** Enters the amount and years and presses "computer"; returns the result screen, or null when none opened. */
    public static ResultActivity compute(MianUI ui, String money, String years) {
        type(ui, R.id.inputmoney, money);
        type(ui, R.id.inputmonths, years);
        click(ui, R.id.computer);
        // Takes the next started intent off the shadow's queue. It is null when the click opened
        // nothing, as happens on an input error.
        Intent next = shadowOf(ui).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(ResultActivity.class, next).setup().get();
    }

    public static AlertDialog alert() {
        // The latest AlertDialog that Robolectric has recorded; the tests use it to read alert
        // messages and press alert buttons.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
