/*
 * Adds a horizontal Yes/No radio group after the caption, and each button writes its word to the
 * parameter through setValue when it becomes checked.
 */
package com.alnorel.powertrack.Views;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alnorel.powertrack.BizObjects.ServerReportParam;

/**
 * A BOOLEAN parameter: Yes / No, neither chosen at first. The choice is shown and sent as "YES"
 * or "NO", the words of the parameter's default.
 */
public class ServerReportParamViewBool extends ServerReportParamView
{
	public ServerReportParamViewBool(Context context, ServerReportParam param)
	{
		super(context, param);
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.HORIZONTAL);
		group.addView(newChoice("Yes", "YES"));
		group.addView(newChoice("No", "NO"));
		_view.addView(group);
	}

	private RadioButton newChoice(String caption, final String value)
	{
		RadioButton rb = new RadioButton(_context);
		rb.setText(caption);
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the newly checked button answers, because the RadioGroup also unchecks the
				// other one and that false event must not overwrite the choice; the same word is
				// both shown and sent.
				if (isChecked) setValue(value, value);
			}
		});
		return rb;
	}
}
