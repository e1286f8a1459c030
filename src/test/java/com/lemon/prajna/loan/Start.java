/*
 * Launches the app's launcher activity under Robolectric and prints its visible screen as indented
 * text. start finds the launcher through the package manager, brings it to the resumed state and
 * lets posted work run. It then hands the window's decor view, and the decor view of each dialog
 * still showing, to print. print walks the view tree depth first and prints list rows, spinner
 * selections, texts and hints.
 */
package com.lemon.prajna.loan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (the README's start command, not part of the test run):
 * launches the manifest's launcher activity as a device would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher, and the
        // next line then fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the decor view holds the
        // laid-out content.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Lets the background work of the start (the policy text, the update check) land.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Real sleeps give background threads wall time to post their results; 150 rounds of
            // 20 ms is about three seconds.
            Thread.sleep(20);
        }
        System.out.println("== " + launch.getComponent().getClassName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
        // The shadow keeps every dialog that was ever shown, so isShowing skips the ones already
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            // A Spinner also prints its selected item in brackets; other adapter views print only
            // their class name.
            System.out.println(indent + name + (list instanceof Spinner ? " [" + list.getSelectedItem() + "]" : ""));
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is built fresh from the adapter with no view to reuse, and each level
                // of nesting adds another "  - " marker.
                print(adapter.getView(i, null, list), indent + "  - ");
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in parentheses, and a view whose text is empty
            // prints nothing; buttons are TextViews and print here too.
            boolean hint = text instanceof EditText && text.length() == 0;
            String shown = hint ? "(" + text.getHint() + ")" : text.getText().toString();
            if (shown.length() > 0) {
                System.out.println(indent + name + ": " + shown.replace("\n", " / "));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so plain layouts add no nesting to the
                // output.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
