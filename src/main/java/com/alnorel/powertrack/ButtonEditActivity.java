/*
 * Edits an existing tracked entry held in the singleton's transferData. It looks up the entry's
 * type, builds one editable row per visible button of that type, and adds a footer with date, time
 * or duration pickers, notes and image controls. onCreate loads the type, initLayout builds the
 * rows and footer with default values, and populateControls then overwrites those defaults from
 * the stored record, its memo and its image attachments. The singleton's listImages is loaded
 * here, re-read for its count when image capture returns, and written as attachments on save. Save
 * validates the input, writes the transfer under the same RecordID, rewrites the memo and replaces
 * image attachments, then finishes with RESULT_OK; Cancel and Back finish with RESULT_CANCELED.
 */
package com.alnorel.powertrack;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ButtonData;
import com.alnorel.powertrack.BizObjects.ButtonRowRetval;
import com.alnorel.powertrack.BizObjects.TransAttach;
import com.alnorel.powertrack.BizObjects.TransMemo;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.BizObjects.TypeData;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbTransAttach;
import com.alnorel.powertrack.DbObjects.DbTransMemo;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.DbObjects.DbTypes;
import com.alnorel.powertrack.DbObjects.DbTypesButtons;
import com.alnorel.powertrack.Utility.Controls.NumberPicker;
import com.alnorel.powertrack.Utility.PT_RoundedTime;
import com.alnorel.powertrack.Utility.TimeSupport;
import com.alnorel.powertrack.Views.ButtonRowEditView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ButtonEditActivity extends BaseActivity {
	
	/**
	 * Rows are stored from index 0 in cursor order. The array holds nine, so a type is expected to
	 * have at most nine visible buttons, and only the first _btnCount entries are live.
	 */
	public ButtonRowEditView[] _buttons = new ButtonRowEditView[9];
	/**
	 * Set by getButtons to the visible-button count. The save and load loops run up to this value
	 * rather than over the array length.
	 */
	public int _btnCount = 0;
	public int activeButton = -1;
	Button _btnType, _ampm;
	Button _btnDate;
	ViewGroup _viewFooter;
	TableLayout _tblButtons;
	NumberPicker _hours, _minutes;
	CheckBox _cbTime, _cbDate;
	private Button _btnSave, _btnNotes;
	private Button _btnCancel;
	private TypeData _typeData;
	/**
	 * Localized AM and PM labels. The AM/PM button's text is compared with am to pick the half of
	 * the day, so any text written to that button must match one of these exactly.
	 */
	private String am, pm;
	 
	// For snapshots
	private ImageView _btnImages, mButtonGallery;
    private TextView _textImages;

	/**
	 * Notes text for the memo; empty means no notes. It is filled from the stored memo in
	 * populateControls and from the notes dialog, and is checked against MandatoryMemo on save.
	 */
	private String _notesString = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.button_list);
		am = getResources().getString(R.string.am);
		pm = getResources().getString(R.string.pm);

		// The type is found by the name stored on the record being edited. If no row matches, the
		// screen closes before any view is built.
		Cursor cTypeData = new DbTypes(this.getBaseContext()).GetTypeByName(PTSingleton.getInstance().transferData.TransType);
		if(cTypeData.moveToFirst() == false) {
			Toast.makeText(this.getBaseContext(), "Invalid Type - Cannot Edit", Toast.LENGTH_SHORT).show();
			cTypeData.close();
			finish();
			return;
		}
		_typeData = DbTypes.GetTypeDataFromDb(cTypeData);
		cTypeData.close();
		
		_tblButtons = (TableLayout)findViewById(R.id.tableButtons);
		// initLayout sets this button's text and fills _tblButtons, and populateControls needs the
		// footer views that initLayout creates, so these calls must run in this order.
		initTypeButton();

		initLayout();
		populateControls();
	}

	/**
	 * Reads the type's visible buttons into an array sized by the cursor count, giving each button
	 * its position as btnIndex and its conduit header and config. An empty cursor yields a
	 * zero-length array. As a side effect it sets _btnCount, which the save and load loops rely
	 * on.
	 */
	private ButtonData[] getButtons(int nTypeId) {
		DbTypesButtons db = new DbTypesButtons(this.getBaseContext());
		Cursor c = db.GetVisibleButtons(nTypeId);
		
		int nCount = c.getCount();
		ButtonData[] _bd = new ButtonData[nCount];
		if (c.moveToFirst()) {
		    for (int i = 0; i < nCount; i++) {
				_bd[i] = DbTypesButtons.GetButtonDataFromDb(c);
				_bd[i].btnIndex = i;
				
				// Add the conduit data to the button
				DbConduit dbC = new DbConduit(this.getBaseContext());
				_bd[i].cdtHeader = dbC.getConduitHeader(_bd[i].ConduitID);
				_bd[i].cdtFields = dbC.getConduitConfig(_bd[i].ConduitID);
		        if(c.moveToNext() == false) break;
		    }
		}
		c.close();
		_btnCount = nCount;
		return _bd;
	}

	private void addButtons(ButtonData[] buts) {
		// Clearing the table first, then letting addFooter append afterwards, keeps the footer as
		// the last row. Calling this again later would remove the footer too.
		_tblButtons.removeAllViews();
		for(int i = 0; i < buts.length; i++) {
			_buttons[i] = new ButtonRowEditView(this, buts[i]);
			_tblButtons.addView(_buttons[i].getView());
		}
	}

	private void addFooter() {
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		// The footer must be inflated into _viewFooter before the init helpers run, since each of
		// them looks up its controls there.
		_viewFooter = (ViewGroup)mInflater.inflate(R.layout.button_edit_footer, null);
		initNotesButton();
		initSaveButton();
		initCancelButton();
		initDateButton();
		initImagesButton();
		_hours = (NumberPicker)_viewFooter.findViewById(R.id.duration_hours);
		_minutes = (NumberPicker)_viewFooter.findViewById(R.id.duration_minutes);
		_ampm = (Button)_viewFooter.findViewById(R.id.buttonAmPm);
		_cbTime = (CheckBox)_viewFooter.findViewById(R.id.cbTime);
		// Hours start with a range of 0 to 24; initLayout narrows them to 1 to 12 for time-of-day
		// types.
		_hours.setRange(0, 24);
		_minutes.setRange(0, 59);
		_minutes.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		_minutes.setOnChangeListener(new NumberPicker.OnChangedListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                // A hand-picked minute is snapped to the type's TimeInterval. Any manual change
                // clears the "now" box, because the picked time no longer follows the clock.
                _minutes.setCurrent(TimeSupport.roundToInterval(newVal, _typeData.TimeInterval).minutes);
            	_cbTime.setChecked(false);
            }
		});
		_hours.setOnChangeListener(new NumberPicker.OnChangedListener() {
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
            	_cbTime.setChecked(false);
            }
		});
		_ampm.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		String txt = _ampm.getText().toString();
        		_ampm.setText(txt.equals(am)? pm : am);
            	_cbTime.setChecked(false);
        	}
		});
		_cbTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	            // Checking the box sets the pickers to the current time rounded to the interval;
	            // unchecking it leaves the pickers as they are.
	            if(isChecked) {
	            	Date dt = new Date();
	            	setTimeOnTimeSelectors(dt);
	            }
	        }
		});
		_tblButtons.addView(_viewFooter);
	}
	
	private void setTimeOnTimeSelectors(Date dt) {
    	// Rounds with the TimeInterval of the singleton's current type, not _typeData, then splits
    	// the 24-hour clock time into the 12-hour pickers and the AM/PM label.
    	PT_RoundedTime timeData = TimeSupport.roundToInterval(dt.getMinutes(), PTSingleton.getInstance().currentType.TimeInterval);
		
		if(dt.getHours() <= 11) {	// Morning (AM)
			// The hour is the current hour plus timeData.incrementInHours, and a sum of 0 shows as 12.
			// At 11 plus 1 the result is 12, so the label switches to PM below.
			int nHour = (dt.getHours() + timeData.incrementInHours == 0)? 12: dt.getHours() + timeData.incrementInHours;
    		_hours.setCurrent(nHour);
    		_ampm.setText(am);
			
			// Advance from 11:xx AM to 12:xx PM?
    		if(dt.getHours() == 11 && nHour == 12)
    			_ampm.setText(pm);
    	} else {	// Afternoon (PM)
			// For PM the hour drops by 12 unless the sum is exactly 12. At 23:xx rounded up a full
			// hour, 23 + 1 - 12 gives 12, and the label turns to AM below. At 14:xx with no carry
			// it gives 2.
			int nHour = (dt.getHours() + timeData.incrementInHours == 12)? 12: dt.getHours() + timeData.incrementInHours - 12;
    		_hours.setCurrent(nHour);
    		_ampm.setText(pm);

			// Advance from 11:xx PM to 12:xx AM
    		if(dt.getHours() == 23 && nHour == 12)
    			_ampm.setText(am);
    	}
    	_minutes.setCurrent(timeData.minutes);
	}

	private void initCancelButton() {
		_btnCancel = (Button)_viewFooter.findViewById(R.id.buttonCancel);
		_btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// Leaves the record untouched and reports RESULT_CANCELED, the same as Back.
        		setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private void initDateButton() {
    	_cbDate = (CheckBox)_viewFooter.findViewById(R.id.checkBoxDate);
		// dt is fixed when the footer is built and stands for today for the life of the screen.
		// Checking the box puts that date back on the label.
		final Date dt = new Date();
		_cbDate.setText(" " + DateFormat.getMediumDateFormat(getBaseContext()).format(dt));
		_cbDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	            if(isChecked) {
	            	// Set the date label
	            	_cbDate.setText(" " + DateFormat.getMediumDateFormat(getBaseContext()).format(dt));
	            }
	        }
		});
		_btnDate = (Button)_viewFooter.findViewById(R.id.button_calendar);
		_btnDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	LayoutInflater li = LayoutInflater.from(getApplicationContext());
				final View promptsView = li.inflate(R.layout.date_picker_layout, null);
				final Dialog dialog = new Dialog(ButtonEditActivity.this);
				
				dialog.setContentView(promptsView);
				dialog.setTitle(getResources().getString(R.string.select_date));
				dialog.setCancelable(true);
				 
				final TextView txt = (TextView)dialog.findViewById(R.id.textDate);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// The heading first shows today, then follows the picker as its date
						// changes.
						txt.setText(android.text.format.DateFormat.format("EEEE, MMMM dd, yyyy", dt));
					}
				});
				final DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker1);
				Date today = new Date();
				// java.util.Date counts years from 1900 and months from 0, as DatePicker months
				// do, hence the 1900 offsets in both directions.
				dp.init(today.getYear() + 1900, today.getMonth(), today.getDate(), 
				    new DatePicker.OnDateChangedListener() {
				    	 public void onDateChanged(DatePicker view , int year, int month, int day) {
				    		 Date newDate = new Date(year-1900, month, day);
				    		 txt.setText(android.text.format.DateFormat.format("EEEE, MMMM dd, yyyy", newDate));
				    	 }
				 });
				Button btnDone = (Button)dialog.findViewById(R.id.button_done);
				btnDone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Date newDate = new Date(dp.getYear()-1900, dp.getMonth(), dp.getDayOfMonth());
						// The label is set before the checkbox. When the box turns on, its
						// listener rewrites the label with today, which is then the same day
						// anyway.
						_cbDate.setText(" " + DateFormat.getMediumDateFormat(getBaseContext()).format(newDate));
						dialog.dismiss();
						// Mark the checkbox only when the chosen date is today
						_cbDate.setChecked(newDate.getYear() == dt.getYear() && newDate.getMonth() == dt.getMonth()
								&& newDate.getDate() == dt.getDate());
					}
				});
				dialog.show();
			}
		});
	}

	private void initSaveButton() {
		_btnSave = (Button)_viewFooter.findViewById(R.id.buttonSave);
		_btnSave.setOnClickListener(new View.OnClickListener() {
		
        	public void onClick(View v) {
        		
        		// Patch in case the user never lost focus on the # picker controls:
        		// set the current values to the ones in the fields. An emptied field keeps the
        		// picker's value, as leaving it does.
   				if (_minutes.mText.getText().length() > 0)
   					_minutes.setCurrent(Integer.parseInt(_minutes.mText.getText().toString()));
   				if (_hours.mText.getText().length() > 0)
   					_hours.setCurrent(Integer.parseInt(_hours.mText.getText().toString()));
        		
	            // if all button entered values are ok, create a new transfer data
	            // object and fill it out then save to the database.        
	            //
        		// validate that all buttons with the Required=1 have an entry
        		boolean isTime = false;
        		int hrTime = 0, minTime = 0;
	            for(int i = 0; i < _btnCount; i++){
	            	// Only rows with Required set to 1 are checked. The first failure shows a
	            	// toast and returns, so nothing is saved.
	            	if(_buttons[i]._bd.Required == 1) {
	            		ButtonRowRetval rv = _buttons[i].getValue(false);
	            		if(rv.DataString.length() == 0) {
							Toast.makeText(getBaseContext(), "Required Field is empty: " + _buttons[i]._bd.Caption, Toast.LENGTH_SHORT).show();
							return;
	            		}
	            		// Validate length
	            		if(rv.DataString.length() > _buttons[i]._bd.InputLengthMax || rv.DataString.length() < _buttons[i]._bd.InputLengthMin) {
							Toast.makeText(getBaseContext(), "Check the min and max length values for: " + _buttons[i]._bd.Caption, Toast.LENGTH_SHORT).show();
							return;
	            		}
	            		// Validate the input if the button asks for it
	            		if(_buttons[i]._bd.ValidateInput != 0)
		            		if(_buttons[i].isValid() == false) {
								Toast.makeText(getBaseContext(), "Required Field is Not Valid: " + _buttons[i]._bd.Caption, Toast.LENGTH_SHORT).show();
								return;
		            		}
	            		// Only a required button captioned exactly "Time" is parsed, as 24-hour
	            		// "HH:mm". If parsing fails, isTime stays false and the start time is
	            		// left as it is.
	            		if(_buttons[i]._bd.Caption.equals("Time")) {
	            			String hrMin = rv.DataString;
	            			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	            			try {
	            				Date d = sdf.parse(hrMin);
	            				hrTime = d.getHours();
	            				minTime = d.getMinutes();
	            				isTime = true;
	            			}
	            			catch(ParseException e) {}
	            		}
	            	}
	            }
	            
	            if(TimeSupport.isDurationLogic(_typeData.TimeLogic) && _typeData.MaxDuration > 0) {
	            	// The duration is encoded as hours, a dot, then minutes as thousandths of an
	            	// hour in three digits. For example, 2 hours 45 minutes gives 45/60*1000 =
	            	// 750, so 2.750, which fails a MaxDuration of 2.5.
	            	float limit = Float.parseFloat(_hours.getCurrent() + "." + String.format("%03d", Math.round((float)_minutes.getCurrent() / 60f * 1000f)));
	            	if(limit > _typeData.MaxDuration) {
				 		Toast.makeText(getBaseContext(), "The duration exceeds the allowed maximum (" + _typeData.MaxDuration + ").", Toast.LENGTH_SHORT).show();
				 		return;
	            	}
	            }

	            // Blank or whitespace-only notes count as missing when the type demands a memo.
	            if((_typeData.MandatoryMemo == 1) && (_notesString.trim().length() < 1)) {
	            	Toast.makeText(getBaseContext(), "You must enter notes before posting.", Toast.LENGTH_SHORT).show();
	            	return;
	            }
	            	
				TransferData td = new TransferData();
				// The saved record reuses the RecordID of the one being edited. Its timestamp is
				// the moment of saving, and the memo and attachments below share that same dt.
				td.RecordID = PTSingleton.getInstance().transferData.RecordID;
				Date dt = new Date();
				td.DateTimeStamp = dt;
				td.UserID = PTSingleton.getInstance().currentUser.UserID;
				td.TransType = _typeData.TypeName;
				td.Transd = 0;
				td.DuplicateOK = 0;
				td.Signature = "";
				td.Submitted = 0;
				td.cdtRecID = 0;
	            // Every row is written, required or not, keyed by its ButtonID.
	            for(int i = 0; i < _btnCount; i++){
	            	ButtonRowRetval bv = _buttons[i].getValue(false);
	            	td.setButtonData(bv.DataString, bv.DisplayString, _buttons[i]._bd.ButtonID);
	            }

				if(TimeSupport.isDurationLogic(_typeData.TimeLogic)) {
					// Uses the same encoding as the limit check above; populateControls reverses
					// it when loading.
					td.Duration = _hours.getCurrent() + "." 
						+ String.format("%03d", Math.round( (float)_minutes.getCurrent() / 60f * 1000f));
	            	// The date is taken only from the _cbDate label text, read back in the device's
	            	// medium date form that it is written in.
	            	td.StartTime = labelDate();
	            	td.EndTime = labelDate();
				} else {
					if(TimeSupport.isTimeLogic(_typeData.TimeLogic)) {
						td.Duration = "0.0";
	            		td.StartTime = labelDate();
	            		if(am.equals(_ampm.getText().toString())) {
	                		// Converts 12-hour to 24-hour time. 12 AM becomes 0 and other AM hours
	                		// stay as they are; 12 PM stays 12 and other PM hours add 12, so 7 PM
	                		// becomes 19.
	                		td.StartTime.setHours((_hours.getCurrent() == 12)? 0: _hours.getCurrent());
	                		td.StartTime.setMinutes(_minutes.getCurrent());
	            		} else {
	                		td.StartTime.setHours((_hours.getCurrent() == 12)? 12: _hours.getCurrent() + 12);
	                		td.StartTime.setMinutes(_minutes.getCurrent());
	            		}
	            		// EndTime is the same Date object as StartTime here, so any later change
	            		// to StartTime also moves EndTime.
	            		td.EndTime = td.StartTime;
					} else {
						td.Duration = "0.0";
	            		td.StartTime = labelDate();
	            		td.EndTime = labelDate();
					}
				}
				// When the current type's TimeLogic is 6 and a Time row parsed, its hour and
				// minute replace the start time. In the duration and plain branches EndTime is a
				// separate Date and keeps the parsed label day.
				if(PTSingleton.getInstance().currentType.TimeLogic == 6)
					if(isTime) {
						td.StartTime.setHours(hrTime);
						td.StartTime.setMinutes(minTime);
					}
				 DbTransfer dbTrans = new DbTransfer(getBaseContext());
				 dbTrans.SaveTransferData(td);
				 
				DbTransMemo dbTransMemo = new DbTransMemo(getBaseContext());
				TransMemo transMemo = dbTransMemo.GetTransMemo(PTSingleton.getInstance().transferData.RecordID);
				// Save the memo which is the notes
				if((transMemo != null) || (_notesString.length() > 0 ) ) {
					TransMemo t = new TransMemo();
					t.cdtRecID = 0;
					t.DateTimeStamp = dt;
					t.MemoText = _notesString;
					t.RecordID = PTSingleton.getInstance().transferData.RecordID;
					dbTransMemo.SaveTransMemo(t);
				}
			 	
				// Remove any attachment bound to this edited record. We'll replace them next
				DbTransAttach dbTransAttach = new DbTransAttach(getApplicationContext());
				dbTransAttach.DeleteTransAttach(td.RecordID, 2);
			 	
			 	// Attach images to this transaction
			    if(PTSingleton.getInstance().listImages.size() > 0) {
					for(int i=0; i < PTSingleton.getInstance().listImages.size(); i++) {
						TransAttach a = new TransAttach();
						a.RecordID = td.RecordID;
						a.FileName = PTSingleton.getInstance().listImages.get(i);
						a.FileType = 2;	// Image
						a.Extension = "jpg";
						a.DateTimeStamp = dt;
						a.cdtRecID = 0;
						a.FileLength = 256000;
						a.Id = dbTransAttach.GetNextId();
						dbTransAttach.SaveTransAttach(a);
					}
					PTSingleton.getInstance().listImages.clear();
			    }

				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void initNotesButton() {
		_btnNotes = (Button)_viewFooter.findViewById(R.id.buttonNotes);
        // Notes can be opened only when the type's AllowMemo is 1. The dialog starts with the
        // current notes, and Done stores the text and shows the filled or the empty notes icon.
        _btnNotes.setEnabled(_typeData.AllowMemo == 1);
		_btnNotes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater li;
		    	li = LayoutInflater.from(getApplicationContext());
				final View promptsView = li.inflate(R.layout.notes_layout, null);
				final Dialog dialog = new Dialog(ButtonEditActivity.this);
				
				dialog.setContentView(promptsView);
				dialog.setTitle(getResources().getString(R.string.enter_notes_title));
				dialog.setCancelable(true);
				 
				final EditText et = (EditText)dialog.findViewById(R.id.editNotes);
				if(!_notesString.equals("")) {
					et.setText(_notesString);
				}
				Button btnDone = (Button)dialog.findViewById(R.id.pb_done);
				btnDone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						_notesString = et.getText().toString();
						dialog.dismiss();
						if(_notesString.length() > 0) {
							Drawable img = getBaseContext().getResources().getDrawable( R.drawable.text_ok );
							_btnNotes.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
						} else {
							Drawable img = getBaseContext().getResources().getDrawable( R.drawable.text );
							_btnNotes.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
						}
					}
				});
				// The dialog's own attributes are copied so that only width and height change.
				// They are applied after show() so the dialog fills the screen.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = dialog.getWindow();
				if (window != null) {
				    lp.copyFrom(dialog.getWindow().getAttributes());
				}
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;
				dialog.show();
				if (window != null)
				    window.setAttributes(lp);
			}
		});
	}
     
    private void initImagesButton() {
		_btnImages = (ImageView)_viewFooter.findViewById(R.id.buttonCamera);
		mButtonGallery = (ImageView)_viewFooter.findViewById(R.id.buttonGallery);
		_textImages = (TextView)_viewFooter.findViewById(R.id.textImages);
		// The count label reads the shared image list. The camera button is hidden, but keeps its
		// space, when the device has no camera; the gallery button always shows.
		if(PTSingleton.getInstance().listImages.size() <= 0)
			this._textImages.setText("");
		else
	   		_textImages.setText(getResources().getString(R.string.text_images, PTSingleton.getInstance().listImages.size()));

		_btnImages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPicture(true);
			}
		});
		mButtonGallery.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				getPicture(false);
	        }
	    });
    	if(PTSingleton.hasCamera(getApplicationContext())) {
    		_btnImages.setVisibility(View.VISIBLE);
    	} else {
    		_btnImages.setVisibility(View.INVISIBLE);
    	}
    	_textImages.setVisibility(View.VISIBLE);
    	mButtonGallery.setVisibility(View.VISIBLE);
    }

    private void getPicture(boolean bIsCamera) {
		// Both buttons open ImageCaptureActivity and differ only in the isCameraSelected extra.
		// The request code is matched in onActivityResult.
		Intent intent = new Intent(getApplicationContext(), ImageCaptureActivity.class);
		intent.putExtra("isCameraSelected", bIsCamera);
		startActivityForResult(intent, 2114);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    		
    	// The result code and intent are not read; the label is rebuilt from the shared list's
    	// size whatever the outcome.
    	switch(requestCode) { 
			case 2114:
			    // Update the image text with (number of pics) format
		   		if(PTSingleton.getInstance().listImages.size() <= 0)
					this._textImages.setText("");
				else
		   			_textImages.setText(getResources().getString(R.string.text_images, PTSingleton.getInstance().listImages.size()));
	
			    break;
		}
    }    	    
    	
	@Override
	public void onBackPressed() {
 		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void initTypeButton() {
		_btnType = (Button)findViewById(R.id.buttonTypeSelect);
	}
	
	/**
	 * Sets up the pickers by the type's TimeLogic. Time-of-day types get 1 to 12 hours with AM/PM
	 * and the "now" box, duration types get 0 to 24 hours, and types with neither hide the
	 * pickers. These values are defaults that populateControls overwrites from the stored record.
	 */
	private void initLayout() {
 		_btnType.setText(_typeData.TypeName);
		addButtons(getButtons(_typeData.TypeID));
		addFooter();

		if(TimeSupport.isTimeLogic(_typeData.TimeLogic)) {
			_ampm.setVisibility(View.VISIBLE);
			_cbTime.setVisibility(View.VISIBLE);
			_hours.setRange(1, 12);
		} else {
			_ampm.setVisibility(View.INVISIBLE);
			_cbTime.setVisibility(View.INVISIBLE);
			_hours.setRange(0, 24);
		}
		if(TimeSupport.isTimeLogic(_typeData.TimeLogic) || TimeSupport.isDurationLogic(_typeData.TimeLogic)) {
			_hours.setVisibility(View.VISIBLE);
			_minutes.setVisibility(View.VISIBLE);
			// An interval of 0 or less is treated as 1 minute.
			_minutes.setInterval((_typeData.TimeInterval > 0)? _typeData.TimeInterval: 1);

			if(_typeData.TimeDefault.trim().length() > 0) {
				if(TimeSupport.isDurationLogic(_typeData.TimeLogic)) {
					// Duration:
					int durInMin = (Integer.parseInt(_typeData.TimeDefault.trim()));
					_hours.setCurrent(durInMin / 60);
					_minutes.setCurrent((durInMin % 60));
				} else if(TimeSupport.isTimeLogic(_typeData.TimeLogic)) {
					// String format is a time like "7:16 PM"
					String[] fields = _typeData.TimeDefault.trim().split("[: ]");
					if(fields.length >= 3) {
						_hours.setCurrent(Integer.parseInt(fields[0]));
						_minutes.setCurrent(Integer.parseInt(fields[1]));
						_ampm.setText(fields[fields.length-1]);
					}
				}
			} else {	// No default time in type.. so use the current time
				Date dt = new Date();
		    	// Midnight shows as 12 AM and 13:00 as 1 PM. Minutes are not rounded here.
		    	if(dt.getHours() <= 11) {	// 12 hr mode
	        		_hours.setCurrent((dt.getHours() == 0? 12: dt.getHours()));
	        		_ampm.setText(am);
		    	} else {
	        		_hours.setCurrent((dt.getHours() == 12? 12: dt.getHours() - 12));
	        		_ampm.setText(pm);
		    	}
		    	_minutes.setCurrent(dt.getMinutes());
			}
			// Auto-tracked types lock every time and date control. Checking the two boxes, through
			// their listeners, sets the pickers to now and the date label to today.
			if(_typeData.TimeAutoTrack == 1) {
				_hours.setEnabled(false);
				_minutes.setEnabled(false);
				_ampm.setEnabled(false);
				_cbTime.setEnabled(false);
				_cbTime.setChecked(true);
	        	_btnDate.setEnabled(false);
	        	_cbDate.setChecked(true);
	        	_cbDate.setEnabled(false);
			}
		} else {	// No Time selection at all
			_hours.setVisibility(View.INVISIBLE);
			_minutes.setVisibility(View.INVISIBLE);
		}
		
	}
	
	// Populate with entries from the Transfer Data object
	private void populateControls() {
        for(int i = 0; i < _btnCount; i++){
			// ButtonID 0 to 7 map to Field1Data through Field8Data; any other ID loads Field9Data.
			if(_buttons[i]._bd.ButtonID == 0)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field1Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 1)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field2Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 2)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field3Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 3)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field4Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 4)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field5Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 5)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field6Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 6)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field7Data.trim());
        	else if(_buttons[i]._bd.ButtonID == 7)
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field8Data.trim());
        	else
         		_buttons[i].LoadValue(PTSingleton.getInstance().transferData.Field9Data.trim());
         }
        // Set the date
        _cbDate.setText(DateFormat.getMediumDateFormat(getBaseContext()).format(PTSingleton.getInstance().transferData.StartTime));
        // Put in the time/dur
		if(TimeSupport.isDurationLogic(_typeData.TimeLogic)) {
			// Decodes the duration string. For example, 1.500 gives 1 hour, and the fraction 0.5
			// times 60 rounds to 30 minutes.
			float fDuration = Float.parseFloat(PTSingleton.getInstance().transferData.Duration);
			_hours.setCurrent((int)Math.floor(fDuration));
			fDuration = (fDuration - (float)Math.floor(fDuration)) * 60f;
			_minutes.setCurrent(Math.round(fDuration));
        } else if(TimeSupport.isTimeLogic(_typeData.TimeLogic)) {
        	// Uses the same 24-hour to 12-hour split as initLayout's current-time path, but reads
        	// the stored start time.
        	if(PTSingleton.getInstance().transferData.StartTime.getHours() <= 11) {
        		_hours.setCurrent((PTSingleton.getInstance().transferData.StartTime.getHours() == 0? 12: PTSingleton.getInstance().transferData.StartTime.getHours()));
	    		_ampm.setText(am);
	    	} else {
	    		_hours.setCurrent((PTSingleton.getInstance().transferData.StartTime.getHours() == 12? 12: PTSingleton.getInstance().transferData.StartTime.getHours() - 12));
	    		_ampm.setText(pm);
	    	}
	    	_minutes.setCurrent(PTSingleton.getInstance().transferData.StartTime.getMinutes());
        }        
		// Load the notes now
		DbTransMemo dbTransMemo = new DbTransMemo(getBaseContext());
		TransMemo tm = dbTransMemo.GetTransMemo(PTSingleton.getInstance().transferData.RecordID);
		// A missing memo leaves the notes empty. A stored memo is trimmed and, when not blank,
		// marks the notes button with the filled icon.
		if(tm != null) {
			_notesString = tm.MemoText.trim();
		    if(_notesString.length() > 0) {
				Drawable img = getBaseContext().getResources().getDrawable( R.drawable.text_ok );
				_btnNotes.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		    }
		}
		DbTransAttach dbTransAttach = new DbTransAttach(getBaseContext());
		Cursor c = dbTransAttach.GetTransAttach(PTSingleton.getInstance().transferData.RecordID, true);
		// The shared image list is replaced by this record's attachment file names, read from
		// column index 2, so that save can re-add them.
		PTSingleton.getInstance().listImages.clear();
		if(c != null && c.moveToFirst()) {
			for(int i = 0; i < c.getCount(); i++) {
				// The cursor is already on its first row. Later passes advance it first and stop
				// if it runs out.
				if(i > 0)
					if(c.moveToNext() == false) break;
				PTSingleton.getInstance().listImages.add(c.getString(2));
			}
		}
		if (c != null)
			c.close();
		if(PTSingleton.getInstance().listImages.size() <= 0)
			this._textImages.setText("");
		else
			_textImages.setText(getResources().getString(R.string.text_images, PTSingleton.getInstance().listImages.size()));
	}

	/** The day the date label shows, parsed in the medium date form of the device that wrote it. */
	private Date labelDate() {
		// Parsing starts at position 0 of the trimmed label, so the leading space that some paths
		// write is ignored. As java.text.DateFormat defines it, text not in that form yields null.
		return DateFormat.getMediumDateFormat(getBaseContext()).parse(_cbDate.getText().toString().trim(), new ParsePosition(0));
	}

	private void setDateOnTimeSelectors(Date dt) {}

}
