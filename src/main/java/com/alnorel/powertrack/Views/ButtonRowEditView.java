/*
 * Builds and drives one editable row of a ButtonEditActivity form from a ButtonData configuration.
 * The row has a caption, a text field, a clear button and a lookup button. Typed text, a picked
 * list row or a row matched in a "cdt_" table through DbConduit fills the row's display, data and
 * two supplementary strings. A match also marks the row valid. Other rows are reached by index in
 * the activity's _buttons array: their values feed this row's query filters through getValue, and
 * a match pushes autofill values into later rows through LoadValue. The activity's activeButton
 * field is shared: focus sets it, and the lookup button checks it.
 */
package com.alnorel.powertrack.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ButtonData;
import com.alnorel.powertrack.BizObjects.ButtonRowRetval;
import com.alnorel.powertrack.ButtonEditActivity;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.R;
import com.alnorel.powertrack.Utility.DeviceInterface.Vibrate;

import java.util.Date;

public class ButtonRowEditView {
	/**
	 * Public because other rows read this row's configuration (Caption, AutoFillSource and the
	 * like) when validating and autofilling.
	 */
	public ButtonData _bd;
	private ViewGroup _view;
	private ButtonEditActivity _activity;
	private EditText _editText;
	private ImageButton _btnList;
	private ImageButton _btnClear;
	private TextView _textCaption;
	/**
	 * Cursor behind the lookup list; it is replaced on every list query and closed when an item is
	 * picked.
	 */
	private Cursor _ct;
	/**
	 * Values from the last successful lookup or from the raw text. getValue returns these only
	 * when a conduit is fully configured.
	 */
	private String _displayString;
	private String _dataString;
	private String _suppFilter1;
	private String _suppFilter2;
	/**
	 * True only after a lookup matched or a list item was picked; any edit of the text clears it.
	 */
	private boolean _isValid;

	public ButtonRowEditView(ButtonEditActivity activity, ButtonData buttonData) {
		_bd = buttonData;
		_activity = activity;
		// Inflation comes before viewInit, because each init method finds its widgets inside
		// _view.
		_view = (ViewGroup) LayoutInflater.from(activity.getBaseContext()).inflate(R.layout.button_item, null);
		viewInit();
		_displayString = "";
		_dataString = "";
		_suppFilter1 = "";
		_suppFilter2 = "";
		_isValid = false;
	}

	/**
	 * With no usable conduit (no header or fields, ConduitID <= 0, or no fields), both strings are
	 * the raw text. Otherwise the stored lookup values are returned, and they can lag behind newly
	 * typed text. Clearing afterwards fires the TextWatcher, so the row also becomes invalid.
	 */
	public ButtonRowRetval getValue(Boolean clear) {
		ButtonRowRetval retval = new ButtonRowRetval();
		if (_bd.cdtHeader == null || _bd.cdtFields == null || _bd.cdtHeader.ConduitID <= 0 || _bd.cdtFields.length == 0){
			retval.DataString = _editText.getText().toString();
			retval.DisplayString = _editText.getText().toString();
			retval.SuppFilter1 ="";
			retval.SuppFilter2 ="";			
		}
		else {
			retval.DataString = _dataString;
			retval.DisplayString = _displayString;
			retval.SuppFilter1 = _suppFilter1;
			retval.SuppFilter2 = _suppFilter2;			
		}
		if (clear)
			_editText.setText("");
		return retval;
	}

	public void showView() {
		// The rectangle is the caption's own bounds, and true asks for immediate rather than
		// smooth scrolling.
		Rect rect = new Rect(_textCaption.getLeft(), _textCaption.getTop(), _textCaption.getRight(), _textCaption.getBottom());
		_view.requestChildRectangleOnScreen(_textCaption, rect, true);
	}

	public void setFocus() {
		// Posted to the UI queue so the focus request runs after pending layout work. Gaining
		// focus then runs onFocusChange, which records this row as activeButton.
		_editText.post(new Runnable() {
			public void run() {
				_editText.setFocusableInTouchMode(true);
				_editText.requestFocus();
			}
		});
	}

	public ViewGroup getView() {
		return this._view;
	}

	public void viewInit() {
		initClearButton();
		initListButton();
		initEditText();
		initCaption();
	}

	private void initClearButton() {
		_btnClear = (ImageButton) _view.findViewById(R.id.button_clear);
		_btnClear.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				LoadValue("");
				// Forced false after LoadValue, because LoadValue("") can still match a row whose
				// lookup field trims to empty and mark the row valid.
				_isValid = false;
				_editText.requestFocus(); 
			}
		});
	}

	private void initListButton() {
		_btnList = (ImageButton) _view.findViewById(R.id.button_dropdown);
		// Only the visibility depends on ConduitID. The click listener is attached either way, and
		// its own checks stop the list opening without a full conduit setup.
		if (_bd.ConduitID <= 0) {
			_btnList.setVisibility(View.INVISIBLE);
		} else {
			_btnList.setVisibility(View.VISIBLE);
		}

		_btnList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The list cannot open while a different row holds focus with an invalid entry.
				// The user gets a vibration and a toast, and focus goes back to that row. Clicking
				// this row's own button skips the check.
				if (_activity.activeButton >= 0) {
					if (_activity.activeButton != _bd.btnIndex) {
						if (!_activity._buttons[_activity.activeButton].isValid()) {
							Vibrate.VibratePattern(_activity);
							Toast.makeText(_activity.getBaseContext(), "Not valid entry:" + _activity._buttons[_activity.activeButton]._bd.Caption, Toast.LENGTH_SHORT).show();
							_activity._buttons[_activity.activeButton].setFocus();
							return;
						}
					}
				}
				// Focus is taken before the configuration checks, so even an unconfigured row
				// becomes the active one.
				_editText.requestFocus();
				if (_bd.cdtHeader == null) return;
				if (_bd.cdtFields == null) return;
				if (_bd.cdtHeader.ConduitID <= 0) return;
				if (_bd.cdtFields.length == 0) return;

				ShowConduit();
			}
		});
	}

	private void initEditText() {
		_editText = (EditText) _view.findViewById(R.id.editButton);
		_editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every change, including setText calls made by LoadValue and list picks, clears
				// validity. That is why those paths set _isValid only after setting the text.
				_isValid = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		});
		_editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					_activity.activeButton = _bd.btnIndex;
					
					// For date rows (InputMask 2), the picker dialog opens each time the field
					// gains focus.
					if (_bd.InputMask == 2) {
						LayoutInflater li = LayoutInflater.from(_activity.getApplicationContext());
						View view = li.inflate(R.layout.date_picker_layout, null);
						final Dialog dialog = new Dialog(_activity);
						dialog.setContentView(view);
						dialog.setTitle("Select Date");
						dialog.setCancelable(true);
						final TextView txt = (TextView) dialog.findViewById(R.id.textDate);
						dialog.setOnShowListener(new OnShowListener() {
							public void onShow(DialogInterface dialog) {

								txt.setText(DateFormat.format("EEEE, MMMM dd, yyyy", new Date()));
							}
						});
						final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker1);
						Date d = new Date();
						// Date.getYear counts from 1900, so 1900 is added for the picker. Months
						// are zero-based in both APIs and pass through unchanged.
						dp.init(d.getYear() + 1900, d.getMonth(), d.getDate(), new OnDateChangedListener() {
							public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								Date d = new Date(year-1900, monthOfYear, dayOfMonth);
								txt.setText(DateFormat.format("EEEE, MMMM dd, yyyy", d));
							}
						}); 
						Button buttonDone = (Button) dialog.findViewById(R.id.button_done);
						buttonDone.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// The chosen date goes through LoadValue as "MM-dd-yyyy", so on a
								// conduit row it is also looked up and may autofill other rows.
								Date d = new Date(dp.getYear()-1900, dp.getMonth(), dp.getDayOfMonth());
								LoadValue(DateFormat.format("MM-dd-yyyy", d).toString());
								dialog.dismiss();					
							}
						});
						dialog.show();
					}				
				}
				// On focus loss, non-empty text is looked up again, and the row returns quietly if
				// isValid passes. Empty text always warns, even on rows with ValidateInput off.
				// Non-empty text on such rows never warns, because isValid returns true for them.
				if (hasFocus == false) {
					if (_editText.getText().toString().length() >= 1) {
						LoadValue(_editText.getText().toString());
						if (isValid() == true) { return; }
					} 
					//lost focus and not valid: toast a message
					Vibrate.VibratePattern(_activity);
					Toast.makeText(_activity.getBaseContext(), "Not valid entry: " + _bd.Caption, Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (_bd.InputMask == 1) {
			// Mask 1 allows signed decimal numbers; any mask other than 1 or 2 keeps the layout's
			// input type.
			_editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else if (_bd.InputMask == 2) {
			_editText.setInputType(InputType.TYPE_CLASS_DATETIME);
		}

		if (_bd.InputLengthMax > 0) {
			InputFilter[] filterArray = new InputFilter[1];
			// setFilters replaces the whole filter array, so a positive InputLengthMax drops any
			// filters the layout set.
			filterArray[0] = new InputFilter.LengthFilter(_bd.InputLengthMax);
			_editText.setFilters(filterArray);
		}
	}

	private void initCaption() {
		_textCaption = (TextView) _view.findViewById(R.id.textLabel);
		// Required == 1 marks the caption with a trailing asterisk.
		if (_bd.Required == 1) {
			_textCaption.setText(_bd.Caption + "*");
		} else {
			_textCaption.setText(_bd.Caption);	
		}
	}

	/**
	 * Opens a searchable list of conduit rows. Picking a row loads it into this row, copies
	 * autofill values and marks the row valid.
	 */
	private void ShowConduit() {
		LayoutInflater li = LayoutInflater.from(_activity.getBaseContext());
		View view = li.inflate(R.layout.list_view_layout, null);
		final Dialog dialog = new Dialog(_activity);
		dialog.setContentView(view);
		dialog.setTitle("Select Item");
		dialog.setCancelable(true);
		final ListView lv = (ListView) dialog.findViewById(R.id.listViewReports);
		final CheckBox cbTagList = (CheckBox) dialog.findViewById(R.id.checkBoxTagList);
		final EditText textSearch = (EditText) dialog.findViewById(R.id.editSearch);
		final Button button = (Button) dialog.findViewById(R.id.buttonSearch);

		DbConduit dbc = new DbConduit(_activity.getBaseContext());
		String tableName = "cdt_" + _bd.cdtHeader.ConduitName;
		// A list dismissed without a pick left its cursor open
		if (_ct != null) _ct.close();
		// The three filter slots are joined in order: slot 1 contributes WHERE and slots 2 and 3
		// contribute AND.
		_ct = dbc.getConduitData(_bd.cdtFields, tableName, GetFilter(1) + GetFilter(2) + GetFilter(3), false);

		int[] visibleColumns = GetVisibleColumns();
		String[] from;
		int[] to;
		int row;

		// Flag counts 1 to 4 pick the matching row layout. Five or more flagged columns use the
		// five-column layout, filled from the first five flagged columns.
		if (visibleColumns.length == 1) {
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName};
			to = new int[] {R.id.textImages};
			row = R.layout.row1_layout;
		} else if (visibleColumns.length == 2) {
			to = new int[] {R.id.textImages, R.id.textViewParam};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName};
			row = R.layout.row2_layout;
		} else if (visibleColumns.length == 3) {
			to = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName, _bd.cdtFields[visibleColumns[2]].FieldName};
			row = R.layout.row3_layout;
		} else if (visibleColumns.length == 4) {
			to = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName, _bd.cdtFields[visibleColumns[2]].FieldName, _bd.cdtFields[visibleColumns[3]].FieldName};
			row = R.layout.row4_layout;
		} else {
			to = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName, _bd.cdtFields[visibleColumns[2]].FieldName, _bd.cdtFields[visibleColumns[3]].FieldName, _bd.cdtFields[visibleColumns[4]].FieldName};
			row = R.layout.row5_layout;
		}
		SimpleCursorAdapter sca = new SimpleCursorAdapter(_activity.getApplicationContext(), row, _ct, from, to);
		lv.setAdapter(sca);

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// If the position cannot be reached, the cursor is closed but the dialog stays
				// open.
				if (_ct.moveToPosition(arg2) == false) {
					_ct.close();
					return;
				}
				// DisplayReturn, DataReturn and the FilterDataSource values serve as cursor column
				// positions here and as cdtFields indexes in UpdateListView. So the cursor columns
				// must follow cdtFields order.
				_editText.setText(_ct.getString(_bd.DisplayReturn).trim());
				_displayString = _ct.getString(_bd.DisplayReturn).trim();
				_dataString = _ct.getString(_bd.DataReturn).trim();
				
				if (_bd.FilterDataSource1 >= 0){
					_suppFilter1 = _ct.getString(_bd.FilterDataSource1).trim();
				}else {
					_suppFilter1 = "";
				}
				if (_bd.FilterDataSource2 >= 0){
					_suppFilter2 = _ct.getString(_bd.FilterDataSource2).trim();
				}else {
					_suppFilter2 = "";
				}					
				
				// Autofill runs before the cursor is closed, because it reads other columns of the
				// same picked row. _isValid is set last, since setText above fired the
				// TextWatcher.
				RunAutoFill(_ct);
				_ct.close();
				dialog.dismiss();
				_isValid = true;
			}
		});
		// The checkbox is enabled and checked only when FilterTagList is nonzero. The listener is
		// attached before setChecked, so checking the box here fires it and at once reloads the
		// list with that flag.
		cbTagList.setEnabled(_bd.FilterTagList==0?false:true);
		cbTagList.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UpdateListView(isChecked, lv, "");
			}
		});
		cbTagList.setChecked(_bd.FilterTagList==0?false:true);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Search keeps the checkbox state and re-runs the query with the typed term.
				UpdateListView(cbTagList.isChecked(), lv, textSearch.getText().toString());
			}
		});
		dialog.show();
	}

	/**
	 * Closes the current cursor and re-queries with the slot filters plus an optional search term.
	 * The term matches as a substring of the display or data field. For example, "ab" with no slot
	 * filters adds " WHERE (trim([display]) LIKE '%ab%' OR trim([data]) LIKE '%ab%')". With slot
	 * filters present, the same clause starts with AND.
	 */
	private void UpdateListView(boolean isChecked, ListView lv, String searchTerm) {
		_ct.close();
		String filters = GetFilter(1) + GetFilter(2) + GetFilter(3);
		String searchFilter;
		if (!"".equals(searchTerm.trim())) {
			if ("".equals(filters)) {
				searchFilter = " WHERE (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString("%"+searchTerm.trim()+"%" ) + " OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString("%"+searchTerm.trim()+"%" ) + ")"; 
			} else {
				searchFilter = " AND (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString("%"+searchTerm.trim()+"%" ) + " OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString("%"+searchTerm.trim()+"%" ) + ")";
			}
		} else searchFilter = "";

		filters = filters + searchFilter;
		DbConduit dbc = new DbConduit(_activity.getBaseContext());
		String tableName = "cdt_" + _bd.cdtHeader.ConduitName;
		_ct = dbc.getConduitData(_bd.cdtFields, tableName, filters, isChecked);

		int[] visibleColumns = GetVisibleColumns();
		String[] from;
		int[] to;
		int row;

		if (visibleColumns.length == 1) {
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName};
			to = new int[] {R.id.textImages};
			row = R.layout.row1_layout;
		} else if (visibleColumns.length == 2) {
			to = new int[] {R.id.textImages, R.id.textViewParam};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName};
			row = R.layout.row2_layout;
		} else if (visibleColumns.length == 3) {
			to = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName, _bd.cdtFields[visibleColumns[2]].FieldName};
			row = R.layout.row3_layout;
		} else if (visibleColumns.length == 4) {
			to = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName, _bd.cdtFields[visibleColumns[2]].FieldName, _bd.cdtFields[visibleColumns[3]].FieldName};
			row = R.layout.row4_layout;
		} else {
			to = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5};
			from = new String[] {_bd.cdtFields[visibleColumns[0]].FieldName, _bd.cdtFields[visibleColumns[1]].FieldName, _bd.cdtFields[visibleColumns[2]].FieldName, _bd.cdtFields[visibleColumns[3]].FieldName, _bd.cdtFields[visibleColumns[4]].FieldName};
			row = R.layout.row5_layout;
		}

		// The new adapter takes the fresh cursor; the old adapter's cursor was closed at the top
		// of this method.
		SimpleCursorAdapter sca = new SimpleCursorAdapter(_activity.getApplicationContext(), row, _ct, from, to);
		lv.setAdapter(sca);
	}

	private void RunAutoFill(Cursor ct) {
		RunAutoFill(ct, false);
	}
	
	/**
	 * Scans rows from this row's index up to _btnCount. Each row whose AutoFillSource equals this
	 * ButtonID gets one column of the cursor's current row, so rows before this one are never
	 * filled. AutoFillField is one-based: a value of 3 reads column 2, and 0 or less fills
	 * nothing. The target's LoadValue can look the value up and cascade further autofills.
	 */
	private void RunAutoFill(Cursor ct, boolean isInit) {
		for (int i = _bd.btnIndex; i < _activity._btnCount; i++) {
			if (_activity._buttons[i]._bd.AutoFillSource == _bd.ButtonID){
				// During initial loading (isInit), rows with MaintainLastValue set keep their
				// value instead of being overwritten.
				if (isInit == true && _activity._buttons[i]._bd.MaintainLastValue != 0) {
					continue;
				}
				
				int fieldRef = _activity._buttons[i]._bd.AutoFillField;
				fieldRef--;
				if (fieldRef >= 0) {
					String fillvalue = ct.getString(fieldRef).trim();
					_activity._buttons[i].LoadValue(fillvalue);
				}
			}
		}
	}

	public void LoadValue(String checkValue) {
		LoadValue(checkValue, false);
	}
	
	/**
	 * Looks the value up in the conduit table against the display or data field, and the first
	 * matching row supplies all four strings. Only quotes are escaped, so % or _ in the value
	 * still act as LIKE wildcards. The slot filters from GetFilter are not applied here.
	 */
	public void LoadValue(String checkValue, boolean isInit) {
		_isValid = false;
		// A null value, or a row with no lookup fields or no (active) conduit, is taken as is
		// without a query. It is never marked valid here.
		if (_bd.cdtHeader == null || _bd.cdtFields == null || checkValue == null) {
			_editText.setText(checkValue);
			_displayString = checkValue;
			_dataString = checkValue;
			_suppFilter1 = "";
			_suppFilter2 = "";
			return;
		}
		if (_bd.cdtFields.length == 0) {
			_editText.setText(checkValue);
			_displayString = checkValue;
			_dataString = checkValue;
			_suppFilter1 = "";
			_suppFilter2 = "";
			return;
		}
		String filter = " WHERE (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(checkValue.trim()) + " OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(checkValue.trim()) + ")"; 

		DbConduit dbc = new DbConduit(_activity);
		String tableName = "cdt_" + _bd.cdtHeader.ConduitName;
		Cursor ct = dbc.getConduitData(_bd.cdtFields, tableName, filter, false);
		// No match keeps the raw text as both strings, and the row stays invalid.
		if (ct.moveToFirst() == false) {
			_editText.setText(checkValue);
			_displayString = checkValue;
			_dataString = checkValue;
			_suppFilter1 = "";
			_suppFilter2 = "";
			ct.close();
		} else {
			_editText.setText(ct.getString(_bd.DisplayReturn).trim());
			_displayString = ct.getString(_bd.DisplayReturn).trim();
			_dataString = ct.getString(_bd.DataReturn).trim();
			if (_bd.FilterDataSource1 >= 0){
				_suppFilter1 = ct.getString(_bd.FilterDataSource1).trim();
			}else {
				_suppFilter1 = "";
			}
			if (_bd.FilterDataSource2 >= 0){
				_suppFilter2 = ct.getString(_bd.FilterDataSource2).trim();
			}else {
				_suppFilter2 = "";
			}			
			
			RunAutoFill(ct, isInit);
			ct.close();
			// Set after setText, whose TextWatcher would otherwise reset it.
			_isValid = true;
		}
	}

	/**
	 * DisplayFields holds one flag per field position, and every '1' is returned by index. For
	 * example, "10110" gives [0, 2, 3]. The first pass counts flags so the array can be sized
	 * exactly.
	 */
	private int[] GetVisibleColumns() {
		char[] flags = _bd.DisplayFields.toCharArray();
		int columnCount = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] == '1') {
				columnCount++;
			}
		}
		int index = 0;
		int[] retval = new int[columnCount];
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] == '1'){
				retval[index] = i;
				index++;
			}
		}
		return retval;
	}

	/**
	 * Returns the SQL fragment for filter slot 1, 2 or 3, or "" when that slot's source is -1.
	 * Slot 1 begins with WHERE and the others with AND.
	 */
	private String GetFilter(int filterNumber) {
		if (filterNumber == 1 && this._bd.FilterSource1 == -1)  {
			return "";
		}
		if (filterNumber == 2 && this._bd.FilterSource2 == -1)  {
			return "";
		}
		if (filterNumber == 3 && this._bd.FilterSource3 == -1)  {
			return "";
		}

		String linkField;

		if (filterNumber == 1) {
			linkField = _bd.cdtFields[_bd.FilterField1].FieldName.trim();
		} else if (filterNumber == 2) {
			linkField = _bd.cdtFields[_bd.FilterField2].FieldName.trim();
		} else if (filterNumber == 3) {
			linkField = _bd.cdtFields[_bd.FilterField3].FieldName.trim();
		} else {
			return "";
		}
		int filterSource;

		if (filterNumber == 1) {
			filterSource = _bd.FilterSource1;
		} else if (filterNumber == 2) {
			filterSource = _bd.FilterSource2;
		} else if (filterNumber == 3) {
			filterSource = _bd.FilterSource3;
		}
		else {
			filterSource = 0;
		}

		String retVal = "";
		
		// Sources 100 to 103 compare the link field with the current user's UserID, UserName,
		// Company or Department, held in PTSingleton.
		if (filterSource == 100) {
			//Pass modifier if user active UserID
			retVal = (filterNumber == 1 ? " WHERE " : " AND ") + "trim([" + linkField + "]) LIKE " + 
					DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID.trim());
		}
		else if (filterSource == 101) {
			//Pass modifier if user active UserName
			retVal = (filterNumber == 1 ? " WHERE " : " AND ") + "trim([" + linkField + "]) LIKE " + 
					DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserName.trim());
		}
		else if (filterSource == 102) {
			retVal = (filterNumber == 1 ? " WHERE " : " AND ") + "trim([" + linkField + "]) LIKE " + 
					DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.Company.trim());
		}
		else if (filterSource == 103) {
			retVal = (filterNumber == 1 ? " WHERE " : " AND ") + "trim([" + linkField + "]) LIKE " + 
					DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.Department.trim());
		}
		else if (filterNumber == 1) {
			// Any other source is an index into _buttons, read with getValue(false) so that row's
			// text is kept. FilterDetail picks the value: 0 display, 1 data, 2 first
			// supplementary, 3 second supplementary. For example, source 0 with detail 1 and data
			// "A7" gives " WHERE trim([field]) LIKE 'A7'".
			ButtonRowRetval brr = _activity._buttons[_bd.FilterSource1].getValue(false);
			String data = " WHERE trim([" + linkField + "]) LIKE ";
			if (this._bd.FilterDetail1 == 0) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.DisplayString.trim());
			} else if (this._bd.FilterDetail1 == 1) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.DataString.trim());
			} else if (this._bd.FilterDetail1 == 2) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.SuppFilter1.trim());
			} else if (this._bd.FilterDetail1 == 3) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.SuppFilter2.trim());
			}
			return retVal;
		}
		else if (filterNumber == 2) {
			ButtonRowRetval brr = _activity._buttons[_bd.FilterSource2].getValue(false);
			String data = " AND trim([" + linkField + "]) LIKE ";
			retVal = data;
			if (this._bd.FilterDetail2 == 0) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.DisplayString.trim());
			} else if (this._bd.FilterDetail2 == 1) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.DataString.trim());
			} else if (this._bd.FilterDetail2 == 2) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.SuppFilter1.trim());
			} else if (this._bd.FilterDetail2 == 3) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.SuppFilter2.trim());
			}
			return retVal;
		}else if (filterNumber == 3) {
			ButtonRowRetval brr = _activity._buttons[_bd.FilterSource3].getValue(false);
			String data = " AND trim([" + linkField + "]) LIKE ";
			retVal = data;
			if (this._bd.FilterDetail3 == 0) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.DisplayString.trim());
			} else if (this._bd.FilterDetail3 == 1) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.DataString.trim());
			} else if (this._bd.FilterDetail3 == 2) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.SuppFilter1.trim());
			} else if (this._bd.FilterDetail3 == 3) {
				retVal = data + DatabaseUtils.sqlEscapeString(brr.SuppFilter2.trim());
			}
			return retVal;
		}
		return retVal;
	}

	public boolean isValid(){
		// Validation applies only when ValidateInput is 1 and lookup fields exist; otherwise any
		// entry passes.
		if (_bd.ValidateInput != 1) {
			return true;
		}
		if (_bd.cdtFields == null) {
			return true;
		}
		if (_bd.cdtFields.length == 0) {
			return true;
		}
		return (_isValid == true ? true : false);
	}
}
