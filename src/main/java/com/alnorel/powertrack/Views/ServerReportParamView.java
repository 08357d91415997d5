/*
 * Base of the rows that ask for one server report parameter: the constructor builds a TableRow
 * holding the parameter's name, each subclass appends its own control to _view, and answers reach
 * the shared ServerReportParam through setValue.
 */
package com.alnorel.powertrack.Views;

import android.content.Context;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.alnorel.powertrack.BizObjects.ServerReportParam;

/**
 * One row of the server report parameter table: the parameter's name, then the control that
 * answers it. The row keeps the ServerReportParam it was given and sets its CurrentValue (shown),
 * CurrentId (sent as paramN) and Changed when the user answers; until then Changed stays false.
 */
public abstract class ServerReportParamView
{
	protected Context _context;
	protected ServerReportParam _param;
	protected TableRow _view;

	public ServerReportParamView(Context context, ServerReportParam param)
	{
		_context = context;
		_param = param;
		_view = new TableRow(context);
		TextView caption = new TextView(context);
		caption.setText(param.ParameterName);
		_view.addView(caption);
	}

	public ServerReportParam getParam()
	{
		return _param;
	}

	public View getView()
	{
		return _view;
	}

	/**
	 * Answers routed through here always move CurrentValue, CurrentId and Changed together; the
	 * text row writes these fields itself instead.
	 */
	protected void setValue(String value, String id)
	{
		_param.CurrentValue = value;
		_param.CurrentId = id;
		_param.Changed = true;
	}
}
