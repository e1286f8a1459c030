/*
 * Shows a month-by-month table built from the loan state held in MianUI.instance: onCreate copies
 * per-month figures into two arrays, formats them with the start date from the first rateRows
 * entry into list rows, fills the totals and scrolls to the current month. When the helper reports
 * isAdWatched, it also asks for missing permissions and loads an interstitial ad, which is shown
 * as a popup once received. loadAdTask is posted on the handler for delayed reloads, and the
 * destroy, back-key and show-failure paths cancel it and release the ad.
 */
package com.lemon.prajna.loan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lemon.publish.AdManager;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ResultActivity extends Activity implements UnifiedInterstitialADListener {
    /**
     * One row per month index with columns from GetOneMonthMoney, GetOneMonthBase, GetOneMonthLv
     * and GetOneMonthOther; sized to a fixed 360 rows.
     */
    public double[][] schedule;
    /**
     * The same four columns from the getters with a 2 in their names; they are added to schedule
     * only when daiType is 2.
     */
    public double[][] altSchedule;
    /**
     * Each map holds the keys listed in the adapter's from-array, one map per month in order.
     */
    ArrayList<HashMap<String, Object> > rows;
    ListView resultList;
    UnifiedInterstitialAD interstitialAd;
    Handler handler = new Handler();
    /**
     * Runs on the main-thread handler after a delay; it goes through getInterstitialAd, so any
     * current ad is replaced before loading.
     */
    Runnable loadAdTask = new Runnable() {
        @Override
        public void run() {
            getInterstitialAd().loadAD();
        }
    };

    /**
     * Any existing ad is closed, destroyed and cleared first, so the second check always passes
     * and each call returns a new instance with this activity as its listener.
     */
    private UnifiedInterstitialAD getInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.close();
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (interstitialAd == null) {
            interstitialAd = new UnifiedInterstitialAD(this, "YOUR_APP_ID", "YOUR_POS_ID", this);
        }
        return interstitialAd;
    }
    /**
     * Set only in onADClicked and never reset here; once true, onADClosed stops scheduling
     * reloads.
     */
    private boolean adClicked = false;


    private void loadInterstitial() {
        getInterstitialAd().loadAD();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Destroys the ad but keeps the reference, so later paths may call close and destroy on it
     * again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.out.println("onBackPressed");
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String temp;
        double totalPayment;
        double totalInterest;

        super.onCreate(savedInstanceState);
        new AdManager();

        // The nocard layout is used only when isAdWatched and isNoCardMode both hold; every other
        // case gets resultdialog.
        if (MianUI.instance.helper.isAdWatched()) {
            if(MianUI.instance.helper.isNoCardMode(MianUI.instance)) {
                setContentView(R.layout.resultdialognocard);
            } else {
                setContentView(R.layout.resultdialog);
            }
        } else {
            setContentView(R.layout.resultdialog);
        }
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fixed at 360 rows, so loanYears above 30 makes the copy loop throw
        // ArrayIndexOutOfBoundsException.
        schedule = new double[ 360 ][4];
        altSchedule = new double[ 360 ][4];
        for( int i = 0; i < MianUI.instance.loanYears * 12; i++ ) {
            schedule[ i ][ 0 ] = MianUI.instance.GetOneMonthMoney( i );
            schedule[ i ][ 1 ] = MianUI.instance.GetOneMonthBase( i );
            schedule[ i ][ 2 ] = MianUI.instance.GetOneMonthLv( i );
            schedule[ i ][ 3 ] = MianUI.instance.GetOneMonthOther( i );
            altSchedule[ i ][ 0 ] = MianUI.instance.GetOneMonthMone2y( i );
            altSchedule[ i ][ 1 ] = MianUI.instance.GetOneMonthBas2e( i );
            altSchedule[ i ][ 2 ] = MianUI.instance.GetOneMonthL2v( i );
            altSchedule[ i ][ 3 ] = MianUI.instance.GetOneMonthOthe2r( i );
        }
        rows = new ArrayList<>();
        // Supplies the start date; the Integer casts unbox, so a missing key throws
        // NullPointerException.
        HashMap<String, Object> firstRow = MianUI.instance.rateRows.get( 0 );
        int lDateYear = (Integer) firstRow.get( "LvDateYear" );
        int lDateMonth = (Integer) firstRow.get( "LvDateMonth" );
        int lDateDay = (Integer) firstRow.get( "LvDateDay" );
        totalPayment = 0;
        // Two fixed decimals without a forced leading zero: 1234.5 gives "1234.50" and 0.5 gives
        // ".50".
        DecimalFormat df = new DecimalFormat("#####.00");
        // Pads to two digits, so month 3 becomes "03".
        DecimalFormat df0 = new DecimalFormat("00");
        DecimalFormat df2 = new DecimalFormat("#######.00");
        totalInterest = 0;

        int nextYear, nextMonth, nextDay;

        for (int i = 0; i < MianUI.instance.loanYears * 12; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            nextYear = lDateYear;
            nextMonth = lDateMonth;
            // lDateDay never changes in the loop, so every row shows the same day of the month.
            nextDay = lDateDay;

            temp = Integer.toString( nextYear );
            // Keeps the last two digits of the year; with month 3 and day 5 the text ends in
            // "/03/05".
            temp = temp.substring( temp.length() -2 );
            temp += "/"+df0.format( nextMonth ) + "/"+df0.format( nextDay );

            map.put("ItemDateText", temp );
            // When daiType is 2, each shown column and both totals use the sum of the two
            // schedules; otherwise only schedule is used.
            if(MianUI.instance.daiType == 2) {
                map.put("MonthAll", df.format( schedule[ i ][ 0 ] + altSchedule[ i ][ 0 ] ) );
                map.put("MonthBen", df.format( schedule[ i ][ 1 ] + altSchedule[ i ][ 1 ] ) );
                map.put("MonthXi", df.format( schedule[ i ][ 2 ] + altSchedule[ i ][ 2 ] ) );
                map.put("MonthYu", df2.format( schedule[ i ][ 3 ] + altSchedule[ i ][ 3 ] ) );
                totalPayment += schedule[ i ][ 0 ] + altSchedule[ i ][ 0 ];
                totalInterest += schedule[ i ][ 2 ] + altSchedule[ i ][ 2 ];
            } else {
                map.put("MonthAll", df.format( schedule[ i ][ 0 ] ) );
                map.put("MonthBen", df.format( schedule[ i ][ 1 ] ) );
                map.put("MonthXi", df.format( schedule[ i ][ 2 ] ) );
                map.put("MonthYu", df2.format( schedule[ i ][ 3 ] ) );
                totalPayment += schedule[ i ][ 0 ];
                totalInterest += schedule[ i ][ 2 ];
            }
            // Advances one month per row and wraps 12 to 1 while bumping the year.
            lDateMonth++;
            if (lDateMonth > 12) {
                lDateYear++;
                lDateMonth = 1;
            }
            rows.add(map);
        }

        // Both patterns append a literal suffix character after the number; totals keep two
        // decimals.
        DecimalFormat allMonyDF = new DecimalFormat("########.00元");
        DecimalFormat yearsDF = new DecimalFormat("###########月");
        TextView vHuanAll = (TextView)findViewById( R.id.vHuanAll );
        TextView vDaiAll = (TextView)findViewById( R.id.vDaiAll );
        TextView vXiAll = (TextView)findViewById( R.id.vXiAll );
        TextView vDaiMonth = (TextView)findViewById( R.id.vDaiMonth );
        vHuanAll.setText(allMonyDF.format( totalPayment ));
        vXiAll.setText(allMonyDF.format( totalInterest ));
        // The month count, for example loanYears 20 shows 240 with the suffix.
        vDaiMonth.setText(yearsDF.format( (MianUI.instance.loanYears * 12) ));
        if(MianUI.instance.daiType == 2) {
            vDaiAll.setText( allMonyDF.format( MianUI.instance.money + MianUI.instance.fundMoney ) );
        } else {
            vDaiAll.setText(allMonyDF.format( MianUI.instance.money ));
        }

        resultList = (ListView)findViewById(R.id.LVResult);
        SimpleAdapter listItemAdapter = new SimpleAdapter(this,rows,
            R.layout.resultlist,
            new String[] {"ItemDateText", "MonthAll","MonthBen","MonthXi","MonthYu"},
            new int[] {R.id.ItemDateText, R.id.ItemMonthAllText, R.id.ItemMonthBenText, R.id.ItemMonthXiText, R.id.ItemMonthYuText }
        );
        resultList.setAdapter(listItemAdapter);
        // scroll to the row of the current month
        Calendar nowDate = Calendar.getInstance();
        // Example: a current year one after the start year gives 12; in the second calendar month
        // with a start month of 11, this adds 2 - 11, giving row 3.
        int thisMonthRow = (nowDate.get(Calendar.YEAR) - (Integer)firstRow.get( "LvDateYear" )) * 12;
        // Calendar.MONTH is 0-based and the row month 1-based.
        thisMonthRow += nowDate.get( Calendar.MONTH ) + 1 - (Integer)firstRow.get( "LvDateMonth" );
        resultList.setSelection(thisMonthRow);
        resultList.requestFocus();

        // Ads and permissions only when isAdWatched; one load starts now and loadAdTask posts
        // another after 3000 ms.
        if (MianUI.instance.helper.isAdWatched()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPhonePermissions();
            loadInterstitial();
            loadAdDelayed(3000);
        }

    }

    /**
     * Releases the ad and cancels any queued loadAdTask after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        if (interstitialAd != null) {
            interstitialAd.close();
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // A load still queued must not build a new ad on this finished screen.
        handler.removeCallbacks(this.loadAdTask);
    }

    /**
     * Back cancels the queued load and releases the ad only when one exists, then finishes and
     * returns true without calling super; the other listed keys are only logged and fall through
     * to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.i("", "KeyEvent.KEYCODE_HOME");
                break;
            case KeyEvent.KEYCODE_BACK:
                System.out.println("KeyEvent.KEYCODE_BACK");
                if (interstitialAd != null) {
                    handler.removeCallbacks(this.loadAdTask);
                    interstitialAd.close();
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                finish();
                return true;
            case KeyEvent.KEYCODE_MENU:
                Log.i("", "KeyEvent.KEYCODE_MENU");
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i("", "KeyEvent.KEYCODE_APP_SWITCH");
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Only logs the error; no reload is scheduled from here.
     */
    @Override
    public void onNoAD(AdError adError) {
        Log.i(
                "onNoAD",
                String.format(Locale.getDefault(),"onNoAD, error code: %d, error msg: %s",adError.getErrorCode(), adError.getErrorMsg()));
    }

    /**
     * Destroys the ad but leaves the reference set, so onDestroy and the back key later close and
     * destroy the same object.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("", "onPause called.");
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void onVideoCached() {
    }

    /**
     * Delay in milliseconds; posting again before the task runs queues it a second time.
     */
    public void loadAdDelayed(int delayed) {
        handler.postDelayed(this.loadAdTask, delayed);
    }

    /**
     * getExt may be null, in which case an empty string is logged.
     */
    @Override
    public void onADClicked() {
        Log.i(
                "onADClicked",
                "onADClicked : "
                        + (interstitialAd.getExt() != null ? interstitialAd.getExt().get("clickUrl") : ""));
        adClicked = true;
    }

    /**
     * Schedules another load 30000 ms later unless the user has clicked an ad.
     */
    @Override
    public void onADClosed() {
        Log.i("", "onADClosed");
        if (!adClicked) {
            loadAdDelayed(30000);
        }
    }

    @Override
    public void onADExposure() {

        Log.i("", "onADExposure");
    }

    @Override
    public void onADLeftApplication() {

        Log.i("onADLeftApplication", "onADLeftApplication");
    }

    @Override
    public void onADOpened() {
        Log.i("onADOpened", "onADOpened");
    }

    /**
     * If showing fails with any Exception, the queued load is cancelled and the ad is released so
     * nothing reuses it.
     */
    @Override
    public void onADReceive() {
        try {
            if (interstitialAd != null) {
                interstitialAd.showAsPopupWindow();
            }
        } catch (Exception e) {
            if (interstitialAd != null) {
                handler.removeCallbacks(this.loadAdTask);
                interstitialAd.close();
                interstitialAd.destroy();
                interstitialAd = null;
            }
        }
    }

    /**
     * Collects only the permissions not yet granted and requests them together with request code
     * 0x400; nothing is requested when all three are granted, and the result is not handled in
     * this class.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPhonePermissions() {
        List<String> permissions = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissions.size() != 0) {
            requestPermissions(permissions.toArray(new String[0]), 0x400);
        }
    }
}
