/*
 * Drives full computations through the main screen and reads the result screen's totals and its
 * per-month list rows. Each case enters an amount and a term in years, presses compute, and checks
 * figures that follow from the 4.9% row the screen starts with or from the loan type chosen.
 */
package com.lemon.prajna.loan;

import static com.lemon.prajna.loan.Drive.compute;
import static com.lemon.prajna.loan.Drive.select;
import static com.lemon.prajna.loan.Drive.text;
import static com.lemon.prajna.loan.Drive.type;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Compute from the main screen; the result screen shows the totals and one row a month.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputeTest {
    /**
     * Builds the adapter's view for one row afresh and reads one of its cells, so any row can be
     * read without scrolling the list.
     */
    private static String cell(ResultActivity result, int row, int id) {
        ListView list = (ListView) result.findViewById(R.id.LVResult);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void commercialLoanBothRepaymentKinds() {
        MianUI ui = Drive.start(true).get();
        ResultActivity result = compute(ui, "1000000", "20");
        // 1,000,000 at 4.9% a year over 240 months gives a monthly payment of 6544.44. The
        // unrounded payments sum to 1570665.72, which leaves 570665.72 as interest.
        assertEquals("1570665.72元", text(result, R.id.vHuanAll));
        assertEquals("1000000.00元", text(result, R.id.vDaiAll));
        assertEquals("570665.72元", text(result, R.id.vXiAll));
        assertEquals("240月", text(result, R.id.vDaiMonth));
        assertEquals(240, ((ListView) result.findViewById(R.id.LVResult)).getAdapter().getCount());
        assertEquals("6544.44", cell(result, 0, R.id.ItemMonthAllText));
        assertEquals("6544.44", cell(result, 239, R.id.ItemMonthAllText));
        assertEquals(new SimpleDateFormat("yy/MM/dd").format(new Date()), cell(result, 0, R.id.ItemDateText));

        select(ui, R.id.spinner_backtype, 1);
        result = compute(ui, "1000000", "20");
        assertEquals("1492041.67元", text(result, R.id.vHuanAll));
        // Equal principal: 1000000 / 240 = 4166.67 of principal plus 1000000 × 4.9% / 12 = 4083.33
        // of interest makes 8250.00 and leaves 995833.33. The last month is 4166.67 plus 17.01 of
        // interest on it, which gives 4183.68.
        assertEquals("8250.00", cell(result, 0, R.id.ItemMonthAllText));
        assertEquals("4166.67", cell(result, 0, R.id.ItemMonthBenText));
        assertEquals("4083.33", cell(result, 0, R.id.ItemMonthXiText));
        assertEquals("995833.33", cell(result, 0, R.id.ItemMonthYuText));
        assertEquals("4183.68", cell(result, 239, R.id.ItemMonthAllText));
    }

    @Test
    public void fundAndCombinedLoans() {
        MianUI ui = Drive.start(true).get();
        select(ui, R.id.spinner_type, 1);
        ResultActivity result = compute(ui, "1000000", "20");
        assertEquals("5671.96", cell(result, 0, R.id.ItemMonthAllText));
        result = compute(ui, "200000", "5");
        assertEquals("214293.72元", text(result, R.id.vHuanAll));
        // The last row's remaining balance is zero, which the format shows as ".00" with no
        // leading digit.
        assertEquals(".00", cell(result, 59, R.id.ItemMonthYuText));

        select(ui, R.id.spinner_type, 2);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.gongjijin_dai).getVisibility());
        type(ui, R.id.inputmoney_gongjijin, "500000");
        result = compute(ui, "1000000", "20");
        assertEquals("1500000.00元", text(result, R.id.vDaiAll));
        // With type 2, the inputmoney amount and the inputmoney_gongjijin amount are added:
        // 1000000 + 500000 = 1500000. The monthly 9380.42 is the 6544.44 of the first part plus
        // 2835.98 for the second.
        assertEquals("9380.42", cell(result, 0, R.id.ItemMonthAllText));
        assertEquals("2251300.63元", text(result, R.id.vHuanAll));
    }
}
