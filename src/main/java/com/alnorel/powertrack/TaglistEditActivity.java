/*
 * Lets the user pick a tag list for the current type, shows that list's rows in a multi-choice
 * list, tracks which tags are selected and which one is the default, and writes those choices for
 * the current user on save. The select button opens a dialog of tag list names; picking one stores
 * that list's settings and calls populateListView. populateListView loads the rows through
 * DbConduit, builds an adapter whose layout depends on the visible-column mask, and restores
 * earlier choices from DbTagSelect. mapSelections, keyed by TagKey, is the shared state read and
 * written by the click handler, the context menu, the count label and the save. Search stays
 * disabled until a list is picked, because updateListView needs the chosen list and its field
 * indexes.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.alnorel.powertrack.BizObjects.ConduitFields;
import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.BizObjects.TagSelect;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbTagSelect;
import com.alnorel.powertrack.DbObjects.DbTypesButtons;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TaglistEditActivity extends BaseActivity {

	/**
	 * Id of the chosen tag list; it is -1 until a list is picked in the dialog, and
	 * UpdateTagSelectDb does nothing while it stays -1.
	 */
	int _selectedConduit = -1;
	/**
	 * Mask string in which each '1' marks a visible column by its index in the conduit config, as
	 * parsed by GetVisibleColumns.
	 */
	String _displayFields = "";
	/**
	 * Index into the conduit field config of the second column matched by the search in
	 * updateListView.
	 */
	int _dataReturn = 0;
	/**
	 * Index into the conduit field config of the first column matched by the search in
	 * updateListView.
	 */
	int _displayReturn = 0;
    /**
     * List position of the default tag, or -1 when there is none.
     */
    int _defaultIndex = -1;
    /**
     * TagKey of the default tag, or empty when there is none; the view binders and the save
     * compare it ignoring case.
     */
    String _defaultTag = "";
    /**
     * Label text shown when there is no default; resetDefault puts the same text back.
     */
    String _defaultDisplay = "Default: N/A (Long-Press Item to Select)";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tag_list_edit);
		// Keeps the soft keyboard closed on entry, since the search box starts disabled.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		initBtnSelect();
		initListView();
		initBtnCancel();
		initBtnSaveExit();
		initTvCount();
		initTvDefault();
		initButtonSearch();
		initEditTextSearch();
	}
	
	Button _btnSelect;
	private void initBtnSelect() {
		_btnSelect = (Button)this.findViewById(R.id.buttonSelect);
		_btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LayoutInflater mInflater =  LayoutInflater.from(getApplicationContext());
				View dialogView = mInflater.inflate(R.layout.type_list_layout, null);
				
				final Dialog dialog = new Dialog(TaglistEditActivity.this);
				dialog.setContentView(dialogView);
				dialog.setTitle(TaglistEditActivity.this.getResources().getString(R.string.select_tag_list));
				dialog.setCancelable(true);
				
				final ListView reportsList = (ListView) dialog.findViewById(R.id.listViewReports);
				
				// The cursor's columns are read by position below: 0 as the list id, 1 as the
				// button label, 2 as the visible-column mask, and 3 and 4 as the search field
				// indexes.
				final Cursor ct = new DbTypesButtons(getBaseContext()).GetTaglistNamesPerType(PTSingleton.getInstance().currentType.TypeID);
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(getApplicationContext(), 
						R.layout.tag_list_row, ct,
				         new String[] { "Caption" }, new int[] { R.id.textImages }, Adapter.NO_SELECTION);
				reportsList.setAdapter(adapter); 
				reportsList.setOnItemClickListener(new OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			                // The dialog closes first; if the row can't be reached, the earlier
			                // selection fields keep their values.
			                dialog.dismiss();
			                if (!ct.moveToPosition(position))
			                	return;
			                
			                _btnSelect.setText(getResources().getString(R.string.tag_list_text, ct.getString(1)));
			                _selectedConduit = ct.getInt(0);
			                _displayFields = ct.getString(2);
			                _dataReturn = ct.getInt(3);
			                _displayReturn = ct.getInt(4);
			                
			                populateListView(ct.getInt(0), ct.getString(2));
			                // The dialog cursor is closed once its values are copied, so each new
			                // open of the dialog runs the query again.
			                ct.close();
			                
			                // Enabled only now, because updateListView relies on _selectedConduit
			                // and the field indexes set above.
			                _btnSearch.setEnabled(true);
			                _editSearch.setEnabled(true);
			        }
				});
				
				dialog.show();
			}
		});
	}
	
	ListView _lv;
	Cursor _ctListView;
	private void initListView() {
		_lv = (ListView) this.findViewById(R.id.listViewReports);
		// A long-press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(_lv); 
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
	                                ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
	    if (view.getId()==R.id.listViewReports) {
	    	int pos = ((AdapterContextMenuInfo) menuInfo).position;
	        MenuInflater inflater = getMenuInflater();
	        // The menu depends on whether the pressed row's tag is marked default in
	        // mapSelections; isDefault also moves _ctListView to that row.
	        if (this.isDefault(pos))
	        	inflater.inflate(R.menu.context_taglist_clear_default, menu);
			else
				inflater.inflate(R.menu.context_taglist_set_default, menu);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// set_default, clear_default and cancel consume the event; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.set_default:
			this.setDefault(info.position);
			return true;
		case R.id.clear_default:
			this.resetDefault(info.position);
			return true;
		case R.id.cancel:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Makes the row at position the default and also marks it selected, so a default tag is always
	 * selected. The first configured field gives the label text. For example, long-pressing a row
	 * with TagKey "A7" stores "A7" as selected and default, shows its first field in the label and
	 * updates the count. _defaultIndex is set even when the cursor can't reach the row.
	 */
	private void setDefault(int position) {
		_defaultIndex = position;
		if (_ctListView.moveToPosition(position)) {
			if (this._selectedConduit > 0) {
				DbConduit db = new DbConduit(this.getBaseContext());
				ConduitFields[] fd = db.getConduitConfig(this._selectedConduit);
				// The earlier default stays selected but is no longer the default.
				if (this.mapSelections.containsKey(_defaultTag))
					this.mapSelections.get(_defaultTag).tsDefault = false;
				_defaultTag = _ctListView.getString(_ctListView.getColumnIndex("TagKey"));
				_defaultDisplay = _ctListView.getString(_ctListView.getColumnIndex(fd[0].FieldName));
				_tvDefault.setText(getResources().getString(R.string.default_text, _defaultDisplay));
				
				// isSelected reads mapSelections, not the list's checked state, and moves the
				// cursor to the same row again.
				boolean mapped = this.isSelected(position);
				if (!mapped) {
					// This only checks the row in the view; the put below records the selection.
					_lv.setItemChecked(position, true);
				}
				
				this.mapSelections.put(_defaultTag, new TagSelectStatus(true, true));
				this.updateCount();
			}
		}
		// Redrawing reruns the view binder, so the starred red text moves to the new default.
		_lv.invalidateViews();
	}
	
	/**
	 * Clears the default fields and label, and the default mark in mapSelections; the tag's
	 * selection is left unchanged. The position argument is not used.
	 */
	private void resetDefault(int position) {
		if (this.mapSelections.containsKey(_defaultTag))
			this.mapSelections.get(_defaultTag).tsDefault = false;
		_defaultIndex = -1;
		_defaultTag = "";
		_defaultDisplay = "";
		_defaultDisplay = "Default: N/A (Long-Press Item to Select)";
		_tvDefault.setText(_defaultDisplay);
		// Redraws so the old default row loses its stars and color.
		_lv.invalidateViews();
	}
	
	TextView _tvCount;
	private void initTvCount() {
		_tvCount = (TextView) findViewById(R.id.textViewCount);
	}
	
	TextView _tvDefault;
	private void initTvDefault() {
		_tvDefault = (TextView) findViewById(R.id.textView1);
		// Shows the no-default text until a list with a saved default is loaded.
		_tvDefault.setText(_defaultDisplay);
	}
	
	EditText _editSearch;
	private void initEditTextSearch() {
		_editSearch = (EditText) findViewById(R.id.editTextSearch);
		_editSearch.setEnabled(false);
	}
	
	Button _btnSearch;
	private void initButtonSearch() {
		_btnSearch = (Button) findViewById(R.id.buttonSearch);
		_btnSearch.setEnabled(false);
		_btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty search box reloads every row of the chosen list.
				updateListView(_editSearch.getText().toString());
			}
		});
	}

	/**
	 * Reloads the chosen list filtered by the search text and keeps mapSelections as it is, then
	 * reapplies the checked states. Unlike populateListView, it does not set the click listener or
	 * choice mode again; those set earlier on _lv stay in place.
	 */
	private void updateListView(String search) {
		if (_ctListView != null)
			_ctListView.close();
		DbConduit db = new DbConduit(this.getBaseContext());
		ConduitHeader ch = db.getConduitHeader(_selectedConduit);
		ConduitFields[] fd = db.getConduitConfig(_selectedConduit);
		
		String query = "";
		// Example: search " ab " with display field Name and data field Code gives WHERE
		// (trim([Name]) LIKE 'ab%' OR trim([Code]) LIKE 'ab%'); sqlEscapeString adds the quotes
		// around the value.
		if (search.length() > 0) {
			query = " WHERE (trim([" + fd[_displayReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(search.trim() + "%") +
					" OR trim([" + fd[_dataReturn].FieldName.trim() + "]) LIKE " + DatabaseUtils.sqlEscapeString(search.trim() + "%") + ")";
		}
		
		// The table name is the list's conduit name with the "cdt_" prefix.
		_ctListView = new DbConduit(this.getBaseContext()).getConduitData(fd, "cdt_" + ch.ConduitName, query, false);
		int[] fids = this.GetVisibleColumns(this._displayFields);
		int[] layoutID = { android.R.id.text1 };
		String[] fnames;
		int layoutResID = R.layout.ms_row1_layout;
		
		// The row layout follows the number of visible columns: one to four get matching layouts,
		// and any other count uses the five-column layout with the first five fields. Example:
		// mask "01101" gives fids {1,2,4}, so ms_row3_layout binds those fields to text1,
		// textViewParam and textView3.
		if (fids.length == 1) {
			fnames = new String[] { fd[fids[0]].FieldName };
			layoutID = new int[] { android.R.id.text1 };
			layoutResID = R.layout.ms_row1_layout;
		}
		else if (fids.length == 2) {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName };
			layoutResID = R.layout.ms_row2_layout;
		}
		else if (fids.length == 3) {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam, R.id.textView3 };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName, fd[fids[2]].FieldName };
			layoutResID = R.layout.ms_row3_layout; 
		}
		else if (fids.length == 4) {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4 };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName, fd[fids[2]].FieldName, fd[fids[3]].FieldName };
			layoutResID = R.layout.ms_row4_layout; 
		}
		else {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5 };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName, fd[fids[2]].FieldName, fd[fids[3]].FieldName, fd[fids[4]].FieldName };
			layoutResID = R.layout.ms_row5_layout;
		}
		
		SimpleCursorAdapter c = new SimpleCursorAdapter(getApplicationContext(), layoutResID, _ctListView, fnames, layoutID);

		c.setViewBinder(new SimpleCursorAdapter.ViewBinder() { 
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
				// Custom binding is used only for cursor column 0; returning false leaves other
				// columns to the adapter's default text binding. The default row's text is wrapped
				// in ** and drawn dark red, and other rows are set back to black so reused views
				// lose the mark.
				if( aColumnIndex == 0 ) {
					String tag = aCursor.getString(aColumnIndex);
					TextView tv = (TextView) aView;
					
					int tagCol = aCursor.getColumnIndex("TagKey");
					if (tagCol == -1) {
						tv.setText(tag);
						return true;
					}
					
					String colText = aCursor.getString(tagCol);
					if (colText.equalsIgnoreCase(_defaultTag)) {
						tv.setText("**" + tag + "**");
						tv.setTextColor(Color.rgb(150, 0, 0));
					}
					else {
						tv.setText(tag);
						tv.setTextColor(Color.BLACK);
					}
					return true;
				}
				else
					return false; 
			}

		});
		
		_lv.setAdapter(c);
		
		// For each tag in mapSelections, scans the rows for a matching TagKey and sets that row's
		// checked state from tsSelected, so the cost is tags times rows. Tags with no row in the
		// filtered results stay in the map unchanged.
		int tagKeyCol = _ctListView.getColumnIndex("TagKey");
		Set<String> tags = mapSelections.keySet();
		for (String t : tags) {
			_ctListView.moveToFirst();
			for (int i = 0; i < _ctListView.getCount(); i++) {
				if (t.equalsIgnoreCase(_ctListView.getString(tagKeyCol))) {
					_lv.setItemChecked(i, mapSelections.get(t).tsSelected);
					break;
				}
				
				if (!_ctListView.moveToNext())
					break;
			}
		}	
	}
	
	/**
	 * TagKey to selection and default status; deselected tags stay in the map with tsSelected
	 * false rather than being removed.
	 */
	Map<String, TagSelectStatus> mapSelections; 
	/**
	 * Full load for a newly chosen list: sets up the rows, adapter and click handling, then
	 * rebuilds mapSelections from the user's saved selections for cdtID.
	 */
	private void populateListView(int cdtID, String disp) {
		DbConduit db = new DbConduit(this.getBaseContext());
		ConduitHeader ch = db.getConduitHeader(cdtID);
		ConduitFields[] fd = db.getConduitConfig(cdtID);
		// Closes the previous list's rows before they are replaced.
		if (_ctListView != null)
			_ctListView.close();
		_ctListView = new DbConduit(this.getBaseContext()).getConduitData(fd, "cdt_" + ch.ConduitName, "", false);
		int[] fids = this.GetVisibleColumns(disp);
		int[] layoutID = { android.R.id.text1 };
		String[] fnames;
		int layoutResID = R.layout.ms_row1_layout;
		
		if (fids.length == 1) {
			fnames = new String[] { fd[fids[0]].FieldName };
			layoutID = new int[] { android.R.id.text1 };
			layoutResID = R.layout.ms_row1_layout;
		}
		else if (fids.length == 2) {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName };
			layoutResID = R.layout.ms_row2_layout;
		}
		else if (fids.length == 3) {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam, R.id.textView3 };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName, fd[fids[2]].FieldName };
			layoutResID = R.layout.ms_row3_layout; 
		}
		else if (fids.length == 4) {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4 };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName, fd[fids[2]].FieldName, fd[fids[3]].FieldName };
			layoutResID = R.layout.ms_row4_layout; 
		}
		else {
			layoutID = new int[] { android.R.id.text1, R.id.textViewParam, R.id.textView3, R.id.textView4, R.id.textView5 };
			fnames = new String[] { fd[fids[0]].FieldName, fd[fids[1]].FieldName, fd[fids[2]].FieldName, fd[fids[3]].FieldName, fd[fids[4]].FieldName };
			layoutResID = R.layout.ms_row5_layout;
		}
		
		SimpleCursorAdapter c = new SimpleCursorAdapter(getApplicationContext(), layoutResID, _ctListView, fnames, layoutID);
		c.setViewBinder(new SimpleCursorAdapter.ViewBinder() { 
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
				if( aColumnIndex == 0 ) {
					String tag = aCursor.getString(aColumnIndex);
					TextView tv = (TextView) aView;
					
					int tagCol = aCursor.getColumnIndex("TagKey");
					if (tagCol == -1) {
						tv.setText(tag);
						return true;
					}
					
					String colText = aCursor.getString(tagCol);
					if (colText.equalsIgnoreCase(_defaultTag)) {
						tv.setText("**" + tag + "**");
						tv.setTextColor(Color.rgb(150, 0, 0));
					}
					else {
						tv.setText(tag);
						tv.setTextColor(Color.BLACK);
					}
					return true;
				}
				else
					return false; 
			}

		});
		
		_lv.setAdapter(c);
		_lv.setItemsCanFocus(false);
		// Multiple choice mode makes the list keep a checked state per position, which already
		// shows the new state when onItemClick runs.
		_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter leaves the cursor on the last bound row, so point it at the clicked one
				_ctListView.moveToPosition(position);
				// A checked row is recorded as selected but not default. An unchecked row is
				// recorded as deselected, and if it was the default the default is cleared, so the
				// default is never an unselected tag.
				if(_lv.isItemChecked(position)) {
					int tagCol = _ctListView.getColumnIndex("TagKey");
					String tag = _ctListView.getString(tagCol);
					mapSelections.put(tag, new TagSelectStatus(true));
					Logger.Write("Item Selected...", this.toString(), Logger.LogType.DEBUG);
				}
				else {
					int tagCol = _ctListView.getColumnIndex("TagKey");
					String tag = _ctListView.getString(tagCol);
					mapSelections.put(tag, new TagSelectStatus(false, false));
					if (_defaultTag.equalsIgnoreCase(tag)) {
						resetDefault(position);
					}
					Logger.Write("Item Deselected...", this.toString(), Logger.LogType.DEBUG);
				}

				updateCount();
			}
			
		});
		
		// Mark previously selected...
		DbTagSelect dbts = new DbTagSelect(this.getBaseContext());
		// Rows for this user and list: column 0 is read as the tag key and column 7 as the default
		// flag, with null taken as 0.
		Cursor c2 = dbts.GetByUserConduit(PTSingleton.getInstance().currentUser.UserID, cdtID);
		
		int tagCol = _ctListView.getColumnIndex("TagKey");
		// Without a TagKey column it returns before mapSelections is rebuilt and before the count
		// is updated.
		if (tagCol == -1) {
			c2.close();
			return;
		}
		
		// The map is replaced, dropping choices made in a previously chosen list; each saved tag
		// goes in as selected even if no row here matches it.
		mapSelections = new HashMap<String, TagSelectStatus>(c2.getCount());
		c2.moveToFirst();
		for (int p = 0; p < c2.getCount(); p++) {
			mapSelections.put(c2.getString(0), new TagSelectStatus());

			_ctListView.moveToFirst();
			for (int i = 0; i < _ctListView.getCount(); i++) {
				String tag = c2.getString(0);
				if (tag.equalsIgnoreCase(_ctListView.getString(tagCol))) {
					_lv.setItemChecked(i, true);
					// A flag of 1 makes this tag the default; the label shows the row's first
					// configured field, and the entry is replaced by one marked default.
					int defValue = c2.isNull(7) ? 0 : c2.getInt(7);
					if (defValue == 1) {
						this._defaultIndex = i;
						this._defaultTag = tag;
						_defaultDisplay = _ctListView.getString(_ctListView.getColumnIndex(fd[0].FieldName));
						_tvDefault.setText(getResources().getString(R.string.default_text, _defaultDisplay));
						mapSelections.remove(tag);
						mapSelections.put(tag, new TagSelectStatus(true, true));
					}
					break;
				}
				
				if (!_ctListView.moveToNext())
					break;
			}
			
			if (!c2.moveToNext())
				break;
		}
		c2.close();
		
		this.updateCount();
	}
	
	/**
	 * Moves the cursor to position and returns false when there is no TagKey column, the position
	 * can't be reached, or the tag is not in mapSelections.
	 */
	private boolean isSelected(int position) {
		int tagCol = _ctListView.getColumnIndex("TagKey");
		if (tagCol == -1)
			return false;
		
		if (!_ctListView.moveToPosition(position)) {
			return false;
		}
		
		TagSelectStatus tsStatus = mapSelections.get(_ctListView.getString(tagCol));
		if (tsStatus == null)
			return false; 
		else
			return tsStatus.tsSelected;
	}
	
	/**
	 * Same lookup as isSelected, but returns the tag's default mark instead.
	 */
	private boolean isDefault(int position) {
		int tagCol = _ctListView.getColumnIndex("TagKey");
		if (tagCol == -1)
			return false;
		
		if (!_ctListView.moveToPosition(position))
			return false;
		
		TagSelectStatus tsStatus = mapSelections.get(_ctListView.getString(tagCol));
		if (tsStatus == null)
			return false; 
		else
			return tsStatus.tsDefault;
	}
	
	/**
	 * Counts only entries whose tsSelected is true. Example: A selected, B deselected, C selected
	 * and default gives 2.
	 */
	private void updateCount() {
		int selCount = 0;
		Set<String> tags = mapSelections.keySet();
		for (String t : tags) {
			if (mapSelections.get(t).tsSelected)
				selCount++;
		}
		_tvCount.setText(getResources().getString(R.string.records_text, selCount));
	}
	
	/**
	 * The no-argument form means selected and not default, the one-argument form sets only the
	 * selection, and the two-argument form sets both.
	 */
	private class TagSelectStatus {
		boolean tsSelected = true;
		boolean tsDefault = false;
		
		TagSelectStatus(boolean selected, boolean tsDefault) {
			this.tsSelected = selected;
			this.tsDefault = tsDefault;
		}
		
		public TagSelectStatus(boolean selected) {
			this.tsSelected = selected;
			this.tsDefault = false;
		}
		
		TagSelectStatus() {
			this.tsSelected = true;
			this.tsDefault = false;
		}
	}
	
	/**
	 * Two passes over the mask: the first counts the '1' characters to size the array, the second
	 * records their indexes. Example: "10110" gives [0, 2, 3]. Any other character counts as
	 * hidden, and an empty string gives an empty array.
	 */
	private int[] GetVisibleColumns(String sColArray) {
		int[] ret;
		char[] farray = sColArray.toCharArray();
		
		int act = 0;
		for (char c: farray) {
			if (c == '1')
				act++;
		}
		ret = new int[act];
		
		int ai = 0;
		for (int i = 0; i < farray.length; i++) {
			if (farray[i] == '1')
			{
				ret[ai] = i;
				ai++;
			}
		}
		
		return ret;
	}
	
	Button _btnCancel;
	private void initBtnCancel() {
		_btnCancel = (Button) this.findViewById(R.id.buttonCancel);
		_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaves without writing anything to the database.
				TaglistEditActivity.this.setResult(Activity.RESULT_CANCELED);
				TaglistEditActivity.this.finish();
			}
			
		});
	}
	
	private void initBtnSaveExit() {
		_btnSaveExit = (Button)this.findViewById(R.id.buttonSaveExit);
		_btnSaveExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves before closing the cursor, because UpdateTagSelectDb reads the TagKey
				// column index from _ctListView.
				TaglistEditActivity.this.UpdateTagSelectDb();
				if (_ctListView != null)
					_ctListView.close();
				TaglistEditActivity.this.setResult(Activity.RESULT_OK);
				TaglistEditActivity.this.finish();
			}
		});
	}
	
	Button _btnSaveExit;
	
	/**
	 * Marks every saved row for this user and list as deleted, then for each selected tag inserts
	 * a new row or undeletes the existing one with its default flag. Deselected tags therefore
	 * stay marked deleted. With no TagKey column it stops after the soft delete.
	 */
	private void UpdateTagSelectDb() {
		if (_selectedConduit == -1) return;
		
		DbTagSelect dbTgSl = new DbTagSelect(getBaseContext());
		
		// 1. Soft delete all tagSelect for prior user/conduit
		dbTgSl.UpdateAsDeleted(PTSingleton.getInstance().currentUser.UserID, _selectedConduit);
		
		// 2. Insert selected items...
		int tagCol = this._ctListView.getColumnIndex("TagKey");
		if (tagCol == -1) return;
		
		Set<String> tags = mapSelections.keySet();
		for (String t : tags) {
			if (mapSelections.get(t).tsSelected) {
				// A null result means no earlier row exists for this tag, user and list.
				TagSelect ts = dbTgSl.GetByTagUserConduit(t, PTSingleton.getInstance().currentUser.UserID, _selectedConduit);
				if (ts == null) {
					ts = new TagSelect();
					// New rows are marked permanent with transfer status Unsent; the default flag
					// is 1 only for the tag equal to _defaultTag, ignoring case.
					ts.cdtRecID = 0.0f;
					ts.ConduitID = _selectedConduit;
					ts.DateTimeAdded = new Date();
					ts.PermTag = 1;
					ts.TagID = t;
					ts.Transd = TransferData.TransStatus.Unsent.ordinal();
					ts.UserID = PTSingleton.getInstance().currentUser.UserID;
					ts.DefaultTag = 0;
					if (ts.TagID.equalsIgnoreCase(this._defaultTag)) 
						ts.DefaultTag = 1;
					dbTgSl.Save(ts);
				}
				else {
					dbTgSl.UpdateAsNotDeleted(t, PTSingleton.getInstance().currentUser.UserID, _selectedConduit, 
							ts.TagID.equalsIgnoreCase(_defaultTag) ? 1 : 0);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (_ctListView != null)
			_ctListView.close();
		TaglistEditActivity.this.setResult(Activity.RESULT_CANCELED);
		TaglistEditActivity.this.finish();
	}
}
