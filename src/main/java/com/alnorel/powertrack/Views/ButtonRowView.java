/*
 * Drives one labelled entry row of a data-capture form: a caption, an edit box, a clear button and
 * a list button, all configured by a ButtonData and hosted by a ButtonActivity that holds every
 * row in _buttons. A value that is typed, scanned or picked is resolved by LoadValue against a
 * conduit table, using a WHERE clause that GetFilter builds from other rows' values or from the
 * current user. The matching record fills the display, data and two supplementary strings.
 * RunAutoFill then pushes columns into later rows and re-checks rows filtered by this one, and
 * RunTimeAllocation recalculates time when the type needs it. Rows coordinate through the
 * activity's activeButton index and PTSingleton's one-shot ignoreLostFocus flag. The cursor _ct is
 * shared by the list dialogs and their handlers.
 */
package com.alnorel.powertrack.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ButtonData;
import com.alnorel.powertrack.BizObjects.ButtonRowRetval;
import com.alnorel.powertrack.ButtonActivity;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbTagSelect;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.R;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;
import com.alnorel.powertrack.Utility.DeviceInterface.Vibrate;
import com.alnorel.powertrack.Utility.TimeSupport;

import java.util.ArrayList;
import java.util.Date;

/**
 * A row keeps two parallel values: the text the user sees (_displayString, also shown in
 * _editText) and the data value (_dataString) that other rows filter on. Conduit rows take both
 * from a table record; other rows use the typed text for both.
 */
public class ButtonRowView
{
	private ViewGroup _view;
	private TextView _textCaption;
    public EditText _editText;
    private ImageButton _btnClear;
    private ImageButton _btnList;
    private ButtonActivity _activity;
    public ButtonData _bd;
    /**
     * Cursor behind whichever list dialog is open. The dialog builders and their requery and click
     * handlers replace or close it, so only one list cursor is live per row at a time.
     */
    private Cursor _ct;
    private String _displayString;
    private String _dataString;
    /**
     * Extra columns copied from the chosen record at FilterDataSource1 and FilterDataSource2,
     * exposed through getValue so other rows can filter on them (FilterDetail 2 and 3 in
     * GetFilter).
     */
    private String _suppFilter1;
    private String _suppFilter2;
    /**
     * Selections of a multi-select row, each with its list Position so the dialog can re-check
     * them. Created at construction only when MultiSelect is nonzero; RunAutoFill can replace it
     * with a fresh empty list.
     */
    private ArrayList<ButtonRowRetval> _msData;
	/**
	 * One-shot flag that makes the select-all listener ignore the next change, set by updateCount
	 * when it syncs the checkbox to the real count.
	 */
	private Boolean _ignoreCbAllEvent;
	private static final String TAG = "ButtonRowView";
	private static final String TAGG = "DDDDDDDDDDDDDDDDD ";
	/**
	 * Set true only when a value has been resolved against the conduit or accepted as free text;
	 * any text change resets it. isValid reads it only for rows that validate input.
	 */
	private boolean _isValid;
	private boolean _filterNotRequired;
	/**
	 * True only after LoadBarcodeData loaded a value that passed isValid; every LoadValue call
	 * resets it first.
	 */
	private boolean _isScanned;
	
	/**
	 * _bd and _activity must be assigned before viewInit, because each init step reads the
	 * configuration and the activity to set visibility, input type and listeners.
	 */
	public ButtonRowView(ButtonActivity act, ButtonData bd)
	{
		_bd = bd;
		_activity = act;
		_view = (ViewGroup) LayoutInflater.from(act.getBaseContext()).inflate(R.layout.button_item, null);
		viewInit();
		_displayString = "";
		_dataString = "";
		// Capacity 7 is only an initial size; the list grows as more items are selected.
		if (_bd.MultiSelect != 0) _msData = new ArrayList<ButtonRowRetval>(7);
		_ignoreCbAllEvent = false;
		_isValid = false;
		_isScanned = false;
	}
	
	/**
	 * Returns the multi-select list for reading or for consuming. Without clearing, or when the
	 * row keeps its last value, the live list itself is returned, so later edits show through.
	 * Otherwise a shallow copy is returned and the row's list, text and strings are emptied, ready
	 * for the next entry.
	 */
	public ArrayList<ButtonRowRetval> getValueArray(Boolean clearValue)
	{
		if (!clearValue) return _msData;
		if (_bd.MaintainLastValue == 1) return _msData;
		ArrayList<ButtonRowRetval> retval = (ArrayList<ButtonRowRetval>) _msData.clone();
		_msData.clear();
		_editText.setText("");
		_displayString = "";
		_dataString = "";
		_suppFilter1 = "";
		_suppFilter2 = "";
		return retval;
	}
	
	/**
	 * Returns the row's current value. Conduit-backed rows report the strings stored by the last
	 * lookup or pick. Plain rows report the edit text as both display and data, with empty
	 * supplementary filters. GetFilter on other rows and the time-allocation code call this with
	 * clearValue false.
	 */
	public ButtonRowRetval getValue(Boolean clearValue)
	{
		ButtonRowRetval retval = new ButtonRowRetval();
		
		if (_bd.cdtHeader != null && _bd.cdtFields != null && _bd.cdtHeader.ConduitID > 0 && _bd.cdtFields.length != 0)
		{
			retval.DataString = _dataString;
			retval.DisplayString = _displayString;
			retval.SuppFilter1 = _suppFilter1;
			retval.SuppFilter2 = _suppFilter2;
		}
		else
		{
			retval.DataString = _editText.getText().toString();
			retval.DisplayString = _editText.getText().toString();
			retval.SuppFilter1 = "";
			retval.SuppFilter2 = "";
		}
		
		// When clearing, a row marked MaintainLastValue keeps its value only if it has text; an
		// empty row is cleared anyway, which resets any stale stored strings.
		if (clearValue)
		{
			if (_bd.MaintainLastValue == 1 && _editText.getText().length() > 0) return retval;
			_editText.setText("");
			_displayString = "";
			_dataString = "";
			_suppFilter1 = "";
			_suppFilter2 = "";
		}
		
		return retval; 
	}
	
	/**
	 * Asks the row's parents to scroll the caption into view at once rather than animated. The
	 * rectangle is extended 20 pixels above the caption so some space above it also shows.
	 */
	public void showView()
	{
		Rect r = new Rect(_textCaption.getLeft(), _textCaption.getTop() - 20, _textCaption.getRight(), _textCaption.getBottom());
		_view.requestChildRectangleOnScreen(_textCaption, r, true);
	}
	
	/**
	 * Posted so focus is taken after pending layout and events. Making the box focusable in touch
	 * mode lets requestFocus succeed on a touch screen.
	 */
	public void setFocus()
	{
		_editText.post(new Runnable() {
		    @Override
		    public void run() {
		    	_editText.setFocusableInTouchMode(true);
				_editText.requestFocus();
		    }
		});		
	}
	
	/**
	 * Hides the soft keyboard for this box's window first, then posts the actual focus loss so it
	 * runs after the current event finishes.
	 */
	public void clearFocus()
	{
	    InputMethodManager inputMethodManager = (InputMethodManager) _activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
		_editText.post(new Runnable() {
		    @Override
		    public void run() {
				_editText.clearFocus();
		    }
		});
		Log.d(TAG, "clearFocus: " + TAGG);
	}
	
	public ViewGroup getView()
	{
		return _view;
	}
	
	/**
	 * The order only matters in that each step finds its own child view in _view; none of them
	 * depends on another's result.
	 */
	public void viewInit()
	{
		initClearButton();
		initListButton();
		initEditText();
		initCaption();
	}
	
	/**
	 * Clearing goes through LoadValue with an empty value rather than just emptying the box, so
	 * dependent rows and time allocation see the change.
	 */
	private void initClearButton()
	{
		_btnClear = (ImageButton)_view.findViewById(R.id.button_clear);
		_btnClear.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				LoadValue("", true); 
				_isValid = false;
				//Determine if this is a time allocation event
				if (TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic))
				{
					// For time-allocation types the employee is read from the first row, and
					// allocation is recalculated with it after the clear.
					String empCode = _activity._buttons[0].getValue(false).DataString;
					_activity.calcTimeAllocation(empCode);
				}
				// Returns focus to whichever row the activity marks as active, which may not be
				// this one.
				_activity._buttons[_activity.activeButton].setFocus();
			} 
		});

		// Long press starts a barcode scan when barcoding is on and the row's InputMethod is 0.
		// activeButton is set first so it names this row while the scan activity runs. Returning
		// false in other cases lets the normal long-press handling go on.
		_btnClear.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	
		    	_activity.activeButton = _bd.btnIndex;
		    	
		    	if (PTSingleton.getInstance().useBarcoding && _bd.InputMethod == 0)
			    {
		    	   Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	        	   intent.setPackage("com.google.zxing.client.android");
	        	   _activity.startActivityForResult(intent, 0);
	        	   return true;
			    }
		    	return false;
		    }
		});
		
	}

	/**
	 * The list button shows only for rows tied to a conduit that allow selection.
	 */
	private void initListButton()
	{
		_btnList = (ImageButton)_view.findViewById(R.id.button_dropdown);
		if (_bd.ConduitID > 0 && _bd.AllowSelect > 0) _btnList.setVisibility(View.VISIBLE);
		else _btnList.setVisibility(View.INVISIBLE);
	
		// In MDB builds the same rule applies, except that row index 4 on the Clock In and Clock
		// Out types never shows the list, so that row takes its value from a badge scan (see
		// LoadBarcodeData).
		if (PTSingleton.isMDB())
		{
			// Do not show the list option for the employee when in (Clock In/Out)
			if ((PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock In") ||
				PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock Out")) &&
				this._bd.btnIndex == 4) _btnList.setVisibility(View.INVISIBLE);
			else if (_bd.ConduitID > 0 && _bd.AllowSelect > 0) _btnList.setVisibility(View.VISIBLE);
			else _btnList.setVisibility(View.INVISIBLE);			
		}

		_btnList.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Before opening a list, a different active row that fails validation blocks the
				// action: the device vibrates, a toast names that row, and focus goes back to it.
				if (_activity.activeButton >= 0 && _activity.activeButton != _bd.btnIndex)
				{
					if (!_activity._buttons[_activity.activeButton].isValid())
					{
						Vibrate.VibratePattern(_activity);
						Toast.makeText(_activity.getBaseContext(), "Not valid entry:" + _activity._buttons[_activity.activeButton]._bd.Caption, Toast.LENGTH_SHORT).show();
						_activity._buttons[_activity.activeButton].setFocus();
						return;
					}
				}
				_editText.requestFocus();
				// The conduit header and field list must both be loaded and non-empty; otherwise
				// the click does nothing more than focus the box.
				if (_bd.cdtHeader == null) return;
				if (_bd.cdtFields == null) return;
				if (_bd.cdtHeader.ConduitID <= 0) return;
				if (_bd.cdtFields.length == 0) return;
				if (_bd.MultiSelect != 0) ShowConduitMultiSelect();
				else ShowConduit();
			} 
		});		
	}
	
	
	/**
	 * Loads scanned or wedge-typed barcode text. For the MDB Clock In/Out employee row (index 4)
	 * the code must start with "Q-" in any case. For example "q-1234" loads "1234", while any
	 * other code only shows a toast and returns without loading.
	 */
	public void LoadBarcodeData(String data)
	{
		boolean processed = false;
		
		//Determine if employee.
		//If it is (Clock In/Out) and this is the employee button then attempt to resolve the employee
		if (PTSingleton.isMDB() && 
				(PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock In") || 
				PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock Out")) &&
				this._bd.btnIndex == 4) 
		{
			if (data.toUpperCase().startsWith("Q-"))
			{
				LoadValue(data.substring(2), true); processed = true;
			}
			else
			{
				Toast.makeText(_activity.getBaseContext(), "Invalid Barcode: " + data, Toast.LENGTH_SHORT).show();
				return;
			}
		} 

		// Every other row, and the employee row after a valid prefix, has already been loaded or
		// is loaded here with required true, so autofill and time allocation run.
		if (!processed)
		{
			LoadValue(data, true);
		}
		
		//Lets check if value is valid or not.
		if (isValid()) _isScanned = true;
		else
		{
			// An invalid scan leaves _isScanned false and warns by vibration and toast, but the
			// looked-up text (empty when validation rejected it) stays in the box.
			Vibrate.VibratePattern(_activity);
			Toast.makeText(_activity.getBaseContext(), "Not valid entry: " + _bd.Caption, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Re-runs the lookup on the typed text, except when a validated conduit row already holds a
	 * resolved value, so a good selection is not overwritten by its own display text.
	 */
	public void LoadCurrent()
	{
		if (isValid() && _bd.cdtFields != null && _bd.cdtFields.length != 0 && _bd.ValidateInput == 1) return;
		LoadValue(_editText.getText().toString(), true);		
	}
	
	/**
	 * Wires the edit box. Text changes catch scanner input, key presses handle ENTER and TAB, and
	 * focus changes run validation and the date picker. The input type, length limit and
	 * long-press scan are set from the row's configuration.
	 */
	private void initEditText()
	{
		_editText = (EditText)_view.findViewById(R.id.editButton);

		_editText.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) { 
				String str = s.toString().trim();
				// Any edit invalidates the row until it is resolved again.
				_isValid = false;
				//Determining if we are dealing with camera data (Scan, Scan)
				if (str.length() > 2 && str.endsWith("~") && str.startsWith("~"))
				{
					// Scanner input wrapped in tildes is unwrapped and treated as a barcode. For
					// example "~ABC123~" becomes "ABC123". The length check above skips "~~" and a
					// lone "~".
					str = str.substring(1, str.length()-1);
					LoadBarcodeData(str);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		
		// ENTER or TAB pressed down on the last row (btnIndex at or past _btnCount - 1) resolves
		// the text and consumes the key, so focus does not move off the form.
		_editText.setOnKeyListener(new View.OnKeyListener() 
			{
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					Logger.Write("PowerTrack Key Data: " + keyCode + ", " + event.toString(), this.toString(), Logger.LogType.DEBUG);
					
					//Checking for last edittext and the ENTER KEY event.
					//Determine if this button is the last button in the activity.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
							((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)))
						if (_bd.btnIndex >= _activity._btnCount - 1)
						{
							LoadValue(_editText.getText().toString(), true);
							return true;
						}
					
					// TAB released on any row treats the whole box content as barcode data, which
					// suits scanners that end each code with a TAB.
					if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_TAB))
					{
						String data = _editText.getText().toString();
						if (data != null) LoadBarcodeData(data.trim());
					}
					
					return false;
				}
			}
		);
		
		_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) { 
				
				if (hasFocus)
				{
					// ignoreLostFocus is a single shared flag consumed by the first focus event of
					// either kind on any row. It lets other code move focus once without
					// triggering the activation or validation below.
					if (PTSingleton.getInstance().ignoreLostFocus) { PTSingleton.getInstance().ignoreLostFocus = false; return; }
					_activity.activeButton = _bd.btnIndex;
					
					//Determine if this button has the datepicker input mask
					if (_bd.InputMask == 2)
					{
						//Setting up the datepicker window
						View view = LayoutInflater.from(_activity.getApplicationContext()).inflate(R.layout.date_picker_layout, null);
						// Date rows (InputMask 2) open a picker dialog on every focus gain. The
						// title text shows the chosen day in long form, and Done writes the date
						// as MM-dd-yyyy through LoadValue.
						final Dialog dialog = new Dialog(_activity);
						dialog.setContentView(view);
						dialog.setTitle("Select Date");
						dialog.setCancelable(true);

						final TextView txt = (TextView)dialog.findViewById(R.id.textDate);
						
						dialog.setOnShowListener(new DialogInterface.OnShowListener()
						{
						    public void onShow(DialogInterface dialogInterface)
						    {
	                            txt.setText(DateFormat.format("EEEE, MMMM dd, yyyy", new Date()));
						    }
						});
						
						final DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker1);
						Date d = new Date();
						// The picker starts at today. java.util.Date stores years from 1900 and
						// months from 0, so 1900 is added for the picker and subtracted again when
						// building Dates from its values.
						dp.init(d.getYear() + 1900, d.getMonth(), d.getDate(), new DatePicker.OnDateChangedListener() {
							public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                 Date t = new Date(year - 1900, monthOfYear, dayOfMonth);
                                 txt.setText(DateFormat.format("EEEE, MMMM dd, yyyy", t));
							}
	
                          }
						);
						
						Button btnDone = (Button)dialog.findViewById(R.id.button_done);
						btnDone.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { 
                                  Date p = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth());
                                  LoadValue(DateFormat.format("MM-dd-yyyy", p).toString(), true);
								  dialog.dismiss();
							} 
						});
						dialog.show();
					}
				}

				// Validation on focus loss. Resolved validated rows and empty optional rows are
				// left alone. An empty required row warns and clears. Otherwise the text is
				// resolved quietly and then either handed to auto-post or checked again.
				if (!hasFocus)
				{
					if (PTSingleton.getInstance().ignoreLostFocus) { PTSingleton.getInstance().ignoreLostFocus = false; return; }
					//Lets check if it already contains data.
					if (isValid() && _bd.cdtFields != null && _bd.cdtFields.length != 0 && _bd.ValidateInput == 1) return;
					
					//Determine if anything is in the edit text
					int len = _editText.getText().toString().length();
					if (len <= 0 && _bd.Required == 0) return;
					
					if (len < 1)
					{
						Vibrate.VibratePattern(_activity);
						Toast.makeText(_activity.getBaseContext(), "Not valid entry: " + _bd.Caption, Toast.LENGTH_SHORT).show();
						LoadValue("", true);
						_isValid = false;
					}
					else
					{
						// notifyUpdate is false here so the activity is not told of the change
						// before auto-post and the validity check decide what happens.
						LoadValue(_editText.getText().toString(), false, false, false);
						// When the activity auto-posts for this button, the remaining steps are
						// skipped.
						if (_activity.runAutoPost(_bd.ButtonID)) return;
						_activity.setFocusToFirstEmpty();
						// A valid value is loaded again through LoadBarcodeData, which repeats the
						// lookup with required true so autofill and time allocation run, and marks
						// the row as scanned. An invalid one is rejected and cleared.
						if (isValid()) LoadBarcodeData(_editText.getText().toString());
						else
						{
							Vibrate.VibratePattern(_activity);
							Toast.makeText(_activity.getBaseContext(), "Not valid entry: " + _bd.Caption, Toast.LENGTH_SHORT).show();
							LoadValue("", true);
							_isValid = false;
						}
					}
				}
			}
		});		
		// InputMask 1 allows signed decimal numbers and InputMask 2 the date-time keyboard; other
		// masks keep the layout's input type.
		if (_bd.InputMask == 1) _editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else if (_bd.InputMask == 2) _editText.setInputType(InputType.TYPE_CLASS_DATETIME);
		
		// The length filter replaces any filters the layout set, and a maximum of 0 or less leaves
		// the box unlimited.
		if (_bd.InputLengthMax > 0) 
		{
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(_bd.InputLengthMax);
			_editText.setFilters(FilterArray);
		}
		// Same scan-on-long-press behaviour as the clear button.
		_editText.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	
		    	_activity.activeButton = _bd.btnIndex;
		    	
		    	if (PTSingleton.getInstance().useBarcoding && _bd.InputMethod == 0)
			    {
		    	   Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	        	   intent.setPackage("com.google.zxing.client.android");
	        	   _activity.startActivityForResult(intent, 0);
	        	   return true;
			    }
		    	
		    	return false;
		    }
		});
		
		
	}

	/**
	 * Required rows (Required == 1) get an asterisk after the caption.
	 */
	private void initCaption()
	{
		_textCaption = (TextView)_view.findViewById(R.id.textLabel);
		if (_bd.Required == 1) _textCaption.setText(_bd.Caption + "*");
		else _textCaption.setText(_bd.Caption);
	}
	
	/**
	 * Opens a single-choice list of conduit records, filtered by GetFilter, with tag-list and
	 * prefix-search refinements. Picking a record copies its columns into the row and drives the
	 * same follow-up chain as a resolved typed value.
	 */
	private void ShowConduit()
	{
		View view = LayoutInflater.from(_activity.getBaseContext()).inflate(R.layout.list_view_layout, null);
		final Dialog dialog = new Dialog(_activity);
		dialog.setContentView(view);
		dialog.setTitle("Select Item");
		dialog.setCancelable(true);
		// Keeps the soft keyboard hidden while the list is up, even though the dialog has a search
		// box.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final ListView lv = (ListView)dialog.findViewById(R.id.listViewReports);
		final CheckBox cbTagList = (CheckBox)dialog.findViewById(R.id.checkBoxTagList);
		final EditText textSearch = (EditText)dialog.findViewById(R.id.editSearch);
		Button buttonSearch = (Button)dialog.findViewById(R.id.buttonSearch);
		
		//Determine what type of button.
		String filter = "";
		filter = GetFilter(1) + GetFilter(2) + GetFilter(3);

		DbConduit dbConduit = new DbConduit(_activity.getBaseContext());
		
		// _ct is shared with the click handler and UpdateListView, which close it before a requery
		// or on selection; a list dismissed without a pick leaves it open until the next one.
		if (_ct != null) _ct.close();
		_ct = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, filter, false);
		// DisplayFields marks which conduit columns appear in each list row. The number of marked
		// columns picks a row layout with that many text views. For example "0110" shows columns 1
		// and 2 in row2_layout. Five or more marked columns take the last branch, which shows the
		// first five.
		int[] visibleIndex = GetVisibleColumns();
		String [] fieldName;
		int[] fieldId;
		int layout;
		if (visibleIndex.length == 1)
        {
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName};
     		fieldId = new int[] {R.id.textImages};
     		layout = R.layout.row1_layout;           
        }
		else if (visibleIndex.length == 2)
        {
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName};
     		layout = R.layout.row2_layout;			
        }
		else if (visibleIndex.length == 3)
        {
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName};
     		layout = R.layout.row3_layout;			
        }		
		else if (visibleIndex.length == 4)
        {
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName};
     		layout = R.layout.row4_layout;			
        }
		else
		{
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName, _bd.cdtFields[visibleIndex[4]].FieldName};
     		layout = R.layout.row5_layout;			
		}
		
		// create the adapter using the cursor pointing to the desired data 
		//as well as the layout information
		// Set the adapter for the list view
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(_activity.getApplicationContext(), 
				layout, _ct, fieldName, fieldId,
				Integer.MIN_VALUE);

        lv.setAdapter(dataAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A failed move closes the shared cursor and leaves the row unchanged; the dialog
				// stays open.
				if (!_ct.moveToPosition(position))
				{
					_ct.close();
					return;
				}

				// DisplayReturn, DataReturn and the FilterDataSource values are column indexes in
				// the query result. NULL columns become empty strings and the rest are trimmed.
				if (_ct.isNull(_bd.DisplayReturn)) _editText.setText("");
				else  _editText.setText(_ct.getString(_bd.DisplayReturn).trim());
				
				if (_ct.isNull(_bd.DisplayReturn)) _displayString = "";
				else _displayString = _ct.getString(_bd.DisplayReturn).trim();
				if (_ct.isNull(_bd.DataReturn)) _dataString = "";
				else _dataString = _ct.getString(_bd.DataReturn).trim();
				
				// A negative FilterDataSource index means the row does not keep that supplementary
				// value, so it is set empty.
				if (_bd.FilterDataSource1 >= 0)
				{
					if (_ct.isNull(_bd.FilterDataSource1)) _suppFilter1 = "";
					else _suppFilter1 = _ct.getString(_bd.FilterDataSource1).trim();
				}
				else _suppFilter1 = "";
				if (_bd.FilterDataSource2 >= 0)
				{
					if (_bd.FilterDataSource2 >= 0) 
					{
						if (_ct.isNull(_bd.FilterDataSource2)) _suppFilter2 = "";
						else _suppFilter2 = _ct.getString(_bd.FilterDataSource2).trim();
					}
					else
					{
						_suppFilter2 = _ct.getString(_bd.FilterDataSource2).trim();
					}
				}
				else _suppFilter2 = "";
				// Follow-ups run while the cursor still points at the chosen record, because
				// RunAutoFill reads its columns. The cursor is closed only after them.
				runAutoFillMDB();
				RunAutoFill(_ct);
				RunTimeAllocation();
				_ct.close();
				dialog.dismiss();
				// The row is marked valid before the activity hears of the update, so
				// buttonUpdated sees a valid row.
				_isValid = true;
				_activity.buttonUpdated(_bd.ButtonID);
				}
		});

		// The tag-list checkbox is usable only when FilterTagList is nonzero. Its initial state
		// comes from whether the user has tag records for this conduit. When that check turns it
		// on, the change listener fires at once and requeries with tag filtering before the dialog
		// is shown.
		cbTagList.setEnabled((_bd.FilterTagList != 0));
		cbTagList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UpdateListView(isChecked, lv, "");				
			}
		});
		
		//On instantiation lets determine if user has tag records and set the tag list
		cbTagList.setChecked(new DbTagSelect(_activity.getBaseContext()).hasRecordsUserConduit(
				PTSingleton.getInstance().currentUser.UserID,_bd.cdtHeader.ConduitID));
		
		buttonSearch.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				UpdateListView(cbTagList.isChecked(), lv, textSearch.getText().toString());
			} 
		});

		dialog.show();
	}

	/**
	 * Requeries the single-choice list with the row's filters, the tag-list option and an optional
	 * search. The cursor is rebuilt so the list's item-click handler, which reads _ct, sees the
	 * new rows.
	 */
	private void UpdateListView(boolean isChecked, ListView lv, String searchText)
	{
		if (_ct != null) _ct.close();
		String filter = "";
		filter = GetFilter(1) + GetFilter(2) + GetFilter(3);
		
		// Search is a prefix match on either the display or the data column. For example "AB"
		// becomes LIKE 'AB%' on both. The clause opens the WHERE when no filter gave one, and is
		// joined with AND otherwise.
		if (!"".equals(searchText.trim()))
		{
			if ("".equals(filter))
				filter = " WHERE (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + 
											" OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + ")";
			else
				filter = filter + " AND (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + 
						 		  " OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + ")";
		}
		
		DbConduit dbConduit = new DbConduit(_activity.getBaseContext());
		
		_ct = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, filter, isChecked);
		
		int[] visibleIndex = GetVisibleColumns();
		String [] fieldName;
		int[] fieldId;
		int layout;
		
		if (visibleIndex.length == 1)
        {
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName};
     		fieldId = new int[] {R.id.textImages};
     		layout = R.layout.row1_layout;           
        }
		else if (visibleIndex.length == 2)
        {
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName};
     		layout = R.layout.row2_layout;			
        }
		else if (visibleIndex.length == 3)
        {
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName};
     		layout = R.layout.row3_layout;			
        }		
		else if (visibleIndex.length == 4)
        {
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName};
     		layout = R.layout.row4_layout;			
        }
		else
		{
     		fieldId = new int[] {R.id.textImages, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName, _bd.cdtFields[visibleIndex[4]].FieldName};
     		layout = R.layout.row5_layout;			
		}
		
		// create the adapter using the cursor pointing to the desired data 
		//as well as the layout information
		// Set the adapter for the list view
		SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(_activity.getApplicationContext(), 
				layout, _ct, fieldName, fieldId);
		
		lv.setAdapter(scAdapter);
		
	}
	
	/**
	 * Multi-choice version of the list dialog. Checked positions are collected on Save into
	 * _msData. A single pick behaves like a normal value, and several picks show "<Multiple>" with
	 * empty row-level strings. Cancel closes the cursor and leaves the row unchanged.
	 */
	private void ShowConduitMultiSelect()
	{
		View view = LayoutInflater.from(_activity.getBaseContext()).inflate(R.layout.ms_list_view_layout, null);
		final Dialog dialog = new Dialog(_activity);
		dialog.setContentView(view);
		dialog.setTitle("Select Item(s)");
		dialog.setCancelable(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final ListView lv = (ListView)dialog.findViewById(R.id.listViewReports);
		final CheckBox cbTagList = (CheckBox)dialog.findViewById(R.id.checkBoxTagList);
		final CheckBox cbSelectAll = (CheckBox)dialog.findViewById(R.id.checkBoxAll);
		final TextView tvCount = (TextView)dialog.findViewById(R.id.textCount);
		Button btnSave = (Button)dialog.findViewById(R.id.buttonSaveExit);
		Button btnCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		final EditText textSearch = (EditText)dialog.findViewById(R.id.editSearch);
		Button buttonSearch = (Button)dialog.findViewById(R.id.buttonSearch);
		
		//Determine what type of button.
		String filter = "";
		filter = GetFilter(1) + GetFilter(2) + GetFilter(3);

		DbConduit dbConduit = new DbConduit(_activity.getBaseContext());
		
		if (_ct != null) _ct.close();
		_ct = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, filter, false);

		int[] visibleIndex = GetVisibleColumns();
		String [] fieldName;
		int[] fieldId;
		int layout;
		if (visibleIndex.length == 1)
        {
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName};
     		fieldId = new int[] {android.R.id.text1};
     		layout = R.layout.ms_row1_layout;           
        }
		else if (visibleIndex.length == 2)
        {
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName};
     		layout = R.layout.ms_row2_layout;			
        }
		else if (visibleIndex.length == 3)
        {
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam, R.id.textView3};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName};
     		layout = R.layout.ms_row3_layout;			
        }		
		else if (visibleIndex.length == 4)
        {
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName};
     		layout = R.layout.ms_row4_layout;			
        }
		else
		{
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName, _bd.cdtFields[visibleIndex[4]].FieldName};
     		layout = R.layout.ms_row5_layout;			
		}

        // Set the adapter for the list view
		SimpleCursorAdapter dataAdapter =  new SimpleCursorAdapter(_activity.getApplicationContext(), 
				layout, _ct, fieldName, fieldId, Integer.MIN_VALUE);

		lv.setAdapter(dataAdapter);
		// Rows must not take focus, or list clicks would not reach the choice-mode checking.
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateCount(tvCount, lv, cbSelectAll);
			}});
		
		// Earlier selections are re-checked by their saved Position, which is the row index in the
		// list at the time of saving.
		if (_msData != null)
        {
        	for (int i = 0; i < _msData.size(); i++)
        	{
        		lv.setItemChecked((_msData.get(i).Position), true);
        	}
        	updateCount(tvCount, lv, cbSelectAll);
        }
	
		// Cancel closes the cursor and dismisses without touching _msData, the text or the
		// validity.
		btnCancel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				_ct.close();
				dialog.dismiss();
			} 
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 

                SparseBooleanArray checked = lv.getCheckedItemPositions();   
                
                // No checked positions, or none at all, clears the selection and leaves the row
                // invalid.
                if (checked == null)
                {
                	_msData.clear();
                	_editText.setText("");
					_isValid = false;
                	_ct.close();
    				dialog.dismiss();
    				return;
                }

                if (checked.size() == 0)
                {
                	_msData.clear();
                	_editText.setText("");
					_isValid = false;
                	_ct.close();
    				dialog.dismiss();
                	return;
                }

            	// getCheckedItemPositions also keeps positions that were unchecked, with a false
            	// value, so only true entries are collected.
            	int size = checked.size();
            	_msData.clear();

                for (int i=0; i<size; i++) 
                {
                    int key = checked.keyAt(i);
                    boolean value = checked.valueAt(i);
                    
                    if (value)
                    {
						// A position past the current cursor's rows is skipped.
						if (!_ct.moveToPosition(key)) continue;
						ButtonRowRetval retval = new ButtonRowRetval();
						retval.DisplayString = _ct.getString(_bd.DisplayReturn).trim();
						retval.DataString = _ct.getString(_bd.DataReturn).trim();
						if (_bd.FilterDataSource1 >= 0) retval.SuppFilter1 = _ct.getString(_bd.FilterDataSource1).trim();
						else retval.SuppFilter1 = "";
						if (_bd.FilterDataSource2 >= 0) retval.SuppFilter2 = _ct.getString(_bd.FilterDataSource2).trim();
						else retval.SuppFilter2 = "";
						retval.Position = key;
						_msData.add(retval);
                    }
                }

				if (_msData.size() == 1)
				{
					_editText.setText(_msData.get(0).DisplayString);
					// With one selection the cursor still sits on that record, because it was the
					// only row moved to in the loop. So the row-level strings and autofill come
					// from it.
					_displayString = _ct.getString(_bd.DisplayReturn).trim();
					_dataString = _ct.getString(_bd.DataReturn).trim();
					
					if (_bd.FilterDataSource1 >= 0) _suppFilter1 = _ct.getString(_bd.FilterDataSource1).trim();
					else _suppFilter1 = "";
					if (_bd.FilterDataSource2 >= 0) _suppFilter2 = _ct.getString(_bd.FilterDataSource2).trim();
					else _suppFilter2 = "";
					
					RunAutoFill(_ct);
				}
				else
				{
					// "<Multiple>" is shown as text only; LoadValue keeps this text unchanged when
					// it finds no matching record.
					_editText.setText("<Multiple>");
        			_displayString = "";
					_dataString = "";
					_suppFilter1 = "";
					_suppFilter2 = "";
				}

				RunTimeAllocation();
				_ct.close();
				dialog.dismiss();
				_isValid = true;
				_activity.buttonUpdated(_bd.ButtonID);
			} 
		});
		
		// Select all checks or unchecks every row in the current list, unless updateCount has just
		// set the ignore flag to sync the box without side effects.
		cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (_ignoreCbAllEvent) { _ignoreCbAllEvent = false; return; }
				
				if (isChecked)
				{
					for (int i = 0; i < lv.getCount(); i++) lv.setItemChecked(i, true);
				}
				else  
				{
					for (int i = 0; i < lv.getCount(); i++) lv.setItemChecked(i, false);
				}
				
				updateCount(tvCount, lv, cbSelectAll);
			} 
		});		
		
		// As in the single-choice dialog, the initial tag-list state can requery the list before
		// it is shown. The listener also refreshes the count, since the requery drops the old
		// checks.
		cbTagList.setEnabled((_bd.FilterTagList != 0));
		cbTagList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) { UpdateListViewMultiSelect(isChecked, lv, ""); updateCount(tvCount, lv, cbSelectAll); }
		});
		
		//On instantiation lets determine if user has tag records and set the tag list
		cbTagList.setChecked(new DbTagSelect(_activity.getBaseContext()).hasRecordsUserConduit(
				PTSingleton.getInstance().currentUser.UserID,_bd.cdtHeader.ConduitID));	
		
		buttonSearch.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				UpdateListViewMultiSelect(cbTagList.isChecked(), lv, textSearch.getText().toString());
				updateCount(tvCount, lv, cbSelectAll);
			} 
		});
		
		dialog.show();
	}
	
	/**
	 * Multi-choice requery, with the same filter and prefix-search rules as UpdateListView but
	 * using the multi-choice row layouts.
	 */
	private void UpdateListViewMultiSelect(boolean isChecked, ListView lv, String searchText)
	{
		// Unlike UpdateListView there is no null check here; the dialog builder always assigns _ct
		// before this can run.
		_ct.close();
		String filter = "";
		filter = GetFilter(1) + GetFilter(2) + GetFilter(3);
		
		if (!"".equals(searchText.trim()))
		{
			if ("".equals(filter))
				filter = " WHERE (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + 
											" OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + ")";
			else
				filter = filter + " AND (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + 
						 		  " OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(searchText.trim() + "%") + ")";
		}
		
		DbConduit dbConduit = new DbConduit(_activity.getBaseContext());
		
		_ct = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, filter, isChecked);			

		int[] visibleIndex = GetVisibleColumns();
		String [] fieldName;
		int[] fieldId;
		int layout;
		
		if (visibleIndex.length == 1)
        {
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName};
     		fieldId = new int[] {android.R.id.text1};
     		layout = R.layout.ms_row1_layout;           
        }
		else if (visibleIndex.length == 2)
        {
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName};
     		layout = R.layout.ms_row2_layout;			
        }
		else if (visibleIndex.length == 3)
        {
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam, R.id.textView3};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName};
     		layout = R.layout.ms_row3_layout;			
        }		
		else if (visibleIndex.length == 4)
        {
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName};
     		layout = R.layout.ms_row4_layout;			
        }
		else
		{
     		fieldId = new int[] {android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5};
     		fieldName = new String [] {_bd.cdtFields[visibleIndex[0]].FieldName, _bd.cdtFields[visibleIndex[1]].FieldName, _bd.cdtFields[visibleIndex[2]].FieldName, _bd.cdtFields[visibleIndex[3]].FieldName, _bd.cdtFields[visibleIndex[4]].FieldName};
     		layout = R.layout.ms_row5_layout;			
		}
		
		SimpleCursorAdapter dataAdapter =  new SimpleCursorAdapter(_activity.getApplicationContext(), 
				layout, _ct, fieldName, fieldId, Integer.MIN_VALUE);

		lv.setAdapter(dataAdapter);

	}
	
	/**
	 * Shows how many positions are checked and keeps the select-all box in step with it.
	 */
	private void updateCount(TextView tvCount, ListView lv, CheckBox cbCheckAll)
	{
		SparseBooleanArray checked = lv.getCheckedItemPositions();   

        if (checked == null)
        {
        	tvCount.setText("Records: 0");
        	return;
        } 

        int count = 0;
    	int size = checked.size();

        for (int i=0; i<size; i++) 
        {
            if (checked.valueAt(i)) 
            {
            	count++;
            }
        }
        tvCount.setText("Records: " + count);
        
        //Checking if all items are checked and set select all checkbox
        if ((cbCheckAll.isChecked() && count != lv.getCount()) || (!cbCheckAll.isChecked() && count == lv.getCount())) _ignoreCbAllEvent = true;
        // The select-all box turns on exactly when every row is checked. The ignore flag is set
        // only when this call will change the box's state, since a change is what fires its
        // listener. For example, with 5 rows all checked and one unchecked, the count is 4: the
        // flag is set, the box turns off, and the listener returns without unchecking the other
        // four.
        cbCheckAll.setChecked((count == lv.getCount()));
	}
	
	/**
	 * Autofill from a selection, clearing nothing.
	 */
	private void RunAutoFill(Cursor ct)
	{
		RunAutoFill(ct, false);
	}

	/**
	 * Propagates a resolved record to rows from this one to the end. Rows whose AutoFillSource is
	 * this ButtonID get a column copied in. Rows filtered by this one are reset or reloaded. Rows
	 * that validate against a conduit filtered by this one, or by a user field, are filled
	 * automatically when exactly one record matches. A null cursor does nothing.
	 */
	public void RunAutoFill(Cursor ct, boolean clearValue)
	{
		if (ct == null) return;
		for (int i = _bd.btnIndex; i < _activity._btnCount; i++)
		{
			if (_activity._buttons[i]._bd.AutoFillSource == _bd.ButtonID) 
			{
				// When clearing, targets that keep their last value are left untouched.
				if (clearValue && _activity._buttons[i]._bd.MaintainLastValue != 0 )
				{
					continue;
				}
				
				// AutoFillField counts columns from 1, so 3 reads cursor column 2. A value of 0 or
				// less, or one past the column count, skips the copy.
				int index = _activity._buttons[i]._bd.AutoFillField - 1;
				if (index >= 0 && index < ct.getColumnCount())
				{
					// A "Miles" conduit row that neither validates nor allows selection computes
					// the target as the first record's Field1 times this row's data value,
					// formatted to two decimals. For example a factor of 0.5 with 120 miles gives
					// "60.00".
					if ((_bd.Caption.equalsIgnoreCase("Miles") && _bd.ConduitID > 0) && (_bd.ValidateInput != 1) && _bd.AllowSelect != 1)
					{
				        int field1Index = ct.getColumnIndex("Field1");
				            if (field1Index >= 0 )
				            {
				                if (ct.moveToFirst())
				                {
				                	String tmp = ct.getString(field1Index);
				                	float val = Float.parseFloat(tmp) * Float.parseFloat(_activity._buttons[_bd.btnIndex].getValue(false).DataString);
				                	_activity._buttons[i].LoadValue(String.format("%.2f", val), false, false);
				                }
				            }
					}
					else
					{
						// NULL columns leave the target unchanged; others are trimmed and loaded
						// without autofill of their own.
						if (!ct.isNull(index)) 
						{
							String tmp = ct.getString(index).trim();
							_activity._buttons[i].LoadValue(tmp, false, false);
						}						
					}
				}
			}
			
			// Performing auto fill for selections if anything changed for the main button.
			// If it points to this button as either filter source then updating the caption and parameters.
			if (i != 0 && !"".equals(_activity._buttons[i]._dataString) && 
				(_activity._buttons[i]._bd.FilterSource1 == _bd.ButtonID || 
				 _activity._buttons[i]._bd.FilterSource2 == _bd.ButtonID ||
				 _activity._buttons[i]._bd.FilterSource3 == _bd.ButtonID))
			{	
				// A row filtered by this one that already holds data drops its selections and
				// reloads its own display text, so it is re-checked under the new filter. Row 0 is
				// never reset.
				Log.d(TAG, "Clear Button: " + _activity._buttons[i]._bd.DataReturn);
				_activity._buttons[i]._msData = new ArrayList<ButtonRowRetval>();
				_activity._buttons[i].LoadValue(_activity._buttons[i]._displayString, false, false);
			}
			else if (i != 0 && _activity._buttons[i]._bd.MultiSelect == 1 && 
					(_activity._buttons[i]._bd.FilterSource1 == _bd.ButtonID || 
					 _activity._buttons[i]._bd.FilterSource2 == _bd.ButtonID ||
					 _activity._buttons[i]._bd.FilterSource3 == _bd.ButtonID))
			{
				// A multi-select row filtered by this one is emptied instead, since its old picks
				// may no longer match.
				Log.d(TAG, "Clear Multi: " + _activity._buttons[i]._msData);
				_activity._buttons[i]._msData = new ArrayList<ButtonRowRetval>();
				_activity._buttons[i].LoadValue("", false, false);
			}

			// Running validation after auto-clear triggered.
			if (i != 0 && 
				(_activity._buttons[i]._bd.FilterSource1 == _bd.ButtonID || 
				 _activity._buttons[i]._bd.FilterSource2 == _bd.ButtonID ||
				 _activity._buttons[i]._bd.FilterSource3 == _bd.ButtonID ||
				 _activity._buttons[i]._bd.FilterSource1 >= 100 ||
				 _activity._buttons[i]._bd.FilterSource2 >= 100 ||
				 _activity._buttons[i]._bd.FilterSource3 >= 100 ) &&
				 _activity._buttons[i]._bd.Required != 0 &&
				 _activity._buttons[i]._bd.ValidateInput != 0 &&
				 _activity._buttons[i]._bd.ConduitID > 0 &&
				 _activity._buttons[i]._bd.AllowSelect != 0 &&
				 !_activity._cbAutoPost.isChecked()
				)
			{
				// The target's filter is built from the target's own configuration. Its header and
				// field list are reloaded from the database first, and the target is skipped when
				// either cannot be loaded. When exactly one record matches, it is loaded as the
				// target's value.
				String filter = GetFilter(1, _activity._buttons[i]._bd) + GetFilter(2, _activity._buttons[i]._bd) + GetFilter(3, _activity._buttons[i]._bd);
				DbConduit dbConduit = new DbConduit(_activity.getBaseContext());
				
				//Determine if cdtHeader and cdtFields are loaded
				_activity._buttons[i]._bd.cdtHeader = dbConduit.getConduitHeader(_activity._buttons[i]._bd.ConduitID);
				_activity._buttons[i]._bd.cdtFields = dbConduit.getConduitConfig(_activity._buttons[i]._bd.ConduitID);
				if (_activity._buttons[i]._bd.cdtHeader == null) continue;
				if (_activity._buttons[i]._bd.cdtFields == null) continue;
				
				if (dbConduit.getConduitDataCount(_activity._buttons[i]._bd.cdtFields, "cdt_" + _activity._buttons[i]._bd.cdtHeader.ConduitName, filter) == 1)
				{
					Cursor tcs = dbConduit.getConduitData(_activity._buttons[i]._bd.cdtFields, "cdt_" + _activity._buttons[i]._bd.cdtHeader.ConduitName, filter, false);
					if (tcs != null) 
					{
						if (!tcs.moveToFirst()) { tcs.close();	continue; }
						String tmp = tcs.getString(_activity._buttons[i]._bd.DataReturn).trim();
						if (tcs != null) tcs.close();
						// Only the last row is loaded without telling the activity of the update;
						// earlier rows notify it.
						_activity._buttons[i].LoadValue(tmp, false, i == _activity._btnCount - 1 ? false: true);
					}
				}
			}
			
		}
	}
	/**
	 * Recalculates time allocation when this row holds the employee. EmployeeButton counts from 1
	 * while ButtonID is compared after subtracting 1, so an EmployeeButton of 1 matches ButtonID
	 * 0.
	 */
	public void RunTimeAllocation()
	{
		//Exit if not a time calculation
		if (!(TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic))) return;
		//Determine if current activity employee button index - 1 is the same as the current id
		if (PTSingleton.getInstance().currentType.EmployeeButton - 1 == _bd.ButtonID)
		{
			ButtonRowRetval rr = this.getValue(false);
			_activity.calcTimeAllocation(rr.DataString);
		}
	}
	
	/**
	 * Resolves without clearing and notifies the activity.
	 */
	public void LoadValue(String value, boolean required)
	{
		LoadValue(value, false, required);
	}
	
	/**
	 * Always notifies the activity; required decides whether autofill and time allocation run
	 * after a match.
	 */
	public void LoadValue(String value, boolean clearValue, boolean required)
	{
		LoadValue(value, clearValue, true, required);
	}

	//Data assumed to be in the correct format.
	public void LoadValue(String value, boolean clearValue, boolean notifyUpdate, boolean required)
	{
		// Resolves a value against the row's conduit. Rows without conduit fields, a null value
		// and "Miles" rows take the value as it is and are valid. Otherwise the first record whose
		// display or data column matches the trimmed value fills the row. With no match, a
		// validating row is emptied unless the value is "<Multiple>", and the row stays invalid.
		_isValid = false;
		_isScanned = false;
		if (_bd.Caption.equalsIgnoreCase("Equipment"))
			Log.d("test","Just hit equip on 10/24/2020");
		// Miles rows skip the lookup but, when given a value, run autofill from their conduit's
		// first record so the mileage factor reaches dependent rows.
		if (_bd.cdtFields == null || value == null || _bd.Caption.equalsIgnoreCase("Miles")) 
		{
        	_editText.setText(value);
        	_displayString = value;
        	_dataString = value;
        	_suppFilter1 = "";
        	_suppFilter2 = "";
        	_isValid = true;

			if (notifyUpdate) _activity.buttonUpdated(_bd.ButtonID);
			
			if (_bd.Caption.equalsIgnoreCase("Miles"))
			{
				if (value == null) value = "";
				if (value.length() > 0)	runMileageAutoFill();
			}

        	return;
		}
		else if (_bd.cdtFields.length == 0 || _bd.Caption.equalsIgnoreCase("Miles")) 
		{	  
        	_editText.setText(value);
        	_displayString = value;
        	_dataString = value;
        	_suppFilter1 = "";
        	_suppFilter2 = "";
        	_isValid = true;

			if (notifyUpdate) _activity.buttonUpdated(_bd.ButtonID);
			
			if (_bd.Caption.equalsIgnoreCase("Miles"))
			{
				if (value == null) value = "";
				if (value.length() > 0)	runMileageAutoFill();
			}
			
        	return;
		}
		
		Cursor ct = null;
		
		// Matching uses LIKE with no wildcard added, so it compares the whole trimmed value,
		// combined with the row's filters; sqlEscapeString quotes the value.
		String filter = GetFilter(1) + GetFilter(2) + GetFilter(3);

		if ("".equals(filter))
			filter = " WHERE (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(value.trim()) + 
										" OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(value.trim()) + ")";
		else
			filter = filter + " AND (trim([" + _bd.cdtFields[_bd.DisplayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(value.trim()) + 
					 		  " OR trim([" + _bd.cdtFields[_bd.DataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(value.trim()) + ")";
		
		// The lookup runs only when a conduit header with a name is loaded; without one the row
		// keeps its old text and stays invalid.
		DbConduit dbConduit = new DbConduit(_activity);
		if (_bd != null && _bd.cdtHeader != null && _bd.cdtHeader.ConduitName != null)
		{
			ct = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, filter, false);
				if (ct != null && ct.moveToFirst())
				{
						_editText.setText(ct.getString(_bd.DisplayReturn).trim());
						_displayString = ct.getString(_bd.DisplayReturn).trim();
						_dataString = ct.getString(_bd.DataReturn).trim();
						// If the original text box has no data and there is data on the data field clear it
						if (_displayString.length() == 0 && value.length() == 0 && _dataString.length() > 0) _dataString = "";
						
						// An empty looked-up display with empty input means nothing was really
						// chosen, so the data value is blanked too.
						if (_bd.FilterDataSource1 >= 0) _suppFilter1 = ct.getString(_bd.FilterDataSource1).trim();
						else _suppFilter1 = "";
						if (_bd.FilterDataSource2 >= 0) _suppFilter2 = ct.getString(_bd.FilterDataSource2).trim();
						else _suppFilter2 = "";

						// A match on a multi-select row becomes its single selection. Its Position
						// is found by scanning the unfiltered table for the first record whose
						// column 0 equals the match's column 0, and stays 0 when none is found.
						if (_bd.MultiSelect == 1)
				        {
							_msData.clear();
							ButtonRowRetval retval = new ButtonRowRetval();
							retval.DisplayString = ct.getString(_bd.DisplayReturn).trim();
							retval.DataString = ct.getString(_bd.DataReturn).trim();
							if (_bd.FilterDataSource1 >= 0) retval.SuppFilter1 = ct.getString(_bd.FilterDataSource1).trim();
							else retval.SuppFilter1 = "";
							if (_bd.FilterDataSource2 >= 0) retval.SuppFilter2 = ct.getString(_bd.FilterDataSource2).trim();
							else retval.SuppFilter2 = "";
							
							//Finding the index of the item that needs to be checked.
							Cursor c = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, "", false);
							retval.Position = 0;
							if (c.moveToFirst())
							{
								for (int j = 0; j < c.getCount(); j++)
								{
									if (c.getString(0).trim().equals(ct.getString(0).trim()))
									{
										retval.Position = j;	
										break;
									}
									if (!c.moveToNext()) break;
								}															
							}
							c.close();
							
							_msData.add(retval);
				        }
						
						//Determine if the PM or OT filter Conduits need to load
						runAutoFillMDB();
											
						// Autofill and time allocation run only for required loads, so the quiet
						// loads made by autofill itself do not trigger further chains from this
						// path.
						if (required)
						{
							// clearValue is forwarded to RunAutoFill, so targets that
							// keep their last value are skipped.
							RunAutoFill(ct, clearValue);	
							RunTimeAllocation();
						}
						ct.close();
						_isValid = true;
						if (notifyUpdate) _activity.buttonUpdated(_bd.ButtonID);
						return;
				}
					
				Log.d(TAG, "GetFilter Compareto: " + value.compareTo("<Multiple>"));
				// A non-matching value is cleared on validating rows, but "<Multiple>" always
				// survives.
				if (value.compareTo("<Multiple>") != 0 && _bd.ValidateInput != 0) value = "";
				
				_editText.setText(value);
				_displayString = value;
				_dataString = value;
				_suppFilter1 = "";
				_suppFilter2 = "";
				if (ct != null) ct.close();
		}
			
	}
	
	/**
	 * Feeds the Miles row's conduit to RunAutoFill, which reads the factor from its first record.
	 */
	private void runMileageAutoFill()
	{
		// A Miles button without a conduit has no factor to fill from
		if (_bd.cdtHeader == null) return;
		DbConduit dbConduit = new DbConduit(_activity);
		Cursor ct = dbConduit.getConduitData(_bd.cdtFields, "cdt_" + _bd.cdtHeader.ConduitName, "", false); 
		
		if (ct == null) return;
		
		// Running auto fill for the buttons that use this capture to fill details.
		RunAutoFill(ct); 
		ct.close();
	}
	
	/**
	 * For the MDB "Drill Usage" type, once the first row holds an employee code, looks up that
	 * employee's clock-in job and drill from midnight of the activity's last date. These are
	 * loaded into rows 1 and 2. Only the second load has required true, so autofill and time
	 * allocation follow it.
	 */
	private void runAutoFillMDB()
	{
		//Getting last clocked in job and drill RecordType
		if (!(PTSingleton.isMDB() && PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Drill Usage") && this._bd.btnIndex == 0)) return;
		
		String empCode = this._activity._buttons[0].getValue(false).DataString;
		
		if (empCode.length() <= 0) return;
		
		DbTransfer dbTransfer = new DbTransfer(_activity.getBaseContext());
		ArrayList<String> retval = dbTransfer.GetEmployeeClockInJobAndDrill(empCode, new Date(_activity._lastDate.getYear(), _activity._lastDate.getMonth(), _activity._lastDate.getDate(), 0 , 0, 0), 2, 4);
		// Anything other than exactly two results leaves rows 1 and 2 unchanged.
		if (retval.size() != 2) return;
		
		_activity._buttons[1].LoadValue(retval.get(0), false, false);
		_activity._buttons[2].LoadValue(retval.get(1), false, true);
			
	}
	
	/**
	 * Turns DisplayFields, a string of '0' and '1' flags per conduit column, into the indexes of
	 * the '1' columns. For example "10110" gives [0, 2, 3]. Characters other than '1' count as
	 * hidden.
	 */
	private int[] GetVisibleColumns()
	{
		char[] arr = _bd.DisplayFields.toCharArray();
		
		int count = 0;
		for (int i = 0; i < arr.length; i++) if (arr[i] == '1') count++;
		
		int[] retval = new int [count];
		
		int index = 0;
		for (int i = 0; i < arr.length; i++) if (arr[i] == '1') 
		{
			retval[index] = i; index++;
		}

		return retval;
	}
	
	/**
	 * Builds one SQL clause (1 to 3) that limits this row's conduit to records whose filter column
	 * matches a source value. A source of -1 gives no clause. 100 to 103 use the user's ID, name,
	 * company or department; company and department apply only when non-empty. Other sources are
	 * button indexes whose value part is chosen by FilterDetail. Any exception is logged and
	 * yields "".
	 */
	public String GetFilter(int filterNo)
	{
		try
		{
		if (filterNo == 1 && _bd.FilterSource1 == -1) return "";
		if (filterNo == 2 && _bd.FilterSource2 == -1) return "";
		if (filterNo == 3 && _bd.FilterSource3 == -1) return "";
			
		String fieldName = "";
		// FilterField values index the conduit field list, and the field name is bracketed and
		// trimmed in the clause.
		if (filterNo == 1) fieldName = _bd.cdtFields[_bd.FilterField1].FieldName.trim();
		else if (filterNo == 2) fieldName = _bd.cdtFields[_bd.FilterField2].FieldName.trim();
		else if (filterNo == 3) fieldName = _bd.cdtFields[_bd.FilterField3].FieldName.trim();
		else return "";

		int filterSource = 0;
		if (filterNo == 1) filterSource = _bd.FilterSource1;
		else if (filterNo == 2) filterSource = _bd.FilterSource2;
		else if (filterNo == 3) filterSource = _bd.FilterSource3;
		// The first clause given opens the WHERE: filters 2 and 3 begin with AND only after an earlier one
		String opening = (filterNo == 1 || (GetFilter(1) + (filterNo == 3 ? GetFilter(2) : "")).length() == 0) ? " WHERE trim([" : " AND trim([";

		if (filterSource == 100) return opening + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID.trim());
		if (filterSource == 101) return opening + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserName.trim());
		if (filterSource == 102 && PTSingleton.getInstance().currentUser.Company.trim().length() > 0) 
			return opening + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.Company.trim());
		if (filterSource == 103 && PTSingleton.getInstance().currentUser.Department.trim().length() > 0) 
			return opening + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.Department.trim());

		// FilterDetail picks the part of the source row's value to match: 0 display, 1 data, 2
		// first supplementary, 3 second supplementary. Other details give no clause.
		ButtonRowRetval fsData = null;
		if (filterNo == 1)
		{
			fsData = _activity._buttons[_bd.FilterSource1].getValue(false);
			// The three are concatenated in order 1, 2, 3 by every caller, so filter 1 opens the
			// WHERE clause; 2 and 3 open it when the filters before them gave no clause.
			String retval =  " WHERE trim([" + fieldName + "]) LIKE ";

			if (_bd.FilterDetail1 == 0) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.DisplayString.trim());
				// When the source row is optional and its chosen value is empty, the clause is
				// dropped, so an unfilled optional row does not restrict the list. A required
				// empty source still filters on ''.
				if (_activity._buttons[_bd.FilterSource1]._bd.Required == 0 && fsData.DisplayString.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail1 == 1) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.DataString.trim());
				if (_activity._buttons[_bd.FilterSource1]._bd.Required == 0 && fsData.DataString.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail1 == 2) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter1.trim());
				if (_activity._buttons[_bd.FilterSource1]._bd.Required == 0 && fsData.SuppFilter1.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail1 == 3) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter2.trim());
				if (_activity._buttons[_bd.FilterSource1]._bd.Required == 0 && fsData.SuppFilter2.trim().toString().length() < 1) retval = "";
				return retval;
			}
		}
		else if (filterNo == 2)
		{
			// Same as filter 1, except that the clause opens with AND only when an earlier filter
			// produced one.
			fsData = _activity._buttons[_bd.FilterSource2].getValue(false);
			String retval =  opening + fieldName + "]) LIKE ";

			if (_bd.FilterDetail2 == 0) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.DisplayString.trim());
				if (_activity._buttons[_bd.FilterSource2]._bd.Required == 0 && fsData.DisplayString.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail2 == 1)
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.DataString.trim());
				if (_activity._buttons[_bd.FilterSource2]._bd.Required == 0 && fsData.DataString.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail2 == 2) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter1.trim());
				if (_activity._buttons[_bd.FilterSource2]._bd.Required == 0 && fsData.SuppFilter1.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail2 == 3)
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter2.trim());
				if (_activity._buttons[_bd.FilterSource2]._bd.Required == 0 && fsData.SuppFilter2.trim().toString().length() < 1) retval = "";
				return retval;
			}
		}
		else if (filterNo == 3)
		{
			// Filter 3 checks filters 1 and 2 together when choosing its opening word.
			fsData = _activity._buttons[_bd.FilterSource3].getValue(false);
			String retval = opening + fieldName + "]) LIKE ";

			if (_bd.FilterDetail3 == 0) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.DisplayString.trim());
				if (_activity._buttons[_bd.FilterSource3]._bd.Required == 0 && fsData.DisplayString.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail3 == 1)
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.DataString.trim());
				if (_activity._buttons[_bd.FilterSource3]._bd.Required == 0 && fsData.DataString.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail3 == 2) 
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter1.trim());
				if (_activity._buttons[_bd.FilterSource3]._bd.Required == 0 && fsData.SuppFilter1.trim().toString().length() < 1) retval = "";
				return retval;
			}
			else if (_bd.FilterDetail3 == 3)
			{
				retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter2.trim());
				if (_activity._buttons[_bd.FilterSource3]._bd.Required == 0 && fsData.SuppFilter2.trim().toString().length() < 1) retval = "";
				return retval;
			}
		}
		return "";
		}
		catch(Exception e)
		{
			Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
		}
		return "";
	}

	/**
	 * Builds the same clauses from another row's configuration, for RunAutoFill's single-match
	 * check. Filter 1 always opens with WHERE and filters 2 and 3 always with AND. A clause is
	 * kept even when the source value is empty, and exceptions are logged and give "".
	 */
	private String GetFilter(int filterNo, ButtonData bd)
	{
		try
		{
		if (filterNo == 1 && bd.FilterSource1 == -1) return "";
		if (filterNo == 2 && bd.FilterSource2 == -1) return "";
		if (filterNo == 3 && bd.FilterSource3 == -1) return "";
			
		String fieldName = "";
		if (filterNo == 1) fieldName = bd.cdtFields[bd.FilterField1].FieldName.trim();
		else if (filterNo == 2) fieldName = bd.cdtFields[bd.FilterField2].FieldName.trim();
		else if (filterNo == 3) fieldName = bd.cdtFields[bd.FilterField3].FieldName.trim();
		else return "";

		int filterSource = 0;
		if (filterNo == 1) filterSource = bd.FilterSource1;
		else if (filterNo == 2) filterSource = bd.FilterSource2;
		else if (filterNo == 3) filterSource = bd.FilterSource3;

		if (filterSource == 100) return (filterNo != 1 ? " AND trim([" : " WHERE trim([") + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID.trim());
		if (filterSource == 101) return (filterNo != 1 ? " AND trim([" : " WHERE trim([") + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserName.trim());
		if (filterSource == 102 && PTSingleton.getInstance().currentUser.Company.trim().length() > 0) 
			return (filterNo != 1 ? " AND trim([" : " WHERE trim([") + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.Company.trim());
		if (filterSource == 103 && PTSingleton.getInstance().currentUser.Department.trim().length() > 0) 
			return (filterNo != 1 ? " AND trim([" : " WHERE trim([") + fieldName + "]) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.Department.trim());

		ButtonRowRetval fsData = null;
		if (filterNo == 1)
		{
			fsData = _activity._buttons[bd.FilterSource1].getValue(false);
			String retval =  " WHERE trim([" + fieldName + "]) LIKE ";

			if (bd.FilterDetail1 == 0) return retval + DatabaseUtils.sqlEscapeString(fsData.DisplayString.trim());
			else if (bd.FilterDetail1 == 1) return retval + DatabaseUtils.sqlEscapeString(fsData.DataString.trim());
			else if (bd.FilterDetail1 == 2) return retval + DatabaseUtils.sqlEscapeString(fsData.SuppFilter1.trim());
			else if (bd.FilterDetail1 == 3) return retval + DatabaseUtils.sqlEscapeString(fsData.SuppFilter2.trim());
		}
		else if (filterNo == 2)
		{
			fsData = _activity._buttons[bd.FilterSource2].getValue(false);
			String retval =  " AND trim([" + fieldName + "]) LIKE ";

			if (bd.FilterDetail2 == 0) retval += DatabaseUtils.sqlEscapeString(fsData.DisplayString.trim());
			else if (bd.FilterDetail2 == 1) retval += DatabaseUtils.sqlEscapeString(fsData.DataString.trim());
			else if (bd.FilterDetail2 == 2) retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter1.trim());
			else if (bd.FilterDetail2 == 3) retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter2.trim());
			return retval;
		}
		else if (filterNo == 3)
		{
			fsData = _activity._buttons[bd.FilterSource3].getValue(false);
			String retval = " AND trim([" + fieldName + "]) LIKE ";

			if (bd.FilterDetail3 == 0) retval += DatabaseUtils.sqlEscapeString(fsData.DisplayString.trim());
			else if (bd.FilterDetail3 == 1) retval += DatabaseUtils.sqlEscapeString(fsData.DataString.trim());
			else if (bd.FilterDetail3 == 2) retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter1.trim());
			else if (bd.FilterDetail3 == 3) retval += DatabaseUtils.sqlEscapeString(fsData.SuppFilter2.trim());
			return retval;
		}

		return "";
		}
		catch(Exception e)
		{
			Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
		}
		return "";
	}
	
	/**
	 * Validity is enforced only for rows that validate input against a non-empty conduit field
	 * list; every other row counts as valid whatever it holds.
	 */
	public boolean isValid()
	{
		if (_bd.ValidateInput != 1) return true;
		if (_bd.cdtFields == null) return true;
		if (_bd.cdtFields.length == 0) return true;
		
		return _isValid; 
	}
	
	/**
	 * True only after a barcode load that passed validation, and until the next LoadValue.
	 */
	public boolean isScanned()
	{
		return _isScanned;
	}
}
