/*
 * Builds an EditText after the caption, with a numeric keyboard for CURRENCY (decimal) and NUMBER
 * (decimal and signed) and plain text otherwise, and copies its trimmed text into the parameter
 * after every edit.
 */
package com.alnorel.powertrack.Views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.alnorel.powertrack.BizObjects.ServerReportParam;

/**
 * A CURRENCY, NUMBER or STRING parameter typed by the user. The default shows as a hint; the
 * trimmed text is both shown and sent, and the parameter counts as answered while it is not empty.
 */
public class ServerReportParamViewText extends ServerReportParamView
{
	public ServerReportParamViewText(Context context, ServerReportParam param)
	{
		super(context, param);
		EditText edit = new EditText(context);
		edit.setHint(param.CurrentValue);
		if (param.ParameterType.equalsIgnoreCase("CURRENCY")) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else if (param.ParameterType.equalsIgnoreCase("NUMBER")) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				_param.CurrentValue = text;
				_param.CurrentId = text;
				// Unlike setValue, Changed here follows the text: clearing the field, or leaving
				// only spaces in it, marks the parameter unanswered again.
				_param.Changed = text.length() > 0;
			}
		});
		_view.addView(edit);
	}
}
