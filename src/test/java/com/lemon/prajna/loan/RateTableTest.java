/*
 * Works the rate table through LoanRateDialog, opened either by the add button or by tapping a
 * row. Rows stay sorted by date, an empty rate keeps the dialog open, the discount spinner scales
 * the rate, deleting stops at one row, and moving the first payment into 2012 offers the later
 * rates after a confirmation. Each test starts with cb unchecked and an amount and term filled in.
 */
package com.lemon.prajna.loan;

import static com.lemon.prajna.loan.Drive.alert;
import static com.lemon.prajna.loan.Drive.click;
import static com.lemon.prajna.loan.Drive.idle;
import static com.lemon.prajna.loan.Drive.rows;
import static com.lemon.prajna.loan.Drive.select;
import static com.lemon.prajna.loan.Drive.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Add, edit and delete rate rows through LoanRateDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RateTableTest {
    /**
     * Built when the class loads from today's date in yyyy-M-d. It is the date the first row
     * carries until a test changes it.
     */
    private static final String FIRST = "首次还款:" + new SimpleDateFormat("yyyy-M-d").format(new Date());

    private static MianUI startWithoutAutoRates() {
        MianUI ui = Drive.start(true).get();
        ((CheckBox) ui.findViewById(R.id.cb)).setChecked(false);
        type(ui, R.id.inputmoney, "1000000");
        type(ui, R.id.inputmonths, "20");
        return ui;
    }

    private static LoanRateDialog dialog() {
        return (LoanRateDialog) ShadowDialog.getLatestDialog();
    }

    private static void setDate(LoanRateDialog dialog, int year, int month, int day) {
        ((DatePicker) dialog.findViewById(R.id.datepick1)).updateDate(year, month - 1, day);
        idle();
    }

    /** Taps the first rate row and returns the dialog it opens. */
    private static LoanRateDialog tapFirstRow(MianUI ui) {
        ListView list = (ListView) ui.findViewById(R.id.LVList);
        // performItemClick fires the list's item listener as a tap on row 0 would, so the dialog
        // it opens becomes the latest one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        return dialog();
    }

    private static String rate(LoanRateDialog dialog) {
        return ((EditText) dialog.findViewById(R.id.inputlv)).getText().toString();
    }

    private static void press(LoanRateDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    @Test
    public void addedRowsStaySortedEmptyRateKeepsDialogCancelAddsNothing() {
        MianUI ui = startWithoutAutoRates();
        click(ui, R.id.addnew);
        LoanRateDialog dialog = dialog();
        setDate(dialog, 2028, 1, 1);
        assertEquals("4.9", rate(dialog));
        select(dialog.findViewById(R.id.spinner_zhekou), 3);
        // Discount position 3 scales the shown rate: 4.9 × 0.85 = 4.165.
        assertEquals("4.165", rate(dialog));
        press(dialog, R.id.btnOK);
        assertFalse(dialog.isShowing());

        click(ui, R.id.addnew);
        dialog = dialog();
        setDate(dialog, 2027, 6, 1);
        ((EditText) dialog.findViewById(R.id.inputlv)).setText("");
        press(dialog, R.id.btnOK);
        // An empty rate is refused without closing the dialog, so the same dialog then takes the
        // corrected 4.5.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.inputlv)).setText("4.5");
        press(dialog, R.id.btnOK);

        click(ui, R.id.addnew);
        press(dialog(), R.id.btnCancel);
        assertFalse(dialog().isShowing());

        // The 2028 row was added first but sorts after the 2027 one.
        assertArrayEquals(new String[]{
                FIRST + " 起执行利率4.9%",
                "　　　自:2027-6-1 起执行利率4.5%",
                "　　　自:2028-1-1 起执行利率4.165%"}, rows(ui));

        click(ui, R.id.delete);
        // Two deletes remove the two later rows and leave the first.
        click(ui, R.id.delete);
        assertArrayEquals(new String[]{FIRST + " 起执行利率4.9%"}, rows(ui));
        click(ui, R.id.delete);
        // The last row cannot be deleted; an alert says so and the row stays.
        assertEquals("利率表中只有一条，不能删除，可点击修改！", shadowOf(alert()).getMessage());
        assertEquals(1, rows(ui).length);
    }

    @Test
    public void editedFirstRowFrom2012OffersLaterRates() {
        MianUI ui = startWithoutAutoRates();
        LoanRateDialog dialog = tapFirstRow(ui);
        ((EditText) dialog.findViewById(R.id.inputlv)).setText("5.5");
        press(dialog, R.id.btnOK);
        assertArrayEquals(new String[]{FIRST + " 起执行利率5.5%"}, rows(ui));

        dialog = tapFirstRow(ui);
        setDate(dialog, 2012, 3, 5);
        // Choosing a 2012 date refills the rate field with 7.05, the rate for that date.
        assertEquals("7.05", rate(dialog));
        press(dialog, R.id.btnOK);
        // With cb unchecked, the app asks before generating the later rows, and the positive
        // button accepts.
        assertEquals("是否许可系统自动生成2008年以后的利率列表？", shadowOf(alert()).getMessage());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{
                "首次还款:2012-3-5 起执行利率7.05%",
                "　　　自:2013-1-1 起执行利率6.55%",
                "　　　自:2015-1-1 起执行利率6.15%",
                "　　　自:2016-1-1 起执行利率4.9%"}, rows(ui));
    }

    @Test
    public void combinedEmptyFundRateKeepsDialogAndLaterRatesTakeTheDiscount() {
        MianUI ui = startWithoutAutoRates();
        select(ui, R.id.spinner_type, 2);
        type(ui, R.id.inputmoney_gongjijin, "500000");
        LoanRateDialog dialog = tapFirstRow(ui);
        setDate(dialog, 2012, 3, 5);
        // Discount position 4 on a combined loan gives 6.55 × 0.9 = 5.895 on the later rows, while
        // the fund rate in brackets stays 4.05.
        select(dialog.findViewById(R.id.spinner_zhekou), 4);
        ((EditText) dialog.findViewById(R.id.inputlv2)).setText("");
        // The fund rate field inputlv2 is checked like the main one, so leaving it empty keeps the
        // dialog open.
        press(dialog, R.id.btnOK);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.inputlv2)).setText("4.41");
        press(dialog, R.id.btnOK);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("　　　自:2013-1-1 起执行利率5.895% (公积金4.05%)", rows(ui)[1]);
    }
}
