/*
 * Offers the rows of a local conduit table in a dialog each time the button is tapped, so the list
 * reflects the data stored at that moment. display and data are filled in parallel, one entry per
 * row, so a tapped index picks the matching shown and sent values.
 */
package com.alnorel.powertrack.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.alnorel.powertrack.BizObjects.ConduitFields;
import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.BizObjects.ServerReportParam;
import com.alnorel.powertrack.DbObjects.DbConduit;

import java.util.ArrayList;

/**
 * A parameter chosen from the rows of the conduit it names (table cdt_&lt;ConduitName&gt;).
 * DisplayColumn and DataColumn are 0-based positions in the conduit's fields: the first is shown,
 * the second is sent. When AllowAll is set, "All" comes first and is sent as "ALL".
 */
public class ServerReportParamViewList extends ServerReportParamView
{
	private Button _button;

	public ServerReportParamViewList(Context context, ServerReportParam param)
	{
		super(context, param);
		_button = new Button(context);
		_button.setText(param.CurrentValue);
		_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showList();
			}
		});
		_view.addView(_button);
	}

	private void showList()
	{
		final ArrayList<String> display = new ArrayList<String>();
		final ArrayList<String> data = new ArrayList<String>();
		if (_param.AllowAll != 0)
		{
			display.add("All");
			data.add("ALL");
		}

		DbConduit db = new DbConduit(_context);
		ConduitHeader header = db.getConduitHeaderByName(_param.ConduitName);
		// A missing header or configuration leaves the cursor null, and the dialog then lists only
		// the All entry, or nothing at all.
		ConduitFields[] fields = (header == null) ? null : db.getConduitConfig(header.ConduitID);
		Cursor c = (fields == null) ? null : db.getConduitData(fields, "cdt_" + header.ConduitName, "", false);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do
				{
					// NULL cells become empty strings so the two lists keep the same length and
					// matching indexes; the column positions are used as given.
					display.add(c.isNull(_param.DisplayColumn) ? "" : c.getString(_param.DisplayColumn).trim());
					data.add(c.isNull(_param.DataColumn) ? "" : c.getString(_param.DataColumn).trim());
				} while (c.moveToNext());
			}
			c.close();
		}

		new AlertDialog.Builder(_context)
				.setTitle(_param.ParameterName)
				.setItems(display.toArray(new String[display.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes both lists; with AllowAll set, index 0 is All/ALL and the
						// conduit rows start at 1.
						setValue(display.get(which), data.get(which));
						_button.setText(_param.CurrentValue);
					}
				})
				.show();
	}
}
