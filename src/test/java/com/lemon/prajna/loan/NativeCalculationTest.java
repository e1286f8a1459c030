/*
 * Calls MianUI's native schedule methods directly. Rates are listed with AddLv or Add2Lv, and a
 * ComputerDB call builds a schedule and returns whether it could. The GetOneMonth calls then read
 * single months by 0-based index.
 */
package com.lemon.prajna.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * libdymdai through MianUI's own native methods.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCalculationTest {
    @Test
    public void equalPaymentFollowsRateChangesAndEqualPrincipalShrinks() {
        MianUI ui = Drive.start(true).get();
        ui.ClearLvList();
        // 4.9% applies to months 0 to 11 and 3.25% from month 12 on. At month 12 the payment is
        // recomputed on the 969794.33 still owed over the remaining 228 months.
        ui.AddLv(4.9, 12);
        ui.AddLv(3.25, 360);
        assertTrue(ui.ComputerDBX(2026, 1, 1, 240, 1000000));
        assertEquals(6544.44, ui.GetOneMonthMoney(0), 0.005);
        assertEquals(6544.44, ui.GetOneMonthMoney(11), 0.005);
        assertEquals(969794.33, ui.GetOneMonthOther(11), 0.005);
        assertEquals(5706.63, ui.GetOneMonthMoney(12), 0.005);
        assertEquals(0, ui.GetOneMonthOther(239), 0.005);

        ui.ClearLvList();
        ui.Add2Lv(4.9, 360);
        assertTrue(ui.ComputerDB2J(2026, 1, 1, 240, 1000000));
        assertEquals(8250.00, ui.GetOneMonthMone2y(0), 0.005);
        assertEquals(4166.67, ui.GetOneMonthBas2e(0), 0.005);
        assertEquals(4083.33, ui.GetOneMonthL2v(0), 0.005);
        assertEquals(4183.68, ui.GetOneMonthMone2y(239), 0.005);
        assertEquals(0, ui.GetOneMonthOthe2r(239), 0.005);
        // The commercial schedule is kept while the fund one is computed.
        assertEquals(5706.63, ui.GetOneMonthMoney(12), 0.005);

        ui.ClearLvList();
        ui.AddLv(0, 360);
        assertTrue(ui.ComputerDBX(2026, 1, 1, 100, 1000));
        // With a zero rate the payment is plain division: 1000 / 100 = 10 a month.
        assertEquals(10, ui.GetOneMonthMoney(99), 1e-9);
    }

    @Test
    public void refusesTermsOutsideTheScheduleAndEmptyRates() {
        MianUI ui = Drive.start(true).get();
        ui.ClearLvList();
        assertFalse(ui.ComputerDBX(2026, 1, 1, 12, 1000));
        ui.AddLv(4.9, 360);
        assertFalse(ui.ComputerDBJ(2026, 1, 1, 0, 1000));
        // 360 months of rates cover a 360-month term but not a 361-month one, and the zero term
        // above is refused too.
        assertFalse(ui.ComputerDBX(2026, 1, 1, 361, 1000));
        // AddLv rates alone are not enough for ComputerDB2X.
        assertFalse(ui.ComputerDB2X(2026, 1, 1, 12, 1000));
        assertTrue(ui.ComputerDBX(2026, 1, 1, 360, 1000));
    }
}
