/*
 * Lets the user pick a date, a time or both by chaining Android's picker dialogs, building the
 * answer up in one Calendar that is kept between picks. A button click opens the time dialog for
 * TIME and the date dialog otherwise. The date dialog either finishes a DATE or hands on to the
 * time dialog, and picked formats the Calendar twice, once for display and once for sending.
 */
package com.alnorel.powertrack.Views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alnorel.powertrack.BizObjects.ServerReportParam;

import java.util.Calendar;

/**
 * A DATE, TIME or DATETIME ("DATE TIME") parameter picked from the date and/or time picker. It is
 * shown as MM-dd-yyyy / hh:mm AM and sent as yyyy-MM-dd / HH:mm:ss / yyyy-MM-dd HH:mm:ss.
 */
public class ServerReportParamViewDate extends ServerReportParamView
{
	private Button _button;
	/**
	 * Starts at the current moment and keeps the last picked values, so a reopened dialog shows
	 * the previous answer.
	 */
	private Calendar _cal = Calendar.getInstance();

	public ServerReportParamViewDate(Context context, ServerReportParam param)
	{
		super(context, param);
		_button = new Button(context);
		_button.setText(param.CurrentValue);
		_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_param.ParameterType.equalsIgnoreCase("TIME")) showTime();
				else showDate();
			}
		});
		_view.addView(_button);
	}

	private void showDate()
	{
		new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				_cal.set(year, month, dayOfMonth);
				if (_param.ParameterType.equalsIgnoreCase("DATE")) picked("MM-dd-yyyy", "yyyy-MM-dd");
				else showTime();
			}
		}, _cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH), _cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showTime()
	{
		new TimePickerDialog(_context, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				_cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				_cal.set(Calendar.MINUTE, minute);
				// Seconds are zeroed so the sent HH:mm:ss always ends in :00, e.g. 2:05 PM is sent
				// as 14:05:00.
				_cal.set(Calendar.SECOND, 0);
				if (_param.ParameterType.equalsIgnoreCase("TIME")) picked("hh:mm aaa", "HH:mm:ss");
				else picked("MM-dd-yyyy hh:mm aaa", "yyyy-MM-dd HH:mm:ss");
			}
		}, _cal.get(Calendar.HOUR_OF_DAY), _cal.get(Calendar.MINUTE), false).show();
	}

	private void picked(String shown, String sent)
	{
		setValue(DateFormat.format(shown, _cal).toString(), DateFormat.format(sent, _cal).toString());
		_button.setText(_param.CurrentValue);
	}
}
