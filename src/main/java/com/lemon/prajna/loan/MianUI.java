/*
 * Runs a loan repayment calculator screen. It reads the amount, term, loan type, repayment method
 * and discount, and keeps a date-sorted table of rate rows in rateRows. The compute button feeds
 * that table to native code as month-length rate segments, then opens ResultActivity. Form state
 * lives in fields: savePreferences writes it to SharedPreferences on compute and onStop, and
 * loadPreferences restores it inside initViews, which must run before any handler uses rateRows or
 * helper. validateInputs parses the form and regenerates the table through fillRateRows when
 * needed, while updateRow and addRow apply row edits and then re-sort and re-render the list.
 */
package com.lemon.prajna.loan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import lib.updater.config.UpdateConfig;
import lib.updater.core.UpdateChecker;

import com.lemon.publish.AdManager;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * The click handlers re-parse the amount and term EditTexts before use, so the money and loanYears
 * fields only match the form after validateInputs or savePreferences has run.
 */
public class MianUI extends Activity {

    /**
     * Name of the SharedPreferences file read in onCreate and given to the update checker;
     * loadPreferences and savePreferences use the same string as a literal, so changing one
     * without the others splits the stored settings.
     */
    public static String packageName = "com.lemon.prajna.dai";

    /**
     * Saved in onCreateOptionsMenu; updateSoundMenuTitle dereferences it, so that method must not
     * run before the options menu has been created.
     */
    Menu menu;
    /**
     * Created anew on every initViews call; it holds the sound state, the settings, the ad setup
     * and the privacy dialog views that messageHandler switches on and off.
     */
    AdManager helper;

    static {
        // Loads the native library behind the native methods below; it runs once when the class is
        // initialised, before any of them can be called.
        System.loadLibrary("dymdai");
    }

    /**
     * Sets the label of the third menu item, index 2, which is the sound toggle added in
     * onCreateOptionsMenu, to the action a tap would take: soundState 1 shows the turn-off label
     * and any other value shows the turn-on label.
     */
    private void updateSoundMenuTitle() {
        if (1 == helper.soundState) {
            MenuItem musicMenuItem = menu.getItem(2);
            musicMenuItem.setTitle("关闭声音");
        } else {
            MenuItem musicMenuItem = menu.getItem(2);
            musicMenuItem.setTitle("打开声音");
        }
    }

    /**
     * Set to the current activity by initViews; messageHandler uses it as the Toast context.
     */
    public static MianUI instance;

    /**
     * Delegates to helper; every click handler in this class passes 1.
     */
    public void playSound(int event) {
        helper.playSound(event);
    }

    //贷款方式
    int daiType;
    //贷款期限
    int loanYears;
    //还款方式
    int backType;
    //商贷金额
    int money;
    //公积金贷款
    int fundMoney;
    //利率表
    ArrayList<HashMap<String, Object>> rateRows;
    //自动形成平滑的利率表
    boolean autoLv;
    //第一条利率的日期
    int startYear;
    /**
     * Zero-based month, as Calendar and DatePickerDialog use it, while rate rows store one-based
     * months; code adds 1 when it builds a row from it and subtracts 1 when it compares or
     * restores it.
     */
    int startMonth;
    int startDay;
    //上一条利率
    double lastLv;
    //利率表的起份
    int listStartYear;
    //利率表是否过期，需重建
    private static boolean listDirty;
    //全局折扣
    int discountIndex;

    // ------------------ gongjijin ---------------------
    public LinearLayout fundLayout;

    public Signature m_playid;

    /**
     * Sorts rateRows by date, then stores in each row an ItemText label for the SimpleAdapters to
     * display. Row 0, the earliest after sorting, gets the first-repayment prefix and later rows a
     * padded from-date prefix. Dates print unpadded, and the '#.####' pattern keeps at most four
     * decimals, so 4.165 prints as 4.165 and 4.9 as 4.9.
     */
    public void buildItemTexts() {
        sortRows();
        DecimalFormat df = new DecimalFormat("#.####");
        for (int i = 0; i < rateRows.size(); i++) {
            HashMap<String, Object> item = rateRows.get(i);
            if (i == 0) {
                item.put("ItemText",
                        "首次还款:" + item.get("LvDateYear") + "-" + item.get("LvDateMonth") + "-" + item.get("LvDateDay") + " "
                                + "起执行利率" + df.format(item.get("Lv")) + "%");
            } else {
                item.put("ItemText",
                        "　　　自:" + item.get("LvDateYear") + "-" + item.get("LvDateMonth") + "-" + item.get("LvDateDay") + " "
                                + "起执行利率" + df.format(item.get("Lv")) + "%");
            }
        }
    }

    /**
     * Same as buildItemTexts, but it adds each row's L2v in parentheses as the housing-fund rate,
     * so every row must hold an L2v value; it is used when daiType is 2.
     */
    public void buildItemTextsWithFund() {
        sortRows();
        DecimalFormat df = new DecimalFormat("#.####");
        for (int i = 0; i < rateRows.size(); i++) {
            HashMap<String, Object> item = rateRows.get(i);
            if (i == 0) {
                item.put("ItemText",
                        "首次还款:" + item.get("LvDateYear") + "-" + item.get("LvDateMonth") + "-" + item.get("LvDateDay") + " 起执行利率" + df.format(item.get("Lv")) + "% (公积金" + df.format(item.get("L2v")) + "%)");
            } else {
                item.put("ItemText",
                        "　　　自:" + item.get("LvDateYear") + "-" + item.get("LvDateMonth") + "-" + item.get("LvDateDay") + " 起执行利率" + df.format(item.get("Lv")) + "% (公积金" + df.format(item.get("L2v")) + "%)");
            }
        }
    }

    /**
     * Each Computer* call gets the first row's date, the term in months and a principal. At every
     * call site here, ClearLvList runs first, then the AddLv (commercial) or Add2Lv (fund)
     * segments are added, then the matching Computer* method is called.
     */
    public native boolean ComputerDBX(int year, int month, int day, int months, int money); // 等额本息

    public native boolean ComputerDBJ(int year, int month, int day, int months, int money); // 等额本金

    public native boolean ComputerDB2X(int year, int month, int day, int months, int money); // 公积金等额本息

    public native boolean ComputerDB2J(int year, int month, int day, int months, int money); // 公积金等额本金

    /**
     * Appends one rate segment: lv is a percent rate and months is its length, taken from the gap
     * between consecutive row dates in the compute handler.
     */
    public native void AddLv(double lv, int months);

    public native void Add2Lv(double l2v, int months);

    /**
     * Called in initViews and before each rate list is rebuilt in the compute handler.
     */
    public native void ClearLvList();

    public native double GetOneMonthLv(int id);

    public native double GetOneMonthL2v(int id);

    public native double GetOneMonthMoney(int id);

    public native double GetOneMonthMone2y(int id);

    public native double GetOneMonthBase(int id);

    public native double GetOneMonthBas2e(int id);

    public native double GetOneMonthOther(int id);

    public native double GetOneMonthOthe2r(int id);

    /**
     * Branches on msg.arg1 for the privacy-policy flow held in helper. 1 reports a failed read
     * with a Toast. 2 shows the network error text with only the retry view visible. 3 shows the
     * policy text with the allow and deny views. 4 shows the policy text with only the agree view.
     * Other values do nothing, and returning false also lets the Handler's own handleMessage run.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    // 读取隐私政策、用户协议失败, 提示用户
                    System.out.println("读取协议文件异常");
                    Toast.makeText(instance, "读取协议文件异常", Toast.LENGTH_LONG).show();

                    break;
                case 2:
                    // 网络连接失败, 提示用户
                    System.out.println("网络连接异常");
                    helper.messageText.setText("网络连接异常，无法正常读取隐私政策和用户协议");
                    helper.retryView.setVisibility(View.VISIBLE);
                    helper.allowView.setVisibility(View.GONE);
                    helper.denyView.setVisibility(View.GONE);
                    helper.agreeView.setVisibility(View.GONE);
                    break;
                case 3:
                    // Non-cancelable blocks dismissal by the back key or an outside touch, leaving
                    // the allow and deny views just made visible.
                    helper.privacyDialog.setCancelable(false);
                    helper.messageText.setText(helper.policyText);
                    helper.agreeView.setVisibility(View.GONE);
                    helper.retryView.setVisibility(View.GONE);
                    helper.allowView.setVisibility(View.VISIBLE);
                    helper.denyView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    helper.messageText.setText(helper.policyText);
                    helper.agreeView.setVisibility(View.VISIBLE);
                    helper.retryView.setVisibility(View.GONE);
                    helper.allowView.setVisibility(View.GONE);
                    helper.denyView.setVisibility(View.GONE);
                    break;
            }
            return false;

        }
    });

    /**
     * Builds the whole form. It runs from onCreate and again from onActivityResult after the
     * result screen, and each run replaces helper and instance, reloads saved state and rebinds
     * every listener. Order matters: rateRows must exist before loadPreferences fills it,
     * loadPreferences must run before the date button text and spinner selections read the loaded
     * fields, and listDirty is cleared last.
     */
    public void initViews() {
        instance = this;
        helper = new AdManager();
        // Every branch inflates the same mainnocard layout; only whether ads are initialised
        // depends on the privacy state.
        if (helper.isPrivacyAccepted()) {

            boolean bGDT = helper.initAd(instance);
            if (bGDT) {
                Log.v("onCreate", "Mobwin");
                setContentView(R.layout.mainnocard);
            } else {
                Log.v("onCreate", "KG");
                setContentView(R.layout.mainnocard);
            }
        } else {
            setContentView(R.layout.mainnocard);
        }
        helper.setup(7);
        ClearLvList();

        //防止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        helper.loadSettings();
        helper.prepare();

        // Shown only for the combination loan, by DaiTypeSelectListener.
        fundLayout = (LinearLayout) findViewById(R.id.gongjijin_dai);

        final Spinner dailistspinner;
        // Spinner positions become daiType: 0 is a commercial loan, 1 a housing-fund loan, 2 a
        // combination loan. The lookup, fill and compute code branch on these values.
        String[] loanTypes = {"商业贷款", "公积金", "组合型贷款"};
        dailistspinner = (Spinner) findViewById(R.id.spinner_type);
        ArrayAdapter<String> daiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, loanTypes);
        daiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dailistspinner.setAdapter(daiAdapter);
        dailistspinner.setOnItemSelectedListener(new DaiTypeSelectListener());

        // Positions become backType: 0 takes the ComputerDBX/ComputerDB2X path (equal
        // installments) and 1 the ComputerDBJ/ComputerDB2J path (equal principal).
        final String[] backarray = {"等额本息", "等额本金"};
        final Spinner backlistspinner;
        backlistspinner = (Spinner) findViewById(R.id.spinner_backtype);
        ArrayAdapter<String> backAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, backarray);
        backAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backlistspinner.setAdapter(backAdapter);
        backlistspinner.setOnItemSelectedListener(new BackTypeSelectListener());

        final Spinner zhekouspinner;
        zhekouspinner = (Spinner) findViewById(R.id.spinner_zhekou);
        // The selected position is stored in discountIndex and later used as an index into
        // LoanRateDialog.discountPercents, so that array has to line up with discountLabels.
        ArrayAdapter<String> zhekouAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LoanRateDialog.discountLabels);
        zhekouAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zhekouspinner.setAdapter(zhekouAdapter);
        zhekouspinner.setOnItemSelectedListener(new ZheKouSelectListener());

        Button addnew = (Button) findViewById(R.id.addnew);

        // After validating the form, opens LoanRateDialog for a new row; validateInputs may
        // already have regenerated rateRows. The dialog is preset to the first long-term
        // commercial and fund base rates, January 1 of next year and discount index 0, and it gets
        // this activity as its listener.
        addnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(1);

                // Stops without opening the dialog when the amount or term is not a valid integer
                // or the term exceeds 30 years; validateInputs has already shown the message.
                if (!validateInputs()) {
                    return;
                }
                EditText editDai = (EditText) findViewById(R.id.inputmoney);
                money = Integer.parseInt(editDai.getText().toString());
                EditText editYear = (EditText) findViewById(R.id.inputmonths);
                loanYears = Integer.parseInt(editYear.getText().toString());
                // Keeps the term within the 30-year limit that validateInputs enforces.
                if (loanYears > 30) loanYears = 30;

                LoanRateDialog rateDialog = new LoanRateDialog(MianUI.this, R.style.LvDialog);
                rateDialog.autoSelectDate = true;
                rateDialog.rowIndex = 0;
                rateDialog.rate = LoanRateDialog.longTermCommercialRates[0];
                rateDialog.fundRate = LoanRateDialog.fundLongTermBaseRates[0];
                rateDialog.termYears = MianUI.this.loanYears;
                rateDialog.loanMode = MianUI.this.daiType;
                rateDialog.listener = MianUI.this;
                Calendar c = Calendar.getInstance();
                rateDialog.loanYear = c.get(Calendar.YEAR) + 1;
                rateDialog.loanMonth = 1;
                rateDialog.loanDay = 1;
                rateDialog.historyIndex = 0;
                rateDialog.discountIndex = 0;
                rateDialog.show();


            }
        });

        Button delete = (Button) findViewById(R.id.delete);
        // Removes the last row of rateRows. buildItemTexts keeps the rows date-sorted, so this
        // drops the latest rate change. At least one row always stays, because the compute handler
        // reads row 0; a lone row can only be edited.
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 删除最后一条利率
                playSound(1);

                if (rateRows.size() > 1) {
                    rateRows.remove(rateRows.size() - 1);
                    buildItemTexts();

                    ListView listView = (ListView) findViewById(R.id.LVList);
                    // The list is refreshed by binding a new SimpleAdapter over rateRows, keyed on
                    // ItemText.
                    listView.setAdapter(new SimpleAdapter(MianUI.this, rateRows, R.layout.listitem, new String[]{"ItemText"}, new int[]{R.id.ItemText}));
                } else {
                    new AlertDialog.Builder(MianUI.this).setTitle("提示").setMessage("利率表中只有一条，不能删除，可点击修改！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            playSound(1);
                        }
                    }).show();
                }
            }
        });

        Button computer = (Button) findViewById(R.id.computer);
        // Turns rateRows into consecutive rate segments for native code, then opens the result
        // screen. The order matters: validate (which may rebuild rateRows), clear the native list,
        // add the segments, run the matching Computer* call, and for a combination loan repeat
        // this with L2v and the fund amount. Preferences are saved before startActivityForResult
        // because onActivityResult reruns initViews, which reloads them.
        computer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                playSound(1);

                if (!validateInputs()) {
                    return;
                }
                // When isAdWatched returns false, the user is asked to click an ad and nothing is
                // computed.
                if (!isAdWatched()) {
                    new AlertDialog.Builder(MianUI.this).setTitle("提示").setMessage("您好！请点击一次广告后，使用全部功能，谢谢您的支持！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            playSound(1);
                        }
                    }).show();
                    return;
                }
                EditText editDai = (EditText) findViewById(R.id.inputmoney);
                money = Integer.parseInt(editDai.getText().toString());
                EditText editYear = (EditText) findViewById(R.id.inputmonths);
                loanYears = Integer.parseInt(editYear.getText().toString());
                if (loanYears > 30) loanYears = 30;

                // 清除利率表
                ClearLvList();
                // 重新组装带形利率
                int tYear, tMonth, tDay;

                // Row 0 is the earliest row because the list is kept sorted; its date is the start
                // date passed to the Computer* calls.
                HashMap<String, Object> first = rateRows.get(0);
                tYear = (Integer) first.get("LvDateYear");
                tMonth = (Integer) first.get("LvDateMonth");
                tDay = (Integer) first.get("LvDateDay");

                double curLV = (Double) first.get("Lv");

                int prevYear = tYear;
                int prevMonth = tMonth;
                // Each pass adds the segment of the previous rate, then moves on to this row's
                // rate. The last rate is added after the loop with 360 months, which covers any
                // term, since terms are capped at 30 years.
                for (int i = 1; i < rateRows.size(); i++) {
                    HashMap<String, Object> item = rateRows.get(i);
                    int byears = (Integer) item.get("LvDateYear");
                    int bMonths = (Integer) item.get("LvDateMonth");

                    // Months the current rate stays in force before this row's change, counted
                    // from year and month only, ignoring days. Example: a rate from month 3 of
                    // year Y followed by a row at month 1 of Y+1 gives 1 * 12 + 1 - 3 = 10 months.
                    int segmentMonths = (byears - prevYear) * 12 + bMonths - prevMonth;
                    AddLv(curLV, segmentMonths);
                    prevYear = (Integer) item.get("LvDateYear");
                    prevMonth = (Integer) item.get("LvDateMonth");
                    curLV = (Double) item.get("Lv");
                }
                // 剩余的年份利率
                AddLv(curLV, 360);

                // 计算结果
                if (daiType == 2) { //组合贷款
                    //商贷部分
                    if (backType == 0) {
                        // The commercial part of a combination loan uses money and the Lv segments
                        // just added.
                        ComputerDBX(tYear, tMonth, tDay, loanYears * 12, money);
                    } else {
                        ComputerDBJ(tYear, tMonth, tDay, loanYears * 12, money);
                    }
                    //清除利率表，更新公积金部分
                    ClearLvList();
                    // Re-reads the start date and switches to the L2v column; the native list was
                    // cleared just above, before the fund segments are added with Add2Lv.
                    first = rateRows.get(0);
                    tYear = (Integer) first.get("LvDateYear");
                    tMonth = (Integer) first.get("LvDateMonth");
                    tDay = (Integer) first.get("LvDateDay");

                    // Every row needs an L2v here; loadPreferences only restores L2v when the
                    // saved loan type is a combination loan.
                    double curL2V = (Double) first.get("L2v");

                    int prevYear2 = tYear;
                    int prevMonth2 = tMonth;
                    for (int i = 1; i < rateRows.size(); i++) {
                        HashMap<String, Object> item = rateRows.get(i);
                        int byears = (Integer) item.get("LvDateYear");
                        int bMonths = (Integer) item.get("LvDateMonth");

                        // Same month arithmetic as the commercial loop, applied to the fund rates.
                        int segmentMonths = (byears - prevYear2) * 12 + bMonths - prevMonth2;
                        Add2Lv(curL2V, segmentMonths);
                        prevYear2 = (Integer) item.get("LvDateYear");
                        prevMonth2 = (Integer) item.get("LvDateMonth");
                        curL2V = (Double) item.get("L2v");
                    }
                    // 剩余的年份利率
                    Add2Lv(curL2V, 360);

                    //公积金部分
                    if (backType == 0) {
                        // The fund part uses fundMoney, which validateInputs parses only when
                        // daiType is 2.
                        ComputerDB2X(tYear, tMonth, tDay, loanYears * 12, fundMoney);
                    } else {
                        ComputerDB2J(tYear, tMonth, tDay, loanYears * 12, fundMoney);
                    }
                } else {
                    // Commercial-only and fund-only loans both take this path with money and the
                    // Lv column; for a fund-only loan, Lv already holds the fund rate from
                    // lookupBaseRate or fillRateRows.
                    if (backType == 0) {
                        ComputerDBX(tYear, tMonth, tDay, loanYears * 12, money);
                    } else {
                        ComputerDBJ(tYear, tMonth, tDay, loanYears * 12, money);
                    }
                }

                // 保存数据
                savePreferences();

                // 启动计息结果列表
                Intent activityResultsInt = new Intent(MianUI.this, ResultActivity.class);
                // onActivityResult matches request code 112 and rebuilds the screen when the
                // result screen closes.
                MianUI.this.startActivityForResult(activityResultsInt, 112);
            }
        });

        ListView listView = (ListView) findViewById(R.id.LVList);
        // A new list is created on every initViews run, so the old rows are dropped before
        // loadPreferences refills the list from storage.
        rateRows = new ArrayList<HashMap<String, Object>>();

        // 从配置中读取数据
        loadPreferences();

        listView.setAdapter(new SimpleAdapter(MianUI.this, rateRows, R.layout.listitem, new String[]{"ItemText"}, new int[]{R.id.ItemText}));

        // Opens LoanRateDialog to edit the tapped row, preloaded with its rate, date, history
        // index and discount index, and with autoSelectDate off. validateInputs runs first and may
        // regenerate rateRows; the row is then read at the tapped position.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 弹出利率对话框，可以让用户设置或修改

                playSound(1);
                if (!validateInputs()) {
                    return;
                }
                EditText editDai = (EditText) findViewById(R.id.inputmoney);
                money = Integer.parseInt(editDai.getText().toString());
                EditText editYear = (EditText) findViewById(R.id.inputmonths);
                loanYears = Integer.parseInt(editYear.getText().toString());
                if (loanYears > 30) loanYears = 30;

                HashMap<String, Object> item = rateRows.get(position);

                LoanRateDialog rateDialog = new LoanRateDialog(MianUI.this, R.style.LvDialog);
                rateDialog.autoSelectDate = false;
                rateDialog.rowIndex = position;
                rateDialog.rate = (Double) item.get("Lv");
                rateDialog.termYears = MianUI.this.loanYears;
                rateDialog.loanMode = MianUI.this.daiType;
                rateDialog.listener = MianUI.this;
                rateDialog.loanYear = (Integer) item.get("LvDateYear");
                rateDialog.loanMonth = (Integer) item.get("LvDateMonth");
                rateDialog.loanDay = (Integer) item.get("LvDateDay");
                rateDialog.historyIndex = (Integer) item.get("LvSelIndex");
                rateDialog.discountIndex = (Integer) item.get("LvZKIndex");
                rateDialog.show();
            }
        });


        // Shows the start date with a one-based, zero-padded month: startMonth 2 and startDay 5
        // give Y-03-05. A tap flags the table as dirty, so the next validateInputs regenerates it
        // from the chosen date, then opens dialog 111 from onCreateDialog.
        final Button button = (Button) findViewById(R.id.setdate);

        DecimalFormat df = new DecimalFormat("00");
        button.setText(Integer.toString(startYear) + "-" + df.format(startMonth + 1) + "-" + df.format(startDay));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(1);
                MianUI.listDirty = true;
                showDialog(111);
            }
        });

        // Restores the loaded selections; when a selection is delivered, the spinners' listeners
        // store daiType, backType or discountIndex and flag the table as dirty.
        dailistspinner.setSelection(daiType);

        backlistspinner.setSelection(backType);

        zhekouspinner.setSelection(discountIndex);

        // 关联数据
        EditText editDai = (EditText) findViewById(R.id.inputmoney);
        // Zero means nothing was stored, so the field stays empty instead of showing 0.
        if (money != 0)
            editDai.setText(Integer.toString(money));
        EditText editDai_g = (EditText) findViewById(R.id.inputmoney_gongjijin);
        if (fundMoney != 0)
            editDai_g.setText(Integer.toString(fundMoney));
        EditText editYear = (EditText) findViewById(R.id.inputmonths);
        if (loanYears != 0)
            editYear.setText(Integer.toString(loanYears));

        // With autoLv on, every validateInputs call rebuilds the table from the start date; the
        // checkbox only toggles that flag.
        CheckBox cb = (CheckBox) findViewById(R.id.cb);
        cb.setChecked(autoLv);
        cb.invalidate();
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MianUI.this.autoLv = isChecked;
            }
        });

        // The fresh screen starts with the table unflagged; only the date button and the three
        // spinner listeners set the flag again.
        listDirty = false;
    }

    /**
     * Restores the form fields and rate rows from the preferences file savePreferences writes,
     * appending rows to rateRows, which the caller must have created. A missing DaiType, read as
     * -1, marks a first launch: defaults are set and one row dated today is added, with the first
     * long-term commercial and fund base rates. It ends by clamping out-of-range spinner values
     * and building the row labels.
     */
    public void loadPreferences() {
        SharedPreferences settings = getSharedPreferences("com.lemon.prajna.dai", MODE_PRIVATE);

        // 读取利率参数
        daiType = settings.getInt("DaiType", -1);
        if (daiType == -1) {
            // 首次启动
            daiType = 0;
            backType = 0;
            money = 0;
            loanYears = 0;
            discountIndex = 0;
            autoLv = true;

            HashMap<String, Object> firstItem = new HashMap<String, Object>();
            Calendar c = Calendar.getInstance();
            startYear = c.get(Calendar.YEAR);
            startMonth = c.get(Calendar.MONTH);
            startDay = c.get(Calendar.DAY_OF_MONTH);
            firstItem.put("LvDateYear", c.get(Calendar.YEAR));
            // Rows hold one-based months, hence the +1, while startMonth keeps Calendar's
            // zero-based value.
            firstItem.put("LvDateMonth", c.get(Calendar.MONTH) + 1);
            firstItem.put("LvDateDay", c.get(Calendar.DAY_OF_MONTH));
            firstItem.put("Lv", LoanRateDialog.longTermCommercialRates[0]);
            firstItem.put("L2v", LoanRateDialog.fundLongTermBaseRates[0]);

            firstItem.put("LvSelIndex", 0);
            firstItem.put("LvZKIndex", 0);

            rateRows.add(firstItem);
        } else {
            backType = settings.getInt("BackType", 0);
            money = settings.getInt("Money", 0);
            fundMoney = settings.getInt("Money_g", 0);
            loanYears = settings.getInt("DaiYear", 0);
            discountIndex = settings.getInt("MainZheIndex", 0);
            startYear = settings.getInt("MainYear", 0);
            startMonth = settings.getInt("MainMonth", 0);
            startDay = settings.getInt("MainDay", 0);

            autoLv = settings.getBoolean("AutoLv", true);
            int radioLV = settings.getInt("RadioButton", 1);

            // 读取利率
            int count = settings.getInt("LvCount", 0);
            // Row i is stored with i appended to each key, such as LvDateYear0 and Lv0, for
            // LvCount rows; a missing key falls back to the default given here.
            for (int i = 0; i < count; i++) {
                HashMap<String, Object> item = new HashMap<String, Object>();

                item.put("LvDateYear", settings.getInt("LvDateYear" + i, 2010));
                item.put("LvDateMonth", settings.getInt("LvDateMonth" + i, 1));
                item.put("LvDateDay", settings.getInt("LvDateDay" + i, 1));

                item.put("LvSelIndex", settings.getInt("LvSelIndex" + i, 0));
                item.put("LvZKIndex", settings.getInt("LvZKIndex" + i, 0));

                // Rates are stored as floats; going through Float.toString keeps the short
                // decimal, so a saved 4.9f comes back as 4.9 instead of the widened
                // 4.900000095367431640625.
                double tempL = Double.parseDouble(Float.valueOf(settings.getFloat("Lv" + i, (float) LoanRateDialog.longTermCommercialRates[0])).toString());
                item.put("Lv", tempL);

                // L2v is restored only when the saved type is a combination loan, so rows of other
                // types load without it.
                if (daiType == 2) { //组合贷款
                    double l2v = Double.parseDouble(Float.valueOf(settings.getFloat("L2v" + i, (float) LoanRateDialog.fundLongTermBaseRates[0])).toString());
                    item.put("L2v", l2v);
                }

                rateRows.add(item);
            }

            // 未保存起始日期时取第一条利率的日期
            if (startYear == 0) {
                // startYear 0 means no MainYear was saved, so the first row's date is used; its
                // one-based month is turned back into zero-based.
                startYear = settings.getInt("LvDateYear" + 0, 2012);
                startMonth = settings.getInt("LvDateMonth" + 0, 1) - 1;
                startDay = settings.getInt("LvDateDay" + 0, 1);
            }
        }
        // 修正越界的选项
        if (backType > 1) {
            // Values outside the spinner ranges (two repayment methods, three loan types) are
            // reset to position 0.
            backType = 0;
        }
        if (daiType > 2) {
            daiType = 0;
        }

        if (daiType == 2) { //组合贷款
            buildItemTextsWithFund();
        } else {
            buildItemTexts();
        }
    }

    /**
     * Stores the selected loan type, flags the rate table for regeneration and shows the
     * housing-fund amount row only for the combination loan. It also toggles the rate header,
     * discount, auto-rate and add/delete views together, and paints the selected text black.
     */
    class DaiTypeSelectListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id) {
            MianUI.listDirty = true;
            MianUI.this.daiType = position;
            if (daiType == 2) { //组合贷款
                fundLayout.setVisibility(View.VISIBLE);
            } else {
                fundLayout.setVisibility(View.GONE);
            }

            if (daiType == 3) {
                final LinearLayout lprLayout = (LinearLayout) MianUI.this.findViewById(R.id.layout_Lpr);
                lprLayout.setVisibility(View.VISIBLE);
                MianUI.this.fundLayout.setVisibility(View.GONE);
                final LinearLayout zhekouLayout = (LinearLayout) MianUI.this.findViewById(R.id.layout_zhekou);
                zhekouLayout.setVisibility(View.GONE);
                final LinearLayout zidongLayout = (LinearLayout) MianUI.this.findViewById(R.id.layout_zidong);
                zidongLayout.setVisibility(View.GONE);
                final TextView LV = (TextView) MianUI.this.findViewById(R.id.TextView_LV);
                LV.setVisibility(View.GONE);
                final Button addnew = (Button) MianUI.this.findViewById(R.id.addnew);
                addnew.setVisibility(View.GONE);
                final Button delete = (Button) MianUI.this.findViewById(R.id.delete);
                delete.setVisibility(View.GONE);
            } else {
                final LinearLayout zhekouLayout = (LinearLayout) MianUI.this.findViewById(R.id.layout_zhekou);
                zhekouLayout.setVisibility(View.VISIBLE);
                final LinearLayout zidongLayout = (LinearLayout) MianUI.this.findViewById(R.id.layout_zidong);
                zidongLayout.setVisibility(View.VISIBLE);
                final TextView LV = (TextView) MianUI.this.findViewById(R.id.TextView_LV);
                LV.setVisibility(View.VISIBLE);
                final Button addnew = (Button) MianUI.this.findViewById(R.id.addnew);
                addnew.setVisibility(View.VISIBLE);
                final Button delete = (Button) MianUI.this.findViewById(R.id.delete);
                delete.setVisibility(View.VISIBLE);
            }
            ((TextView) view).setTextColor(MianUI.this.getResources().getColor(R.color.black));
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Stores the repayment method and flags the table for regeneration; the selected view is
     * painted black, as in the other listeners.
     */
    class BackTypeSelectListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id) {
            MianUI.this.backType = position;
            MianUI.listDirty = true;
            ((TextView) view).setTextColor(MianUI.this.getResources().getColor(R.color.black));
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Stores the main discount index and flags the table, so the next validateInputs can rebuild
     * rows with the new discount.
     */
    class ZheKouSelectListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(
                AdapterView<?> parent, View view, int position, long id) {
            MianUI.this.discountIndex = position;
            MianUI.listDirty = true;
            ((TextView) view).setTextColor(MianUI.this.getResources().getColor(R.color.black));
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // 按照利率日期排序
    public void sortRows() {
        // Sorts in place, oldest date first; Collections.sort is stable, so rows with equal dates
        // keep their current order.
        DateComparator comparator = new DateComparator();
        Collections.sort(rateRows, comparator);
    }

    /**
     * Raw Comparator over rate rows that compares year, then month, then day as Integer values and
     * returns -1, 0 or 1, so each row must hold all three keys. Example: year Y month 1 sorts
     * before year Y month 3, because the years tie and 1 < 3.
     */
    public class DateComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            HashMap<String, Object> u1 = (HashMap<String, Object>) obj1;
            HashMap<String, Object> u2 = (HashMap<String, Object>) obj2;

            int year1 = (Integer) u1.get("LvDateYear");
            int year2 = (Integer) u2.get("LvDateYear");

            if (year1 < year2) {
                return -1;
            } else if (year1 > year2) {
                return 1;
            }

            int month1 = (Integer) u1.get("LvDateMonth");
            int month2 = (Integer) u2.get("LvDateMonth");
            if (month1 < month2) {
                return -1;
            } else if (month1 > month2) {
                return 1;
            }

            int day1 = (Integer) u1.get("LvDateDay");
            int day2 = (Integer) u2.get("LvDateDay");

            if (day1 < day2) {
                return -1;
            } else if (day1 > day2) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Copies the amount, fund amount and term from the EditTexts into fields, then writes the
     * fields and every row to preferences with commit, which writes synchronously. Empty text
     * leaves a field unchanged, and text that is not a number stores 0. Rows use the indexed keys
     * and LvCount that loadPreferences reads, so keys left from a longer earlier list are ignored.
     */
    public void savePreferences() {
        EditText editDai = (EditText) findViewById(R.id.inputmoney);
        if (editDai.getText().length() > 0) {
            try {
                money = Integer.parseInt(editDai.getText().toString());
            } catch (NumberFormatException e) {
                money = 0;
            }
        }

        EditText editFundDai = (EditText) findViewById(R.id.inputmoney_gongjijin);
        if (editFundDai.getText().length() > 0) {
            try {
                fundMoney = Integer.parseInt(editFundDai.getText().toString());
            } catch (NumberFormatException e) {
                fundMoney = 0;
            }
        }
        EditText editYear = (EditText) findViewById(R.id.inputmonths);
        if (editYear.getText().length() > 0) {
            try {
                loanYears = Integer.parseInt(editYear.getText().toString());
            } catch (NumberFormatException e) {
                loanYears = 0;
            }
        }
        SharedPreferences settings = getSharedPreferences("com.lemon.prajna.dai", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("DaiType", daiType);
        editor.putInt("BackType", backType);

        editor.putInt("Money", money);
        editor.putInt("Money_g", fundMoney);
        editor.putInt("DaiYear", loanYears);
        editor.putInt("MainZheIndex", discountIndex);
        editor.putInt("MainYear", startYear);
        editor.putInt("MainMonth", startMonth);
        editor.putInt("MainDay", startDay);
        editor.putBoolean("AutoLv", autoLv);

        if (rateRows == null) {
            return;
        }
        editor.putInt("LvCount", rateRows.size());
        // 保存利率设置
        for (int i = 0; i < rateRows.size(); i++) {
            HashMap<String, Object> item = rateRows.get(i);
            int valueInt = (Integer) item.get("LvDateYear");
            editor.putInt("LvDateYear" + i, valueInt);

            valueInt = (Integer) item.get("LvDateMonth");
            editor.putInt("LvDateMonth" + i, valueInt);

            valueInt = (Integer) item.get("LvDateDay");
            editor.putInt("LvDateDay" + i, valueInt);

            valueInt = (Integer) item.get("LvSelIndex");
            editor.putInt("LvSelIndex" + i, valueInt);

            valueInt = (Integer) item.get("LvZKIndex");
            editor.putInt("LvZKIndex" + i, valueInt);

            // Lv is a Double in the row; its string form is parsed as a float, so any precision
            // beyond float is lost on save.
            float lv = Float.parseFloat(item.get("Lv").toString());
            editor.putFloat("Lv" + i, lv);

            // L2v is saved only for combination loans, matching what loadPreferences reads back.
            if (daiType == 2) { //组合贷款
                float l2v = Float.parseFloat(item.get("L2v").toString());
                editor.putFloat("L2v" + i, l2v);
            }
        }
        editor.commit();
    }

    /**
     * Any return from the result screen with request 112, whatever the result code, rebuilds the
     * screen from the preferences saved just before it was launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 112) {
            // 重新初始化界面
            MianUI.this.initViews();
        }
    }

    /**
     * Uses reflection to clear ViewConfiguration's private sHasPermanentMenuKey flag, so the
     * framework treats the device as having no hardware menu key and offers an overflow button for
     * the options menu. Any failure is ignored. It then builds the screen, starts helper and
     * triggers the update check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //强制menu键
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        // initViews creates helper, so it must run before helper.start().
        initViews();

        helper.start();
        instance.getSharedPreferences(packageName, MODE_PRIVATE).getBoolean("ysxy", false);

        // 检查新版本
        new Thread() {
            // The thread only posts an empty message; the check itself runs in updateHandler.
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * handleMessage runs there. With auto-check on, a check on the day already recorded is skipped
     * when isUpToDate returns true; otherwise checkUpdate runs and today is recorded as yyyyMMdd
     * through helper. Without auto-check, checkVersion runs directly. Exceptions from the checker
     * are caught and dropped.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                UpdateChecker checker = new UpdateChecker(MianUI.this);
                UpdateChecker.apkName = "fangdai.apk";
                checker.packageName = packageName;
                checker.configName = "up_dai.xml";
                checker.serverUrl = "https://download.example/update/";

                UpdateConfig.appName = "tqfangdai";
                if (checker.isAutoCheck()) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    String curDate = formatter.format(new Date());
                    String lastDate = helper.getLastCheckDate();
                    // 当天已检查过时不再检查
                    if (lastDate == curDate || curDate.equals(lastDate)) {
                        if (checker.isUpToDate()) {
                            return;
                        }
                    }
                    checker.checkUpdate();
                    helper.setLastCheckDate(curDate);
                } else {
                    checker.checkVersion(checker.getUpdateUrl(), false);
                }
            } catch (Exception ee) {
            }
        }
    };

    /**
     * Saves whenever the activity leaves the screen, so edits are kept even without pressing
     * compute.
     */
    @Override
    public void onStop() {
        savePreferences();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Item ids Menu.FIRST to FIRST+2 are matched in onOptionsItemSelected. The sound item is added
     * third, so index 2 in updateSoundMenuTitle finds it, and its title is then set from
     * soundState.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;

        menu.add(Menu.NONE, Menu.FIRST, 0, "隐私政策和用户协议");
        menu.add(Menu.NONE, Menu.FIRST + 1, 1, "退出");

        menu.add(Menu.NONE, Menu.FIRST + 2, 2, "关闭声音");
        updateSoundMenuTitle();

        return true;
    }

    /**
     * FIRST reopens the privacy and agreement dialog, FIRST+1 closes the activity and FIRST+2
     * toggles sound. For the toggle, any positive soundState becomes 0 and anything else becomes
     * 1, the click is played only after sound is turned on, and the new state is saved and the
     * label refreshed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST: {
                try {
                    PackageManager pm = instance.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(instance.getPackageName(), 0);
                    String vname = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                playSound(1);

                // 重新开启协议文件
                helper.showPrivacyDialog();
                break;
            }
            case Menu.FIRST + 1: {
                playSound(1);
                finish();
                break;
            }
            case Menu.FIRST + 2: {
                if (helper.soundState > 0) {
                    helper.soundState = 0;
                } else {
                    helper.soundState = 1;

                    playSound(1);
                }
                helper.saveSettings();
                updateSoundMenuTitle();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the start-date picker for id 111. It opens at the stored start date, and its minimum
     * is today's month and day 55 years back. The activity caches managed dialogs, so this runs
     * only on the first showDialog(111); later openings reuse the picker.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // 从布局创建日期选择对话框
            case 111:
                dialog = new DatePickerDialog(this, dateSetListener, startYear, startMonth, startDay);
                // 设置最小可选日期
                int lastYears = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date())) - 55;
                // Month and day are left unpadded; the yyyy-MM-dd parser still accepts single
                // digits when parsing numbers.
                String strRiqi = Integer.toString(lastYears) + "-" + Integer.parseInt(new SimpleDateFormat("MM").format(new Date())) + "-" + Integer.parseInt(new SimpleDateFormat("dd").format(new Date()));
                DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                // setMinDate 需要毫秒
                dp.setMinDate(parseDateSeconds(strRiqi) * 1000L);
                return dialog;
        }
        return null;
    }

    /**
     * Parses yyyy-MM-dd in the default time zone and returns seconds since the epoch, truncated by
     * integer division; any parse error leaves the 0 default.
     */
    public Long parseDateSeconds(String dateString) {
        Long mtime = 0L;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(dateString);
            mtime = date.getTime() / 1000;
        } catch (Exception e) {
        }

        return mtime;
    }

    /**
     * Stores the picked date, with monthOfYear zero-based as delivered, and refreshes the date
     * button text. It does not set listDirty, because the button click did that before the picker
     * opened.
     */
    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    startYear = year;
                    startMonth = monthOfYear;
                    startDay = dayOfMonth;

                    final Button button = (Button) findViewById(R.id.setdate);
                    DecimalFormat df = new DecimalFormat("00");
                    button.setText(Integer.toString(startYear) + "-" + df.format(startMonth + 1) + "-" + df.format(startDay));
                }
            };

    /**
     * Parses the amount, the fund amount for combination loans and the term into fields, updating
     * each as its parse succeeds. On the first failure it shows a dialog, focuses the field and
     * returns false; terms above 30 years are rejected too. Once all three pass, it sets
     * listStartYear from startYear, reconciles rateRows with the main settings and returns true.
     */
    public boolean validateInputs() {
        EditText editDai = (EditText) findViewById(R.id.inputmoney);
        try {
            money = Integer.parseInt(editDai.getText().toString());
        } catch (NumberFormatException e) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入正确的金额（元人民币）！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    playSound(1);
                }
            }).show();
            editDai.requestFocus();
            return false;
        }

        if (daiType == 2) { // 组合型贷款
            EditText editFundDai = (EditText) findViewById(R.id.inputmoney_gongjijin);
            try {
                fundMoney = Integer.parseInt(editFundDai.getText().toString());
            } catch (NumberFormatException e) {
                new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入正确的金额（元人民币）！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playSound(1);
                    }
                }).show();
                editFundDai.requestFocus();
                return false;
            }
        }

        EditText editYear = (EditText) findViewById(R.id.inputmonths);
        try {
            loanYears = Integer.parseInt(editYear.getText().toString());
            if (loanYears > 30) {
                new AlertDialog.Builder(this).setTitle("提示").setMessage("贷款年限不得大于30年，请重新输入！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playSound(1);
                    }
                }).show();
                editYear.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入正确的贷款年限！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    playSound(1);
                }
            }).show();
            editYear.requestFocus();
            return false;
        }


        // 检查利率表是否有变更
        // 初始化第一条利率表
        listStartYear = startYear;
        // Regenerates from scratch when the table is empty, flagged dirty, or autoLv is on. Row 0
        // gets the start date, the history index found for it and the main discount, with Lv from
        // lookupBaseRate and L2v from lookupRate; fillRateRows then appends the later yearly
        // changes.
        if (rateRows.size() == 0 || listDirty || autoLv) {
            rateRows.clear();
            listDirty = false;

            int historyIndex = LoanRateDialog.findHistoryIndex(startYear, startMonth + 1, startDay);
            HashMap<String, Object> topItem = new HashMap<String, Object>();
            topItem.put("LvDateYear", startYear);
            topItem.put("LvDateMonth", startMonth + 1);
            topItem.put("LvDateDay", startDay);

            topItem.put("LvSelIndex", historyIndex);
            topItem.put("LvZKIndex", discountIndex);

            topItem.put("Lv", lookupBaseRate(historyIndex, discountIndex));
            // For a combination loan, lookupBaseRate gives the commercial rate and lookupRate the
            // fund rate, so Lv and L2v hold the two parts.
            topItem.put("L2v", lookupRate(historyIndex, discountIndex));

            rateRows.add(topItem);

            fillRateRows(discountIndex);
        } else if (rateRows.size() == 1 || listDirty) {
            Log.v("ParjnaDai", "Create List");
            listDirty = false;
            HashMap<String, Object> topItem = rateRows.get(0);
            int dateY = (Integer) topItem.get("LvDateYear");
            int dateM = (Integer) topItem.get("LvDateMonth");
            int dateD = (Integer) topItem.get("LvDateDay");
            int zhekouIndex = (Integer) topItem.get("LvZKIndex");

            if (startYear > 2007) {
                // 日期或折扣已更新
                if (dateY != startYear || startMonth != dateM - 1 ||
                        dateD != startDay || zhekouIndex != discountIndex) {
                    while (rateRows.size() > 0)
                        rateRows.remove(0);

                    int historyIndex = LoanRateDialog.findHistoryIndex(startYear, startMonth + 1, startDay);
                    HashMap<String, Object> firstItem = new HashMap<String, Object>();
                    firstItem.put("LvDateYear", startYear);
                    firstItem.put("LvDateMonth", startMonth + 1);
                    firstItem.put("LvDateDay", startDay);

                    firstItem.put("LvSelIndex", historyIndex);
                    firstItem.put("LvZKIndex", discountIndex);

                    firstItem.put("Lv", lookupBaseRate(historyIndex, discountIndex));
                    firstItem.put("L2v", lookupRate(historyIndex, discountIndex));

                    rateRows.add(firstItem);

                    fillRateRows(discountIndex);
                }
            }
        }
        return true;
    }

    /**
     * Keeps row 0 and appends one row per entry of LoanRateDialog.rateYears later than
     * listStartYear, dated January 1 of that year. Long-term tables are used when loanYears
     * exceeds 5, short-term ones otherwise. Commercial loans take the commercial column, fund
     * loans the fund column and combination loans both; L2v stays 0 for other loan types. The rows
     * are labelled and the list is rebound inside the loop.
     */
    public void fillRateRows(int zhekouIndex) {
        // 只保留第一条利率
        int count = rateRows.size();
        // Removing from the end backwards keeps the indexes still to be visited from shifting.
        for (int i = count - 1; i > 0; i--) {
            rateRows.remove(i);
        }
        for (int k = 0; k < LoanRateDialog.rateYearCount; k++) {
            // 确认是否有可用的利率及日期
            if (listStartYear < LoanRateDialog.rateYears[k]) {
                double tLv = 0, tL2v = 0;
                if (daiType == 0) {
                    if (loanYears > 5) {
                        tLv = LoanRateDialog.longTermRatesByYear[k];
                    } else {
                        tLv = LoanRateDialog.shortTermRatesByYear[k];
                    }
                } else if (daiType == 1) { //公积金
                    if (loanYears > 5) {
                        tLv = LoanRateDialog.fundLongTermRatesByYear[k];
                    } else {
                        tLv = LoanRateDialog.fundShortTermRatesByYear[k];
                    }
                } else if (daiType == 2) { //组合贷款
                    if (loanYears > 5) {
                        tLv = LoanRateDialog.longTermRatesByYear[k];
                    } else {
                        tLv = LoanRateDialog.shortTermRatesByYear[k];
                    }

                    if (loanYears > 5) {
                        tL2v = LoanRateDialog.fundLongTermRatesByYear[k];
                    } else {
                        tL2v = LoanRateDialog.fundShortTermRatesByYear[k];
                    }
                }

                // Applies the discount as a percentage to both rates. Example: a rate of 4.9 with
                // a discount percent of 85 gives 4.9 * 85 / 100 = 4.165.
                tLv = tLv * LoanRateDialog.discountPercents[zhekouIndex] / 100.0;
                tL2v = tL2v * LoanRateDialog.discountPercents[zhekouIndex] / 100.0;

                // 与上一条利率相同且年份相连时跳过
                if (lastLv == tLv && listStartYear == LoanRateDialog.rateYears[k] - 1) {
                    continue;
                }
                HashMap<String, Object> monthItem = new HashMap<String, Object>();
                monthItem.put("L2v", tL2v);
                monthItem.put("Lv", tLv);
                monthItem.put("LvDateYear", LoanRateDialog.rateYears[k]);
                monthItem.put("LvDateMonth", 1);
                monthItem.put("LvDateDay", 1);

                // Generated rows record history and discount index 0, not the discount actually
                // applied above.
                monthItem.put("LvSelIndex", 0);
                monthItem.put("LvZKIndex", 0);

                rateRows.add(monthItem);
            }

            if (daiType == 2) { //组合贷款
                buildItemTextsWithFund();
            } else {
                buildItemTexts();
            }

            ListView listView = (ListView) findViewById(R.id.LVList);
            listView.setAdapter(new SimpleAdapter(MianUI.this, rateRows, R.layout.listitem, new String[]{"ItemText"}, new int[]{R.id.ItemText}));
        }
    }

    /**
     * Writes edited values into row pos and saves lv and y in lastLv and listStartYear for
     * fillRateRows. For row 0 dated after 2007 and before LoanRateDialog.latestYear, it asks
     * whether to generate the later rates. The answer comes after this method has already
     * relabelled and rebound the list, and yes runs fillRateRows with the row's discount index.
     */
    public void updateRow(int pos, double lv, double l2v, int y, int m, int d, int selIndex, int zkIndex) {
        lastLv = lv;
        listStartYear = y;
        HashMap<String, Object> topItem = rateRows.get(pos);
        topItem.put("Lv", lv);
        topItem.put("L2v", l2v);
        topItem.put("LvDateYear", y);
        topItem.put("LvDateMonth", m);
        topItem.put("LvDateDay", d);

        topItem.put("LvSelIndex", selIndex);
        topItem.put("LvZKIndex", zkIndex);

        // 是否为历史利率
        if (pos == 0 && y > 2007 && y < LoanRateDialog.latestYear) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("是否许可系统自动生成2008年以后的利率列表？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    playSound(1);
                    fillRateRows(zkIndex);
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).show();
        }

        if (daiType == 2) { //组合贷款
            buildItemTextsWithFund();
        } else {
            buildItemTexts();
        }

        ListView listView = (ListView) findViewById(R.id.LVList);
        listView.setAdapter(new SimpleAdapter(MianUI.this, rateRows, R.layout.listitem, new String[]{"ItemText"}, new int[]{R.id.ItemText}));
    }

    /**
     * Returns the housing-fund rate for history index hisIndex scaled by the discount percent; a
     * commercial loan gets the commercial table instead. Long-term tables are used when loanYears
     * exceeds 5, short-term ones otherwise. Entries are read at hisIndex - 1, so index 1 is the
     * first entry. The 7.7f default remains only for a daiType outside 0 to 2. Example: a base of
     * 3.25 with percent 90 gives 3.25 * 90 / 100 = 2.925.
     */
    double lookupRate(int hisIndex, int zkIndex) {
        double rate = 7.7f; // 默认值
        // 判断商贷，公积金
        if (loanYears > 5) { // 长期利率
            if (daiType == 1)
                rate = LoanRateDialog.fundLongTermBaseRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
            else if (daiType == 0)
                rate = LoanRateDialog.longTermCommercialRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
            else if (daiType == 2)
                rate = LoanRateDialog.fundLongTermBaseRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
        } else { // 短期
            if (daiType == 1)
                rate = LoanRateDialog.fundShortTermBaseRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
            else if (daiType == 0)
                rate = LoanRateDialog.shortTermCommercialRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
            else if (daiType == 2)
                rate = LoanRateDialog.fundShortTermBaseRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
        }
        return rate;
    }

    /**
     * Counterpart for the Lv column: it uses the fund table only when daiType is 1 and the
     * commercial table for both commercial and combination loans, so a combination row carries the
     * commercial rate in Lv and the fund rate in L2v.
     */
    double lookupBaseRate(int hisIndex, int zkIndex) {
        double rate = 0;
        // 判断商贷，公积金
        if (loanYears > 5) { // 长期利率
            if (daiType == 1)
                rate = LoanRateDialog.fundLongTermBaseRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
            else
                rate = LoanRateDialog.longTermCommercialRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
        } else { // 短期
            if (daiType == 1)
                rate = LoanRateDialog.fundShortTermBaseRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
            else
                rate = LoanRateDialog.shortTermCommercialRates[hisIndex - 1] * LoanRateDialog.discountPercents[zkIndex] / 100.0;
        }
        return rate;
    }

    /**
     * Appends a row and rebuilds the labels, which re-sorts rateRows, so the new row moves to its
     * date position instead of staying last.
     */
    public void addRow(double lv, double l2v, int y, int m, int d, int selIndex, int zkIndex) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("Lv", lv);
        row.put("L2v", l2v);
        row.put("LvDateYear", y);
        row.put("LvDateMonth", m);
        row.put("LvDateDay", d);

        row.put("LvSelIndex", selIndex);
        row.put("LvZKIndex", zkIndex);

        rateRows.add(row);

        if (daiType == 2) { //组合贷款
            buildItemTextsWithFund();
        } else {
            buildItemTexts();
        }

        ListView listView = (ListView) findViewById(R.id.LVList);
        listView.setAdapter(new SimpleAdapter(MianUI.this, rateRows, R.layout.listitem, new String[]{"ItemText"}, new int[]{R.id.ItemText}));
    }

    public boolean isAdWatched() {
        return true;
    }
}
