/*
 * Checks the main screen from a consented start: its spinners, date button and first rate row, the
 * alerts for bad input, how picking a first-payment date rebuilds the rate table and moves the
 * result list, that settings survive a restart, and the options menu. Each test launches a fresh
 * activity through Drive.start and reads dialogs through Robolectric's record of the latest one.
 */
package com.lemon.prajna.loan;

import static com.lemon.prajna.loan.Drive.alert;
import static com.lemon.prajna.loan.Drive.click;
import static com.lemon.prajna.loan.Drive.compute;
import static com.lemon.prajna.loan.Drive.rows;
import static com.lemon.prajna.loan.Drive.select;
import static com.lemon.prajna.loan.Drive.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The main screen's start, input errors, date button (and the result
 * screen's month), saved settings and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static String message() {
        // Reads the message of the latest alert, which is the one the last failed compute raised.
        return shadowOf(alert()).getMessage().toString();
    }

    private static void pickStartDate(MianUI ui) {
        click(ui, R.id.setdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 here is March and the date becomes 2012-03-05.
        picker.updateDate(2012, 2, 5);
        // Pressing the positive button applies the date, and idling lets the screen update its
        // label and rate rows.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    @Test
    public void firstStartShowsSpinnersDateAndOneRow() {
        MianUI ui = Drive.start(true).get();
        assertEquals(3, ((Spinner) ui.findViewById(R.id.spinner_type)).getCount());
        assertEquals("商业贷款", ((Spinner) ui.findViewById(R.id.spinner_type)).getSelectedItem());
        assertEquals("等额本息", ((Spinner) ui.findViewById(R.id.spinner_backtype)).getSelectedItem());
        assertEquals(9, ((Spinner) ui.findViewById(R.id.spinner_zhekou)).getCount());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(ui, R.id.setdate));
        String today = new SimpleDateFormat("yyyy-M-d").format(new Date());
        // With no date picked, the table holds one row: today as the first payment, written
        // yyyy-M-d without leading zeros, at 4.9%.
        assertArrayEquals(new String[]{"首次还款:" + today + " 起执行利率4.9%"}, rows(ui));
    }

    @Test
    public void inputErrorsAlertAndComputeNothing() {
        MianUI ui = Drive.start(true).get();
        // Each bad input opens an alert and starts no result screen, so compute returns null.
        assertNull(compute(ui, "", "20"));
        assertEquals("请输入正确的金额（元人民币）！", message());
        assertNull(compute(ui, "100000", "abc"));
        assertEquals("请输入正确的贷款年限！", message());
        assertNull(compute(ui, "100000", "31"));
        assertEquals("贷款年限不得大于30年，请重新输入！", message());
        select(ui, R.id.spinner_type, 2);
        // With type 2 selected and the second amount field left empty, the amount alert shows
        // again even though the first amount is valid.
        assertNull(compute(ui, "100000", "20"));
        assertEquals("请输入正确的金额（元人民币）！", message());
    }

    @Test
    public void pickedDateShowsAndRebuildsTable() {
        MianUI ui = Drive.start(true).get();
        pickStartDate(ui);
        assertEquals("2012-03-05", text(ui, R.id.setdate));

        ResultActivity result = compute(ui, "1000000", "30");
        // The result screen scrolls to this month's row.
        Calendar now = Calendar.getInstance();
        // The result list opens at the current month counted from March 2012. In January 2026 that
        // is (2026 − 2012) × 12 + 0 − 2 = 166.
        int thisMonth = (now.get(Calendar.YEAR) - 2012) * 12 + now.get(Calendar.MONTH) - 2;
        assertEquals(thisMonth, ((ListView) result.findViewById(R.id.LVResult)).getFirstVisiblePosition());
        // Picking a 2012 date with cb left as it starts fills in the later rate changes, each row
        // starting on the first of January.
        assertArrayEquals(new String[]{
                "首次还款:2012-3-5 起执行利率7.05%",
                "　　　自:2013-1-1 起执行利率6.55%",
                "　　　自:2015-1-1 起执行利率6.15%",
                "　　　自:2016-1-1 起执行利率4.9%"}, rows(ui));
    }

    @Test
    public void settingsComeBackAfterRestart() {
        ActivityController<MianUI> first = Drive.start(true);
        MianUI ui = first.get();
        pickStartDate(ui);
        select(ui, R.id.spinner_backtype, 1);
        select(ui, R.id.spinner_zhekou, 3);
        ((CheckBox) ui.findViewById(R.id.cb)).setChecked(false);
        compute(ui, "1000000", "10");
        String[] table = rows(ui);
        assertEquals(4, table.length);
        // The amount is typed after the last compute, so the restart shows that the field is saved
        // when the activity goes down, not only when computing.
        Drive.type(ui, R.id.inputmoney, "300000");
        first.pause().stop().destroy();

        // A fresh launch reads everything back from the saved settings, and the rate table must
        // match row for row.
        ui = Drive.start(true).get();
        assertEquals("300000", text(ui, R.id.inputmoney));
        assertEquals("10", text(ui, R.id.inputmonths));
        assertEquals("2012-03-05", text(ui, R.id.setdate));
        assertEquals(1, ((Spinner) ui.findViewById(R.id.spinner_backtype)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) ui.findViewById(R.id.spinner_zhekou)).getSelectedItemPosition());
        assertFalse(((CheckBox) ui.findViewById(R.id.cb)).isChecked());
        assertArrayEquals(table, rows(ui));
    }

    @Test
    public void menuSoundToggleIsSavedAndExitFinishes() {
        MianUI ui = Drive.start(true).get();
        Menu menu = shadowOf(ui).getOptionsMenu();
        assertEquals("关闭声音", menu.getItem(2).getTitle());
        // Menu.FIRST + 2 is the item at index 2. Each press flips its title and the SoundState
        // preference, where 0 means off.
        shadowOf(ui).clickMenuItem(Menu.FIRST + 2);
        assertEquals("打开声音", menu.getItem(2).getTitle());
        assertEquals(0, ui.getSharedPreferences(MianUI.packageName, Context.MODE_PRIVATE).getInt("SoundState", 1));
        shadowOf(ui).clickMenuItem(Menu.FIRST + 2);
        assertEquals("关闭声音", menu.getItem(2).getTitle());

        // Menu.FIRST + 1 finishes the activity.
        shadowOf(ui).clickMenuItem(Menu.FIRST + 1);
        assertTrue(ui.isFinishing());
    }
}
