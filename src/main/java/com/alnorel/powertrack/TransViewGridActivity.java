/*
 * Shows stored transfer records in a grid built by hand from inflated row and cell layouts, and
 * lets the user edit one unsent or error record or delete several. Two pairs of radio buttons
 * drive the refreshes: one picks all types or the current type's visible buttons as columns, the
 * other picks all dates or the date chosen in a picker dialog. Each change calls inflateData with
 * both flags, which rebuilds the grid, the totals and the selection from a new cursor held in _ct.
 * selectedRecords holds the record ids of ticked rows and is read by the edit and delete buttons,
 * and a successful return from the edit screen rebuilds the grid.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ButtonData;
import com.alnorel.powertrack.BizObjects.TransMemo;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.BizObjects.TransferData.TransStatus;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbSecurity;
import com.alnorel.powertrack.DbObjects.DbTransMemo;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.DbObjects.DbTypesButtons;
import com.alnorel.powertrack.Utility.DisplayUtils;
import com.alnorel.powertrack.Utility.PTSecurity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransViewGridActivity extends BaseActivity {

	/**
	 * Cursor from the latest query in inflateData or onResume; each query replaces it and is
	 * registered with startManagingCursor.
	 */
	private Cursor _ct;
	/**
	 * inflateData writes the hours sum and row count here; dateSelected shows the date filter as
	 * text.
	 */
	private TextView totalHours, totalRecords, dateSelected;
	/**
	 * Checked means columns follow the current type's visible buttons; its state is read back as
	 * the first flag of inflateData on each refresh.
	 */
	private RadioButton currentRadioBtn;
	/**
	 * Checked means no date filter; its state is read back as the second flag of inflateData on
	 * each refresh.
	 */
	private RadioButton allDateRadioBtn;
	/**
	 * Record ids (the "_id" column) of ticked rows, in tick order; cleared on every rebuild
	 * because the rows it names are replaced.
	 */
	private List<String> selectedRecords = new ArrayList<String>();
	/**
	 * Date chosen in the picker, or null until one is picked; with the date filter on and this
	 * still null, inflateData leaves the grid as it is.
	 */
	private Date dpDate;
	Button _btnDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_data_grid_view);

		Button buttonExit = (Button) findViewById(R.id.buttonExit);
		Button buttonEdit = (Button) findViewById(R.id.buttonEdit);
		Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
		totalHours = (TextView) findViewById(R.id.totalHours);
		totalRecords = (TextView) findViewById(R.id.totalRecords);
		dateSelected = (TextView) findViewById(R.id.dateSelected);
		currentRadioBtn = (RadioButton) findViewById(R.id.currentRadioBtn);
		RadioButton allRadioBtn = (RadioButton) findViewById(R.id.allRadioBtn);

		allDateRadioBtn = (RadioButton) findViewById(R.id.allDateRadioBtn);
		RadioButton dateRadioBtn = (RadioButton) findViewById(R.id.selectDatesRadioBtn);

		// Setting the radio button's text
		allDateRadioBtn.setText("All Dates");

		// Start state is all types and all dates; the listeners are attached only after these
		// setChecked calls, so the single first build is the call at the end of onCreate.
		dpDate = null;
		allRadioBtn.setChecked(true);
		allDateRadioBtn.setChecked(true);
		dateSelected.setText("All Dates");

		_btnDate = (Button) findViewById(R.id.button_calendar);

		currentRadioBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// Only the call with the checked flag true rebuilds, so the button being
						// unchecked does not cause a second rebuild.
						if (arg1) {
							inflateData(true, allDateRadioBtn.isChecked());
						}
					}
				});

		allRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					inflateData(false, allDateRadioBtn.isChecked());
				}
			}

		});

		allDateRadioBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							// Label goes back to all dates before the rebuild, which keeps the
							// current type choice.
							dateSelected.setText("All Dates");
							inflateData(currentRadioBtn.isChecked(), true);
						}
					}
				});

		dateRadioBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					// With no date picked yet the label says None, and inflateData then keeps the
					// grid unchanged until a date is chosen.
					if (dpDate == null) {
						dateSelected.setText("Selected : None");
					} else {
						dateSelected.setText("Selected : "
								+ (DateFormat.format("MM-dd-yyyy", dpDate))
										.toString());
					}
					inflateData(currentRadioBtn.isChecked(), false);
				}
			}
		});

		buttonExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit reports RESULT_OK, while the back key reports RESULT_CANCELED; both close
				// _ct after finish.
				setResult(Activity.RESULT_OK);
				finish();
				if (_ct != null) {
					_ct.close();
				}
			}

		});

		buttonEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing needs exactly one ticked row; zero or several ticked rows show the
				// Select Record dialog instead.
				if (selectedRecords != null && selectedRecords.size() == 1) {
					Cursor cursor = new DbTransfer(
							getApplicationContext())
							.GetAllTransferDataFilteredByRecordId(selectedRecords.get(0));
					// If the id no longer matches a record, the cursor is empty and the click does
					// nothing.
					if (cursor.moveToFirst()) {
						// Only records whose Transd is Unsent or Error may be edited; any other
						// status value shows the error dialog.
						if (cursor.getInt(cursor.getColumnIndex("Transd")) != TransferData.TransStatus.Unsent
								.ordinal()
								&& cursor.getInt(cursor.getColumnIndex("Transd")) != TransferData.TransStatus.Error
										.ordinal()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(TransViewGridActivity.this);
							builder.setTitle("Error");
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.setMessage("This record could not be edited, as it is sent to server.");
							builder.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							AlertDialog dlg = builder.create();
							dlg.show();
						} else {
							// Edit only the records which are unsent or in error.
							// get the transfer data from the selected records
							PTSingleton.getInstance().transferData = DbTransfer
									.getTransferDataFromDb(cursor);
							// Edit only selected records
							Intent intent = new Intent(getApplicationContext(), ButtonEditActivity.class);
							// The record travels through the PTSingleton's transferData field
							// rather than the intent; request code 123 is the one onActivityResult
							// checks before rebuilding.
							startActivityForResult(intent, 123);
						}
						cursor.close();
					} else {
						cursor.close();
						return;
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(TransViewGridActivity.this);
					builder.setTitle("Select Record");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("Please select one record to edit");
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					AlertDialog dlg = builder.create();
					dlg.show();
				}
			}
		});

		buttonDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting needs at least one ticked row.
				if (selectedRecords != null && selectedRecords.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TransViewGridActivity.this);
					builder.setTitle("Confirm Deletion");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("This will cause one or more records to be deleted ");
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletion runs only after OK; the rebuild then clears
									// selectedRecords, so stale ids are not kept.
									new DbTransfer(getBaseContext())
											.deleteMultipleRecords(selectedRecords);
									inflateData(
											currentRadioBtn.isChecked(),
											allDateRadioBtn.isChecked());
									Toast.makeText(
											getBaseContext(),
											"Record(s) Deleted...",
											Toast.LENGTH_SHORT).show();
								}
							});
					builder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					AlertDialog dlg = builder.create();
					dlg.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TransViewGridActivity.this);
					builder.setTitle("Select Record");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("Please select at least one record");
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					AlertDialog dlg = builder.create();
					dlg.show();
				}
			}
		});

		_btnDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a picker dialog each time the calendar button is pressed.
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View dialoglayout = inflater.inflate(R.layout.date_picker_layout_small, null);
				Dialog dialog = new Dialog(TransViewGridActivity.this);
				dialog.setContentView(dialoglayout);
				dialog.setTitle("Select a Date");
				dialog.setCancelable(true);
				final TextView txt = (TextView) dialog
						.findViewById(R.id.textDate);
				// The label first shows today, since the picker below also starts on today.
				final Date date = new Date();
				dialog.setOnShowListener(new Dialog.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						txt.setText(DateFormat.format("EEEE, MMMM dd, yyyy",
								date));
					}
				});
				final DatePicker dp = (DatePicker) dialog
						.findViewById(R.id.datePicker1);
				// Date counts years from 1900 and months from zero, so adding 1900 gives the
				// picker's year while the month already matches the picker's zero-based month.
				Date newDate = new Date();
				dp.init(newDate.getYear() + 1900, newDate.getMonth(),
						newDate.getDate(),
						new DatePicker.OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker arg0,
									int year, int month, int day) {
								// Each change turns the picker's year back into a Date by
								// subtracting 1900, so the label follows the picker.
								Date date = new Date(year - 1900, month, day);
								txt.setText(DateFormat.format(
										"EEEE, MMMM dd, yyyy", date));
							}
						});
				Button btnDone = (Button) dialog.findViewById(R.id.button_done);
				btnDone.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Done stores the picked day at midnight in dpDate and updates the label.
						Date date = new Date(dp.getYear() - 1900,
								dp.getMonth(), dp.getDayOfMonth());
						dpDate = date;
						dateSelected.setText("Selected : "
								+ (DateFormat.format("MM-dd-yyyy", dpDate))
										.toString());

						// If the date button is already checked, setChecked(true) would not fire
						// its listener, so the rebuild is called here; otherwise checking it fires
						// the listener, which rebuilds.
						if (dateRadioBtn.isChecked()) {
							inflateData(currentRadioBtn.isChecked(), false);
						} else {
							dateRadioBtn.setChecked(true);
						}
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});
		// First build: all types and all dates.
		inflateData(false, true);

	}

	private void CheckScreen() {
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		String toastMsg;
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			toastMsg = "Large screen";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			toastMsg = "Normal screen";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			toastMsg = "Small screen";
			break;
		default:
			toastMsg = "Screen size is neither large, normal or small";
		}
		Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns one ButtonData per visible button row of the type, in cursor order, with btnIndex
	 * set to its position and its conduit header and fields loaded by ConduitID. The array is
	 * sized from the cursor count, and the loop also stops when moveToNext fails. An empty cursor
	 * gives an empty array.
	 */
	private ButtonData[] getButtons(int typeId) {
		ButtonData buttons[] = null;
		DbTypesButtons dbTypBtn = new DbTypesButtons(getBaseContext());
		Cursor cursor = dbTypBtn.GetVisibleButtons(typeId);
		buttons = new ButtonData[cursor.getCount()];
		if (cursor.moveToFirst()) {
			for (int index = 0; index < buttons.length; index++) {
				buttons[index] = DbTypesButtons.GetButtonDataFromDb(cursor);
				buttons[index].btnIndex = index;
				// A new DbConduit is made for each button.
				DbConduit conduit = new DbConduit(getBaseContext());
				buttons[index].cdtHeader = conduit
						.getConduitHeader(buttons[index].ConduitID);
				buttons[index].cdtFields = conduit
						.getConduitConfig(buttons[index].ConduitID);
				if (!cursor.moveToNext()) {
					break;
				}
			}
		}
		cursor.close();
		return buttons;
	}
	
	/*
	 * The number of columns is dynamic here according to the button configuration.
	 * 7 cols are fixed - UserID, UserName, Hours, Date, Time, Status and Note.
	 * */
	private void inflateData(boolean isFiltered, boolean isAllDate) {

		// The grid is rebuilt only when the date filter is off or a date has been picked.
		if (isAllDate || (dpDate != null)) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.recordsLayout);
			linearLayout.removeAllViews();
			// The selection is cleared because every row view is recreated below.
			selectedRecords.clear();

			/* for SetOnClick event */
			final LinearLayout layout = linearLayout;
			final List<String> recordIds = new ArrayList<String>();
			final List<GridViewData> gridRows = new ArrayList<GridViewData>();

			DbTransfer dbTransfer = new DbTransfer(getApplicationContext());
			GridViewData tableCols;
			int cols;
			ButtonData buttons[] = null;
			// Filtered gives 7 fixed columns plus one per visible button; unfiltered gives 17,
			// which is the 7 fixed ones, a Type column and nine numbered button columns. For
			// example, a type with 3 visible buttons gives 10 columns: 0 to 4 fixed, 5 to 7
			// captions, 8 Status and 9 Note.
			if (isFiltered) {
				buttons = getButtons(PTSingleton.getInstance().currentType.TypeID);
				cols = 7 + buttons.length;
			} else {
				cols = 17;
			}
			// Header row
			String[] rowValues = new String[cols];
			tableCols = new GridViewData();
			rowValues[0] = "UserID";
			rowValues[1] = "UserName";
			rowValues[2] = "Hours";
			rowValues[3] = "Date";
			rowValues[4] = "Time";
			if (isFiltered) {
				// Button captions fill columns 5 up to cols-3, one per button in cursor order.
				for (int i = 5; i < (cols - 2); i++) {
					rowValues[i] = buttons[i-5].Caption;
				}
			} else {
				rowValues[5] = "Type";
				// Unfiltered, columns 6 to 14 get the headers Button1 to Button9.
				for (int i = 6; i < (cols - 2); i++) {
					rowValues[i] = "Button" + (i-6+1);
				}
			}
			rowValues[cols - 2] = "Status";
			rowValues[cols - 1] = "Note";

			tableCols.setColumnValues(cols, rowValues);
			gridRows.add(tableCols);
			// Filtered data cells are found later by the header caption of their column, so the
			// header values are kept.
			String[] headerValues = rowValues;

			DbTransMemo dbTransMemo = new DbTransMemo(getBaseContext());

			// All four queries ask only for Sent, Unsent and Confirmed records, and the date
			// variants also pass dpDate.
			if (isAllDate) {
				if (isFiltered) {
					_ct = dbTransfer
							.GetAllTransferDataByType(new TransStatus[] {
									TransStatus.Sent, TransStatus.Unsent,
									TransStatus.Confirmed });
				} else {
					_ct = dbTransfer.GetTransferDataAllType(new TransStatus[] {
							TransStatus.Sent, TransStatus.Unsent,
							TransStatus.Confirmed });
				}
			} else {
				if (isFiltered) {
					_ct = dbTransfer
							.GetAllTransferDataByTypeWithDate(
									new TransStatus[] { TransStatus.Sent,
											TransStatus.Unsent,
											TransStatus.Confirmed }, dpDate);
				} else {
					_ct = dbTransfer.GetTransferDataAllTypeWithDate(
							new TransStatus[] { TransStatus.Sent,
									TransStatus.Unsent, TransStatus.Confirmed },
							dpDate);
				}
			}
			startManagingCursor(_ct);

			if (_ct.moveToFirst()) { // has data
				String columnName;
				// Sum of the Duration values of all rows, shown as the hours total.
				float hours = 0;
				// The loop is bounded by the row count and also stops when moveToNext fails.
				for (int row = 0; row < _ct.getCount(); row++) {

					tableCols = new GridViewData();
					rowValues = new String[cols];
					// recordIds.get(i) is the id of data row i, which is grid row i+1 because grid
					// row 0 is the header.
					recordIds.add(_ct.getString(_ct
							.getColumnIndex("_id")));
					for (int col = 0; col < cols; col++) {
						if (col == 0) {
							rowValues[col] = _ct.getString(_ct
									.getColumnIndex("UserID"));
						} else if (col == 1) {
							rowValues[col] = _ct.getString(_ct
									.getColumnIndex("UserName"));
						} else if (col == 2) {
							String duration = _ct
									.getString(_ct
											.getColumnIndex("Duration"));
							try {
								// A Duration that is not a number is left out of the total but
								// still shown in its cell.
								hours += Float.parseFloat(duration);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
							rowValues[col] = duration;
						} else if (col == 3) {
							String dateTime = _ct.getString(_ct
									.getColumnIndex("StartTime"));
							try {
								// StartTime is parsed with "yyyy-MM-dd hh:mm:ss" and shown as
								// month/day/year; if parsing fails the cell stays null and is
								// shown empty.
								Date trydate = new SimpleDateFormat(
										"yyyy-MM-dd hh:mm:ss")
										.parse(dateTime);
								rowValues[col] = new SimpleDateFormat(
										"MM/dd/yyyy").format(trydate);
							} catch (ParseException e) {
								e.printStackTrace();
							}

						} else if (col == 4) {
							String time;
							time = PTSingleton
									.getTime(_ct.getString(_ct
											.getColumnIndex("StartTime")));

							System.out.println("The complete time format : "
									+ time);
							rowValues[col] = time.toString();
						} else if (col == (cols - 2)) {
							// Sent is shown as "Sending", Unsent by its enum name and Confirmed as
							// "Sent"; any other status value leaves the cell empty.
							int transdStatus = _ct.getInt(_ct
									.getColumnIndex("Transd"));
							if (transdStatus == TransferData.TransStatus.Sent
									.ordinal()) {
								rowValues[col] = "Sending";
							} else if (transdStatus == TransferData.TransStatus.Unsent
									.ordinal()) {
								rowValues[col] = TransferData.TransStatus.Unsent
										.name();
							} else if (transdStatus == TransferData.TransStatus.Confirmed
									.ordinal()) {
								rowValues[col] = "Sent";
							}
						} else if (col == (cols - 1)) {
							// The note comes from the memo table by record id and is trimmed; a
							// missing memo or memo text leaves the cell empty.
							TransMemo transMemo = dbTransMemo
									.GetTransMemo(_ct.getString(_ct
											.getColumnIndex("_id")));
							if (transMemo != null && transMemo.MemoText != null) {
								rowValues[col] = transMemo.MemoText.trim();
							}
						} else {
							if (isFiltered) {
								// Filtered, the type and header caption give a button index, and
								// the column is "Field" plus index+1 plus "Display"; for example,
								// index 2 reads "Field3Display". Unfiltered, column 5 reads
								// TransType and columns 6 to 14 read Field1Display to
								// Field9Display.
								columnName = "Field" + (dbTransfer.getButtonIndex(PTSingleton.getInstance().currentType.TypeID, headerValues[col]) + 1) + "Display";
							} else {
								if (col == 5) {
									columnName = "TransType";
								} else {
									columnName = "Field" + (col-6+1) + "Display";
								}
							}
							rowValues[col] = _ct.getString(_ct
									.getColumnIndex(columnName));
						}
					}
					tableCols.setColumnValues(cols, rowValues);
					gridRows.add(tableCols);
					if (!_ct.moveToNext()) {
						break;
					}
				}

				// Both totals are set after the loop, so they cover every row read.
				totalHours.setText("Hours : " + hours);
				totalRecords.setText("Records : " + _ct.getCount());

				// Second pass draws the header as row 0, then each data row.
				if (gridRows.size() > 0) {
					for (int r = 0; r < gridRows.size(); r++) {
						GridViewData gridViewData = gridRows.get(r);
						View row = View.inflate(this,
								R.layout.view_data_grid_row, null);
						// pos is the grid row; for a data row the record id is rowRecIds.get(pos -
						// 1).
						final int pos = r;
						final List<String> rowRecIds = recordIds;
						final List<GridViewData> rowGridRows = gridRows;
						final LinearLayout recordsLayout = layout;
						row.findViewById(R.id.checkbox).setOnClickListener(
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (v instanceof CheckBox) {
											boolean check = ((CheckBox) v)
													.isChecked();
											if (check) {// item checked
												if (pos == 0) {// header: select all
													// Rows ticked before are in rowRecIds too, so the list
													// starts again to hold each id once.
													selectedRecords.clear();
													selectedRecords
															.addAll(rowRecIds);
													for (int r = 0; r < rowGridRows
															.size(); r++) {
														// The loop includes the header row; rows are found
														// by the "Row"+r tag set below, and setChecked does
														// not fire these click listeners, so no id is added
														// twice.
														View row = recordsLayout
																.findViewWithTag("Row"
																		+ r);
														((CheckBox) row
																.findViewById(R.id.checkbox))
																.setChecked(true);
													}
												} else {// else selected item
													// A single tick appends that row's id.
													selectedRecords.add(rowRecIds
															.get(pos - 1));
												}

											} else {// else item deselected
												if (pos == 0) {// de select all

													// Unticking the header empties the selection and
													// unticks every row.
													selectedRecords.clear();
													for (int r = 0; r < rowGridRows
															.size(); r++) {
														View row = recordsLayout
																.findViewWithTag("Row"
																		+ r);
														((CheckBox) row
																.findViewById(R.id.checkbox))
																.setChecked(false);
													}
												} else {// else unselect a
														// specific item
													selectedRecords
															.remove(rowRecIds
																	.get(pos - 1));
												}
											}
										}
									}
								});

						// rowValues is reused to hold this row's cells for drawing.
						rowValues = gridViewData.getColumnValues();
						for (int col = 0; col < gridViewData.getColumnsCount(); col++) {
							LinearLayout rowLayout = (LinearLayout) row
									.findViewById(R.id.tableRow);
							View view = View.inflate(this,
									R.layout.view_data_grid_column, null);
							TextView textView = (TextView) view
									.findViewById(R.id.field_text_view);
							String readText = rowValues[col];
							textView.setText(readText);
							final String fieldData = readText;
							// Tapping a cell with text shows its full text in a dialog, since
							// cells are given fixed widths.
							textView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (fieldData != null
											&& !fieldData.isEmpty()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(TransViewGridActivity.this);
										builder.setTitle("Record data");
										builder.setMessage(fieldData);
										builder.setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
										AlertDialog dlg = builder.create();
										dlg.show();
									}
								}
							});
							// Widths are in dp and converted to pixels below.
							int width = 120;
							// Row 0 is styled as the header, white and centered on dark blue; data
							// rows are left-aligned on white with the divider color around them.
							if (r == 0) {
								row.findViewById(R.id.separator)
										.setBackgroundColor(
												getResources().getColor(
														android.R.color.white));
								row.findViewById(R.id.rowLayoutParent)
										.setBackgroundColor(
												getResources().getColor(
														android.R.color.holo_blue_dark));
								textView.setTextColor(getResources().getColor(
										android.R.color.white));

								view.findViewById(R.id.fieldSeparator)
										.setBackgroundColor(
												getResources().getColor(
														android.R.color.white));
								TextView textViewParams = ((TextView) view.findViewById(R.id.field_text_view));
								textViewParams.setGravity(Gravity.CENTER_HORIZONTAL
										| Gravity.CENTER_VERTICAL);
							} else {
								row.findViewById(R.id.separator)
										.setBackgroundColor(
												getResources()
														.getColor(
																R.color.edit_tag_list_divider_color));
								textView.setBackgroundColor(getResources()
										.getColor(android.R.color.white));
								view.findViewById(R.id.fieldSeparator)
										.setBackgroundColor(
												getResources()
														.getColor(
																R.color.edit_tag_list_divider_color));
								row.findViewById(R.id.rowLayoutParent)
										.setBackgroundColor(
												getResources()
														.getColor(
																R.color.edit_tag_list_divider_color));
								TextView textViewParams = ((TextView) view.findViewById(R.id.field_text_view));
								textViewParams.setGravity(Gravity.CENTER_VERTICAL
										| Gravity.LEFT);

								row.findViewById(R.id.rowLayout)
										.setBackgroundColor(
												getResources().getColor(
														android.R.color.white));
							}

							// A width of 0 hides the UserID column; the other widths are name 100,
							// hours 60, date 100, time 80, status 60, and 120 for Type, button and
							// Note columns.
							if (col == 0) { // User ID should be hidden always
								width = 0;
							} else if (col == 1) {// User name
								width = 100;
							} else if (col == 2) {// Hours
								width = 60;
							} else if (col == 3) {// date
								width = 100;
							} else if (col == 4) {// time
								width = 80;
							} else if (col == (cols - 2)) {// Status
								width = 60;
							} else {
								width = 120;
							}
							RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
									(int) DisplayUtils.convertDpToPixel(width,
											getApplicationContext()),
									android.view.ViewGroup.LayoutParams.MATCH_PARENT);
							view.findViewById(R.id.fieldBoxColor)
									.setLayoutParams(parms);
							rowLayout.addView(view);
						}
						// This tag is how the header checkbox finds each row for select and
						// deselect all.
						row.setTag("Row" + r);
						linearLayout.addView(row);
					}
				}
			} else {
				// With no matching records the grid is already cleared above, so only the totals
				// are reset to zero.
				totalHours.setText("Hours : " + 0);
				totalRecords.setText("Records : " + 0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 123 is the request code used by the edit button; only RESULT_OK triggers the rebuild.
		if (requestCode == 123) {
			if (resultCode == Activity.RESULT_OK) {
				inflateData(currentRadioBtn.isChecked(),
						allDateRadioBtn.isChecked());
			}
		}
	}

	/**
	 * True only when a function security entry named "Deny Next Day Submittals" exists and
	 * PTSecurity grants it for the current user's SecID; a missing entry gives false.
	 */
	public boolean userHasDenyNextDaySubmittal() {
		DbSecurity dbSecurity = new DbSecurity();
		String functionSec = dbSecurity.GetFunctionSec("Deny Next Day Submittals");
		if (functionSec != null) {
			return PTSecurity.checkPermission(
					PTSingleton.getInstance().currentUser.SecID,
					functionSec);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED, unlike the exit button.
		setResult(Activity.RESULT_CANCELED);
		finish();
		if (_ct != null) {
			_ct.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DbTransfer dbTransfer = new DbTransfer(getBaseContext());

	    // The TransNoType flag on the PTSingleton picks the query: all filtered transfer data, or
	    // Unsent records with the next day denial flag from userHasDenyNextDaySubmittal; either
	    // one replaces _ct.
	    if(PTSingleton.getInstance().TransNoType){
			_ct=dbTransfer.GetAllTransferDataFiltered();
		}
	    else{
			_ct = dbTransfer.GetTransferDataPerTransStatus(TransStatus.Unsent, true,
					userHasDenyNextDaySubmittal());
	    }
		// Managed like the cursors of inflateData, so the activity closes it at destroy.
		startManagingCursor(_ct);
	}
}
