/*
 * Shows a dialog for choosing a loan's interest rate. A history spinner picks a base-rate entry,
 * or manual input at position 0, and a discount spinner picks a percentage; a date picker can also
 * choose the history entry from the loan date. Each spinner change stores its index and calls
 * updateRates, which looks up the short- or long-term table for the loan mode and writes the
 * result into one or two text fields. On OK the text is parsed back into rate and fundRate and
 * handed to the listener as a new or updated row.
 */
package com.lemon.prajna.loan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.DecimalFormat;

public class LoanRateDialog extends Dialog {
	// loanMode: 0 商业贷款, 1 公积金贷款, 2 组合贷款
	void updateRates(){
		// Position 0 of the history spinner means the user types the rate, so the text fields are
		// left as they are.
		if(historyIndex==0)
			return;

		// Terms over five years use the long-term tables, five or less the short-term ones. The
		// spinner has one more entry than each table, hence historyIndex - 1. Example: long term,
		// commercial, historyIndex 1, discountIndex 1 gives 4.90 * 70 / 100 = 3.43.
		if(termYears>5){
			if(loanMode==0){
				rate =(longTermCommercialRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
			}else if(loanMode==1){
				rate =(fundLongTermBaseRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
			}else if(loanMode==2){
				// A combined loan fills both values, the commercial rate into rate and the fund
				// rate into fundRate.
				rate =(longTermCommercialRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
				fundRate =(fundLongTermBaseRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
			}
		}else {
			if(loanMode==0){
				rate =(shortTermCommercialRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
			}else if(loanMode==1){
				rate =(fundShortTermBaseRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
			}else if(loanMode==2){
				rate =(shortTermCommercialRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
				fundRate =(fundShortTermBaseRates[historyIndex - 1]*discountPercents[discountIndex])/100.0;
			}
		}
		EditText editText1 = (EditText) findViewById(R.id.inputlv);

		// The pattern keeps at most four decimals and drops trailing zeros, so 3.43 is shown as
		// 3.43.
		DecimalFormat df = new DecimalFormat("#.####");

		editText1.setText(df.format(rate));
		editText1.invalidate();
		// The second field is made visible in onCreate only for a combined loan.
		if(loanMode==2){
			editText1 = (EditText) findViewById(R.id.inputlv2);
			df = new DecimalFormat("#.####");
			editText1.setText(df.format(fundRate));
			editText1.invalidate();
		}
	}
	// 根据贷款日期返回对应的历史利率索引
	static public int findHistoryIndex(int year,int month,int day) {
		// Compares year, then month, then day against each change point, newer points giving
		// smaller indices. Years before the first branch map to 14, the oldest table entry, and
		// years after the last branch map to 1, the newest. The result is always 1 to 14, never 0,
		// so a picked date never selects manual input.
		if(year<2010) return 14;
		if(year==2010) {
			if(month<10) return 14;
			else if(month==10){
				if(day<20) return 14;
				else return 13;
			}else {
				// month 11/12
				if(month<12) return 13;
				else {
					if(day<26) return 13;
					else return 12;
				}
			}
		}
		if(year==2011){
			if(month<2) return 12;
			else if(month==2){
				if(day<9) return 12;
				else return 11;
			}
			else if(month<4) return 11;
			else if(month==4){
				if(day<5) return 11;
				else return 10;
			}
			else if(month<7) return 10;
			else if(month==7){
				if(day<7) return 10;
				else return 9;
			}
			return 9;
		}
		if(year==2012){
			if(month<6) return 9;
			else if(month==6){
				if(day<8) return 9;
				else return 8;
			}
			else if(month<7) return 8;
			else if(month==7){
				if(day<6)return 8;
				else return 7;			}
			return 7;
		}
		if(year==2013){
			return 7;
		}
		if(year==2014){
			if(month<11) return 7;
			if(month==11 && day<22) return 7;
			return 6;
		}
		if(year==2015){
			// Month is 1-based here, matching loanMonth; months after 10 reach default.
			switch(month){
				case 1:
				case 2: return 6;
				case 3: if(day<1) return 6;
					else return 5;
				case 4: return 5;
				case 5: if(day<11) return 5;
					else return 4;
				case 6: if(day<28) return 4;
					else return 3;
				case 7: return 3;
				case 8: if(day<26) return 3;
					else return 2;
				case 9: return 2;
				case 10: if(day<24) return 2;
					else return 1;
				default:
					return 1;
			}
		}
		return 1;
	}
	class HistorySelectListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is used directly as historyIndex, so spinner order must match
			// rateHistoryLabels and the rate tables.
			historyIndex=position;
			updateRates();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	class DiscountSelectListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes discountPercents directly.
			discountIndex=position;
			updateRates();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	 /**
	  * Base rates per history entry, newest first; element i belongs to spinner position i + 1, so
	  * each of the four tables needs exactly 14 values.
	  */
	 static double[] shortTermCommercialRates={4.75,5,5.25,5.5,5.75,6,6.4,6.65,6.9,6.65,6.45,6.22,5.96,5.76};
	 static double[] longTermCommercialRates   ={4.90,5.15,5.40,5.65,5.9,6.15,6.55,6.8,7.05,6.8,6.6,6.4,6.14,5.94};
	
	
	  static double[] fundLongTermBaseRates ={3.25,3.25,3.50,3.75,4.0,4.25,4.5,4.7,4.9,4.7,4.5,4.3,4.05,3.87};
	  static double[] fundShortTermBaseRates={2.75,2.75,3.00,3.25,3.5,3.75,4.0,4.2,4.45,4.2,4.0,3.75,3.5,3.33};
	  static int latestYear=2016,rateYearCount=6;
															
	/**
	 * Index i of rateYears pairs with index i of the four ByYear arrays, oldest first;
	 * rateYearCount equals their length of 6.
	 */
	static int[] rateYears=	{2009,2011,2012,2013,2015,2016};
	static double[] shortTermRatesByYear={5.76,6.22,6.9,6.4,6.0,4.75};
	static double[] longTermRatesByYear={5.94,6.4,7.05,6.55,6.15,4.9};
	static double[] fundShortTermRatesByYear={3.33,3.75,4.45,4.0,3.75,2.75};
	static double[] fundLongTermRatesByYear={3.87,4.3,4.9,4.5,4.25,3.25};

	/**
	 * Index 0 is manual input; entries 1 to 14 line up with the rate tables and with the values
	 * findHistoryIndex returns.
	 */
	String[] rateHistoryLabels={
			"自行输入执行利率",
			"2015年10月24日利率",
			"2015年8月26日利率",
			"2015年6月28日利率",
			"2015年5月11日利率",
			"2015年3月1日利率",
			"2014年11月22日利率",
			"2012年7月6日利率",
			"2012年6月8日利率",
			"2011年7月7日利率",
			"2011年4月5日利率",
			"2011年2月9日利率",
			"2010年12月26日利率",
			"2010年10月20日利率",
			"2008年12月23日利率",
	};
	
	// 折扣列表，最终的利率为基准利率乘以 discountPercents[index] 对应的百分比
	static String[] discountLabels={
			"基准利率",				//0
			"7折",			//1
			"8折",			//2
			"85折",			//3
			"9折",			//4
			"95折",			//5
			"1.05倍",			//6
			"1.1倍",		//7
			"1.2倍",//8
	};
	/**
	 * Same order and length as discountLabels; updateRates multiplies by the entry and divides by
	 * 100, so 100 leaves the base rate unchanged.
	 */
	static int[] discountPercents={
		100,70,80,85,90,95,105,110,120
	};
	
	Context context;
	
	int historyIndex; // 贷款利率的索引,决定使用的基准利率
	int discountIndex; // 相对于基准利率的折扣索引
	public boolean autoSelectDate;

	/**
	 * Read by onCreate to fill the text fields, so set them before the dialog is first shown; OK
	 * overwrites them from the text.
	 */
	public double rate,fundRate;
	/**
	 * termYears picks the short or long tables, rowIndex is only passed to updateRow, and
	 * loanMonth is 1-based.
	 */
	public int termYears,rowIndex,loanMode,loanYear,loanMonth,loanDay;
	/**
	 * Must be assigned before either button is clicked; both click handlers call it without a null
	 * check.
	 */
	public MianUI listener;
	public LoanRateDialog(Context context, int theTheme) {
		super(context, theTheme);
		this.context=context;
		historyIndex=0;
		discountIndex=0;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lvdialog);
		Spinner spinner;
		ArrayAdapter adapter;
		spinner= (Spinner) this.findViewById(R.id.spinner_historylv);
		adapter=new ArrayAdapter(context,android.R.layout.simple_spinner_item,rateHistoryLabels);
		adapter.setDropDownViewResource(R.layout.dropdown_stytle);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new HistorySelectListener());
		spinner.setSelection(historyIndex);

		spinner= (Spinner) this.findViewById(R.id.spinner_zhekou);
		adapter=new ArrayAdapter(context,android.R.layout.simple_spinner_item,discountLabels);
		adapter.setDropDownViewResource(R.layout.dropdown_stytle);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new DiscountSelectListener());
		spinner.setSelection(discountIndex);

		EditText edit=(EditText) this.findViewById(R.id.inputlv);
		edit.setText(Double.toString(rate));
		if(loanMode==2){
			LinearLayout l=(LinearLayout)this.findViewById(R.id.gongjijin);
			l.setVisibility(View.VISIBLE);
			edit=(EditText) this.findViewById(R.id.inputlv2);
			edit.setText(Double.toString(fundRate));
		}
		DatePicker dp=(DatePicker)findViewById(R.id.datepick1);

		// DatePicker months are 0-based, hence the -1 here and the +1 in the callback.
		dp.init(loanYear,loanMonth-1,loanDay,
			new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					loanYear = year;
					loanMonth = monthOfYear + 1;
					loanDay = dayOfMonth;
					// Setting the spinner selection lets HistorySelectListener update historyIndex
					// and the rates, so a date change refreshes the fields.
					int index = LoanRateDialog.findHistoryIndex(loanYear,loanMonth,loanDay);
					Spinner theSpinner=(Spinner)findViewById(R.id.spinner_historylv);
					theSpinner.setSelection(index);
				}

		});
		// When adding, the history entry follows the starting date; when editing, the stored
		// historyIndex selected above is kept.
		if(autoSelectDate==true){
			Spinner historySpinner=(Spinner)findViewById(R.id.spinner_historylv);
			historySpinner.setSelection(findHistoryIndex(loanYear,loanMonth,loanDay));
		}
		Button okButton=((Button)findViewById(R.id.btnOK));
		okButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				listener.playSound(1);
				EditText et1=(EditText)findViewById(R.id.inputlv);
				String tStr = et1.getText().toString();
				// An empty rate field, or an empty fund rate in a combined loan, keeps the dialog
				// open with nothing saved; a non-numeric value makes parseDouble throw.
				if(tStr.length()<=0)
				{
					return;
				}
				rate=Double.parseDouble(tStr);
				if(loanMode==2){
					et1 = (EditText) findViewById(R.id.inputlv2);
					String fundStr = et1.getText().toString();
					if(fundStr.length()<=0)
						return;
					fundRate=Double.parseDouble(fundStr);
				}
				// autoSelectDate decides between adding a new row and updating the row for
				// rowIndex.
				if(autoSelectDate==true)
				listener.addRow(rate,fundRate,loanYear,loanMonth,loanDay,historyIndex,discountIndex);
				else
					 listener.updateRow(rowIndex, rate, fundRate, loanYear, loanMonth, loanDay, historyIndex, discountIndex);
				// Closes only after the listener has received the values.
				dismiss();
			}
		});
		Button cancelButton=((Button)findViewById(R.id.btnCancel));
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				listener.playSound(1);
				dismiss();
			}
		});
	}
}
