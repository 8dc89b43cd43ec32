/*
 * A dialog with date and time pickers for choosing a future moment. On creation it fills the mYear
 * to mMinute fields from the current time and shows them in two formatted labels. It then attaches
 * listeners that keep the fields and labels in step with the pickers. The OK button checks that
 * the chosen moment is over a minute ahead, then passes it with a 1-based month to the
 * OnPickerListener and dismisses; Cancel only dismisses.
 */
package com.lormera.smsfsend.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TimeDialog extends Dialog implements android.view.View.OnClickListener {

	private ArrayList<HashMap<String, String>> list;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button btOk;
	private Button btCancel;
	private String data;
	private String smsContent;
	private int mYear;// 当前年月日，时分。
	/**
	 * mMonth is 0-based, like Calendar.MONTH; setDate, DateUtil.getCalendar and the listener all
	 * receive it plus one.
	 */
	private int mMonth ;
	private int mDay ;
	private int mHour ;
	private int mMinute ;
	private Calendar calendar;
	private OnPickerListener okListener;
	private TextView tvDate;
	private TextView tvTime;

	/**
	 * Built this way, okListener stays null, so the OK button neither reports a choice nor
	 * dismisses the dialog.
	 */
	public TimeDialog(Context context, int theme) {
		super(context, theme);
	}

	public TimeDialog(Context context, boolean cancelable, OnCancelListener cancelListener, OnPickerListener okListener) {
		super(context, android.R.style.Theme_NoTitleBar);
		this.okListener = okListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_time_dialog);
		initUi();
		initListener();
	}

	private void initUi() {
		datePicker = (DatePicker) findViewById(R.time_id.datePicker);
		timePicker = (TimePicker) findViewById(R.time_id.timePicker);
		btOk = (Button) findViewById(R.time_id.dialog_button_ok);
		btCancel = (Button) findViewById(R.time_id.dialog_cancel);
		tvDate = (TextView) findViewById(R.time_id.tv_date);
		tvTime = (TextView) findViewById(R.time_id.tv_time);
		timePicker.setIs24HourView(true);
		// setNowTime runs before initListener, so datePicker.init gets the current date and the
		// time picker is set before its listener exists.
		setNowTime();

	}

	private void initListener() {
		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is 0-based, so mMonth ends up equal to it, while setDate gets the
				// 1-based value.
				int month = monthOfYear + 1;// from 0 to 11
				mYear = year;
				mMonth = month - 1;
				mDay = dayOfMonth;
				setDate(year, month, dayOfMonth);
			}
		});
		datePicker.setFocusable(false);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;// 24 hours
				mMinute = minute;
				setTime(hourOfDay, minute);
			}
		});
	}

	private void setNowTime() {
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		setDate(mYear, mMonth + 1, mDay);
		setTime(mHour, mMinute);
		timePicker.setCurrentHour(mHour);
		timePicker.setCurrentMinute(mMinute);

	}

	/**
	 * Expects a 1-based month and pads month and day to two digits, so month 3 and day 7 appear as
	 * 03月07日 after the year.
	 */
	private void setDate(int year, int month, int dayOfMonth) {
		StringBuilder sb = new StringBuilder();
		sb.append(year + "年");
		if (month < 10) {
			sb.append("0" + month);
		} else {
			sb.append("" + month);
		}
		sb.append("月");
		if (dayOfMonth < 10) {
			sb.append("0" + dayOfMonth);
		} else {
			sb.append("" + dayOfMonth);
		}
		sb.append("日");
		tvDate.setText(sb.toString());
	}

	/**
	 * Pads each part to two digits: hour 9 and minute 5 give 09:05.
	 */
	private void setTime(int hour, int minute) {
		StringBuilder sb = new StringBuilder();
		if (hour < 10) {
			sb.append("0" + hour);
		} else {
			sb.append("" + hour);
		}
		sb.append(":");
		if (minute < 10) {
			sb.append("0" + minute);
		} else {
			sb.append("" + minute);
		}
		tvTime.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.time_id.dialog_button_ok:
			if (null != okListener) {
				long nowTime = System.currentTimeMillis();
				long pickerTime = DateUtil.getCalendar(mYear, mMonth + 1, mDay, mHour, mMinute).getTimeInMillis();
				// The chosen moment must be more than 60,000 ms ahead. A pick 30 s away fails the
				// second check, as does one exactly 60,000 ms away, and both leave the dialog
				// open.
				if (nowTime >= pickerTime) {
					Toast.makeText(getContext(), "设定的时间早于当前时间!", Toast.LENGTH_SHORT).show();
					return;
				}else if(pickerTime-nowTime<=60*1000){
					Toast.makeText(getContext(), "设定的时间小于一分钟!", Toast.LENGTH_SHORT).show();
					return;
				}
				okListener.onSelected(this,mYear, mMonth + 1, mDay, mHour, mMinute);
				this.dismiss();
			}
			break;
		case R.time_id.dialog_cancel:
			this.dismiss();
			break;
		}

	}
	
	public interface OnPickerListener {

		void onSelected(DialogInterface dialog, int year, int month, int day, int hour, int minute);
		
	}
}
