/*
 * Shows stored transfer records as an expandable list with one group per record, whose children
 * are caption and value rows built from the record's type buttons, its memo and its status. The
 * group cursor comes from DbTransfer: the shared PTSingleton TransNoType flag picks either
 * GetAllTransferDataFiltered or the Unsent status query. The same choice is repeated in onCreate,
 * onResume, after a delete and after an edit returns. Clicking a group leaves only that group
 * open, and for Unsent or Error records it copies the record into PTSingleton.transferData, which
 * the Edit screen and the Delete dialog then use. Exit and back finish the screen and close the
 * cursors it holds.
 */
package com.alnorel.powertrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.TransMemo;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.BizObjects.TransferData.TransStatus;
import com.alnorel.powertrack.DbObjects.DbSecurity;
import com.alnorel.powertrack.DbObjects.DbTransMemo;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.DbObjects.DbTypes;
import com.alnorel.powertrack.DbObjects.DbTypesButtons;
import com.alnorel.powertrack.DbObjects.DbUtil;
import com.alnorel.powertrack.Utility.PTSecurity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TransViewActivity extends BaseActivity
{
    /**
     * Built once in onCreate; later refreshes only swap its group cursor with changeCursor, so the
     * view binder and layouts chosen there stay in use.
     */
    private SimpleCursorTreeAdapter _cursorTreeAdapter;
    /**
     * Current group cursor; group clicks read rows from it by position, so it must be the cursor
     * the adapter is showing.
     */
    private Cursor _ct;
    /**
     * Children cursor most recently built by GetChildCursor; only the latest one is kept, and it
     * is the one closed on exit or back.
     */
    private Cursor _ctChild;
    /**
     * Group position of the last click, -1 until a group is clicked.
     */
    private int _position = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exp_list_view);

        // Get a reference to the Expandablelistview
        ExpandableListView expListView = (ExpandableListView) findViewById(R.id.expandableListTransactions);

        // Get a reference to the Exit button
        Button btnExit = (Button) findViewById(R.id.buttonExit);

        // Get references to the Edit and Delete buttons
        final Button btnEdit = (Button) findViewById(R.id.buttonEdit);
        final Button btnDelete = (Button) findViewById(R.id.buttonDelete);

        // Both start disabled because no row has been selected yet, so PTSingleton.transferData
        // may not match any visible record.
        btnEdit.setEnabled(false);
        btnDelete.setEnabled(false);

        DbTransfer xData = new DbTransfer(getBaseContext());

        // TransNoType picks the group layout without a type column together with the all-records
        // query; otherwise the typed layout and the Unsent status query are used.
        if (PTSingleton.getInstance().TransNoType) {
            _ct = xData.GetAllTransferDataFiltered();
            // Map the items from the DB with the layout and the expandablelistview
            _cursorTreeAdapter = new SimpleCursorTreeAdapter(getApplicationContext(), _ct, R.layout.exp_list_group_no_type,
                    R.layout.exp_list_group_no_type, new String[]{"Field1Display","Duration", "StartTime", "errorMessage"}, new int[] {R.id.text_value, R.id.text_duration, R.id.text_datetime, R.id.errorTextView},
                    R.layout.exp_list_child, R.layout.exp_list_child, new String[] {"fldCaption", "fldValue"}, new int[] {R.id.text_caption, R.id.text_value}) {
                @Override
                protected Cursor getChildrenCursor(Cursor groupCursor) {
                    // Build the caption and value rows for this group; a null result leaves the
                    // group with no children.
                    TransViewActivity.this._ctChild = GetChildCursor(groupCursor);
                    return _ctChild;
                }
            };

            _cursorTreeAdapter.setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                    // Only group rows reach these branches: child cursors have three columns, so
                    // the count check fails for them, and it also makes column 19, the status,
                    // safe to read. Column 4 holds time text and column 30 the error text.
                    if ((aColumnIndex == 4 || aColumnIndex == 30) && aCursor.getColumnCount() >= 20) {
                        String timeStr = aCursor.getString(aColumnIndex);
                        TextView tv = (TextView) aView;
                        // For Error rows, column 4 shows the time plus (Error) in dark red and
                        // column 30 shows "Reason:" with any stored message; for other statuses
                        // column 4 is blue and column 30 is blanked.
                        if (aCursor.getInt(19) == TransStatus.Error.ordinal()) {
                            if (aColumnIndex == 4) {
                                tv.setText(timeStr + " (Error)");
                                tv.setTextColor(Color.rgb(150, 0, 0));
                            } else {
                                String errMsg = aCursor.getString(aColumnIndex);
                                if (errMsg != null && !errMsg.isEmpty()) {
                                    tv.setText("Reason: " + errMsg);
                                } else {
                                    tv.setText("");
                                }
                                tv.setTextColor(Color.BLACK);
                            }
                        } else if (aColumnIndex == 4) {
                            tv.setText(timeStr);
                            tv.setTextColor(Color.BLUE);
                        } else {
                            tv.setText("");
                        }
                        // Returning true tells the adapter the view is already bound, so its
                        // default text binding is skipped.
                        return true;
                    } else if ((aColumnIndex == 15) && aCursor.getColumnCount() > 15) {
                        try {
                            String fromDBdateTimeStr = aCursor.getString(aColumnIndex);
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                            Date dateTime = df.parse(fromDBdateTimeStr);
                            String dateStr = DateFormat.getDateFormat(getApplicationContext()).format(dateTime);
                            String timeStr = DateFormat.getTimeFormat(getApplicationContext()).format(dateTime);
                            ((TextView) aView).setText(dateStr + " " + timeStr);
                            return true;
                        } catch (Exception ex) {
                            // On a parse failure the binder returns false, so the adapter falls
                            // back to showing the raw stored string.
                            return false;
                        }
                    }
                    // All other columns get the adapter's default text binding.
                    return false;
                }
            });

        } else { // not PTSingleton.getInstance().TransNoType
            // Typed layout, whose binder treats column 2 as the time text in place of column 4;
            // the next-day permission result is passed into the query.
            _ct = xData.GetTransferDataPerTransStatus(TransferData.TransStatus.Unsent, true, userHasDenyNextDaySubmittal());

            // Map the items from the DB with the layout and the expandablelistview
            _cursorTreeAdapter = new SimpleCursorTreeAdapter(getApplicationContext(), _ct, R.layout.exp_list_group,
                    R.layout.exp_list_group, new String[]{"TransType","Field1Display","Duration", "StartTime", "errorMessage"}, new int[] {R.id.text_type, R.id.text_value, R.id.text_duration, R.id.text_datetime, R.id.errorTextView},
                    R.layout.exp_list_child, R.layout.exp_list_child, new String[] {"fldCaption", "fldValue"}, new int[] {R.id.text_caption, R.id.text_value}) {
                @Override
                protected Cursor getChildrenCursor(Cursor groupCursor) {
                    TransViewActivity.this._ctChild = GetChildCursor(groupCursor);
                    return _ctChild;
                }
            };

            _cursorTreeAdapter.setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                    if ((aColumnIndex == 2 || aColumnIndex == 30) && aCursor.getColumnCount() >= 20) {
                        String timeStr = aCursor.getString(aColumnIndex);
                        TextView tv = (TextView) aView;
                        if (aCursor.getInt(19) == TransStatus.Error.ordinal()) {
                            if (aColumnIndex == 2) {
                                tv.setText(timeStr + " (Error)");
                                tv.setTextColor(Color.rgb(150, 0, 0));
                            } else {
                                String errMsg = aCursor.getString(aColumnIndex);
                                if (errMsg != null && !errMsg.isEmpty()) {
                                    tv.setText("Reason: " + errMsg);
                                } else {
                                    tv.setText("");
                                }
                                tv.setTextColor(Color.BLACK);
                            }
                        } else {
                            if (aColumnIndex == 2) {
                                tv.setText(timeStr);
                                tv.setTextColor(Color.BLUE);
                            } else {
                                tv.setText("");
                            }
                        }
                        return true;
                    } else if ((aColumnIndex == 15) && (aCursor.getColumnCount() > 15)) {
                        try {
                            String fromDBdateTimeStr = aCursor.getString(aColumnIndex);
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                            Date dateTime = df.parse(fromDBdateTimeStr);
                            String dateStr = DateFormat.getDateFormat(getApplicationContext()).format(dateTime);
                            String timeStr = DateFormat.getTimeFormat(getApplicationContext()).format(dateTime);
                            ((TextView) aView).setText(dateStr + " " + timeStr);
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                    return false;
                }
            });
        }
        expListView.setAdapter(_cursorTreeAdapter);

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // True when the group was already open before this click, so the click means
                // collapse.
                boolean isExpanding = parent.isGroupExpanded(groupPosition);
                _position = groupPosition;

                // Collapse every group first so at most one stays open, keeping _position and the
                // selected record matched to the open group.
                for (int i = 0; i < _cursorTreeAdapter.getGroupCount(); i++)
                    parent.collapseGroup(i);
                if (!isExpanding) {
                    parent.expandGroup(groupPosition);
                    if (_ct.moveToPosition(_position)) {
                        // Status column 19 is compared with enum ordinals, so reordering
                        // TransStatus changes which stored values count as Unsent or Error.
                        if (_ct.getInt(19) == TransStatus.Unsent.ordinal() || _ct.getInt(19) == TransStatus.Error.ordinal()) {
                            // allow users to edit buttons if the transaction is unsent or failed
                            btnEdit.setEnabled(true);
                            btnDelete.setEnabled(true);
                            // Copy the row into the shared singleton; ButtonEditActivity and the
                            // Delete dialog read the record from there, not from this cursor.
                            PTSingleton.getInstance().transferData = DbTransfer.getTransferDataFromDb(_ct);
                        } else {
                            btnEdit.setEnabled(false);
                            btnDelete.setEnabled(false);
                        }
                    } else {
                        btnEdit.setEnabled(false);
                        btnDelete.setEnabled(false);
                    }
                } else {
                    parent.collapseGroup(groupPosition);
                    btnEdit.setEnabled(false);
                    btnDelete.setEnabled(false);
                }
                // Returning true consumes the click so the list does not also toggle the group
                // itself, which would undo the expand or collapse above.
                return true;
            }
        });

        // Set an onClick listener for the exit button
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK tells the caller the screen was left through Exit; back sends
                // RESULT_CANCELED instead.
                setResult(RESULT_OK);
                finish();
                if (TransViewActivity.this._ct != null)
                    TransViewActivity.this._ct.close();
                if (TransViewActivity.this._ctChild != null)
                    TransViewActivity.this._ctChild.close();
            }
        });

        // Set an onClick listener for the edit button
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newButtonEditActivity = new Intent(getApplicationContext(), ButtonEditActivity.class);
                // Request code 123 is the one onActivityResult checks before reloading the list
                // after an edit.
                startActivityForResult(newButtonEditActivity, 123);
            }
        });

        // Set an onClick listener for the delete button
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ask the user if they really want to delete
                AlertDialog.Builder alert = new AlertDialog.Builder(TransViewActivity.this);
                alert.setTitle("Confirm Deletion");
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                // The text comes from PTSingleton.transferData, which a group click sets only for
                // an Unsent or Error row, the only case that enables this button.
                alert.setMessage("Confirm Deletion of: " +
                        PTSingleton.getInstance().transferData.Field1Display.trim() +

                        " from " + DateFormat.getMediumDateFormat(getBaseContext()).format(PTSingleton.getInstance().transferData.StartTime) +

                        " " + DateFormat.getTimeFormat(getBaseContext()).format(PTSingleton.getInstance().transferData.StartTime));

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()

                {
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        DbTransfer xTrans = new DbTransfer(getBaseContext());
                        // Delete by the stored record ID, then re-run the query chosen by
                        // TransNoType so the list no longer shows the row.
                        xTrans.DeleteTransferData(PTSingleton.getInstance().transferData.RecordID);

                        if (PTSingleton.getInstance().TransNoType)
                            _ct = xTrans.GetAllTransferDataFiltered();
                        else
                            _ct = xTrans.GetTransferDataPerTransStatus(TransStatus.Unsent, true, userHasDenyNextDaySubmittal());

                        // _ct is reassigned before changeCursor so later group clicks read
                        // positions from the list now shown.
                        _cursorTreeAdapter.changeCursor(_ct);
                        // transferData still holds the deleted record, so Edit and Delete wait for the next group click.
                        btnEdit.setEnabled(false);
                        btnDelete.setEnabled(false);
                        Toast toast = Toast.makeText(getBaseContext(), "Item Deleted...", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()

                {
                    // Cancel only closes the dialog; nothing is deleted and the buttons stay
                    // enabled.
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        // Canceled.
                    }
                });

                alert.create().show();
            }
        });
    }

    /**
     * Builds one group's children as a single SQL text of UNION SELECTs returning _id, fldCaption
     * and fldValue. Group column 2 names the type, column 0 keys the memo and column 19 holds the
     * status. Returns null, meaning no children, when the type is not found or has no visible
     * buttons.
     */
    private Cursor GetChildCursor(Cursor aGroupCur) {
        // Look up the type entry by name
        Cursor childCursor = null;
        DbTypesButtons xTypeButton = new DbTypesButtons(getBaseContext());
        DbTypes xTypes = new DbTypes(getBaseContext());
        Cursor ctType = xTypes.GetTypeByName(aGroupCur.getString(2));
        if (ctType.moveToFirst()) {
            // We have found a record that matches, now we must match it with the buttons it references
            Cursor ctButtons = xTypeButton.GetVisibleButtons(ctType.getInt(0));
            if (ctButtons.moveToFirst()) {
                // Buttons exist, so now we can build the query that will display the field data, captions and notes
                String inSql = "SELECT ";
                boolean isFirst = true;
                for (int i = 0; i < ctButtons.getCount(); i++) {
                    // Button column 2 picks which group column holds this button's value; 0 adds
                    // no row.
                    if (ctButtons.getInt(2) != 0) {
                        int xCol;

                        // Values 1 to 5 map to group columns 6, 8, 10, 12 and 14, so 3 gives
                        // (3+1)*2+2 = 10; values 6 to 8 map to 23, 25 and 27, so 7 gives (7+1)*2+9
                        // = 25. Anything landing outside 6 to 27, such as 9 giving 29, is skipped.
                        if (ctButtons.getInt(2) < 6)
                            xCol = ((ctButtons.getInt(2) + 1) * 2) + 2;
                        else
                            xCol = ((ctButtons.getInt(2) + 1) * 2) + 9;
                        if (xCol >= 6 && xCol <= 27) {
                            if (!isFirst)
                                inSql += "UNION SELECT ";
                            isFirst = false;
                            // The loop index becomes _id so rows stay distinct; caption and value
                            // go through sqlEscapeString because they are pasted into the SQL
                            // text.
                            inSql += i + " AS _id, ";
                            inSql += DatabaseUtils.sqlEscapeString(ctButtons.getString(4).trim() + ":") + " AS fldCaption, ";
                            // Each button SELECT reads FROM Transfer, so it yields one identical
                            // row per Transfer row, which UNION collapses to one.
                            inSql += DatabaseUtils.sqlEscapeString(aGroupCur.getString(xCol).trim()) + " AS fldValue FROM Transfer ";
                        }
                    }
                    // The cursor is advanced here and the loop stops at its end, in step with the
                    // index i.
                    if (!ctButtons.moveToNext())
                        break;
                }
                DbTransMemo xTransMemo = new DbTransMemo(getBaseContext());
                // Group column 0 keys the memo lookup; a memo with empty text adds no Notes row.
                TransMemo xMemo = xTransMemo.GetTransMemo(aGroupCur.getString(0));
                if (xMemo != null && xMemo.MemoText.length() > 0) {
                    if (!isFirst)
                        inSql += "UNION SELECT ";
                    isFirst = false;
                    // Notes and status take count+1 and count+2 as _id, above every button index 0
                    // to count-1; with 4 buttons the IDs are 0 to 3, then 5 and 6.
                    inSql += (ctButtons.getCount() + 1) + " AS _id, ";
                    inSql += "'Notes: ' AS fldCaption, ";
                    inSql += DatabaseUtils.sqlEscapeString(xMemo.MemoText) + " AS fldValue ";
                }
                // If no earlier row was added, the status row becomes the first SELECT, so a query
                // is always built once buttons exist.
                if (!isFirst)
                    inSql += "UNION SELECT ";
                String strStatus;
                // A null status becomes -1, which matches no ordinal and shows Unknown; a stored
                // Sent shows as Sending and Confirmed as Sent.
                int recStatus = aGroupCur.isNull(19) ? -1 : aGroupCur.getInt(19);
                if (recStatus == TransStatus.Unsent.ordinal())
                    strStatus = "Unsent";
                else {
                    if (recStatus == TransStatus.Sent.ordinal())
                        strStatus = "Sending";
                    else {
                        if (recStatus == TransStatus.Confirmed.ordinal())
                            strStatus = "Sent";
                        else {
                            if (recStatus == TransStatus.Error.ordinal())
                                strStatus = "Sent/Error";
                            else
                                strStatus = "Unknown";
                        }
                    }
                }
                inSql += (ctButtons.getCount() + 2) + " AS _id, ";
                inSql += "'Transfer Status: ' AS fldCaption, ";
                inSql += "'" + strStatus + "' AS fldValue ";
                // Each branch closes the lookup cursors it opened before leaving.
                ctType.close();
                ctButtons.close();
                childCursor = DbUtil.getCursor(inSql);
            } else {
                ctType.close();
                ctButtons.close();
            }
        } else {
            ctType.close();
        }
        // Track the newest children cursor so exit or back can close it.
        _ctChild = childCursor;
        return childCursor;
    }

    /**
     * Reloads only for request 123 with RESULT_OK; a cancelled edit leaves the list unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 123) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Refresh any changes that were made.
                DbTransfer xTransData = new DbTransfer(getBaseContext());
                if (PTSingleton.getInstance().TransNoType)
                    _ct = xTransData.GetAllTransferDataFiltered();
                else
                    _ct = xTransData.GetTransferDataPerTransStatus(TransStatus.Unsent, true, userHasDenyNextDaySubmittal());

                _cursorTreeAdapter.changeCursor(_ct);
            }
        }
    }

    /**
     * Returns true only when a security level is stored for the Deny Next Day Submittals function
     * and PTSecurity.checkPermission accepts the current user's SecID against it; a null level
     * gives false.
     */
    public boolean userHasDenyNextDaySubmittal() {
        // Retrieve the security level for the specified record and check if the current user has enough permission

        boolean returnValue = false;

        DbSecurity dbObject = new DbSecurity();

        String securityLevel = dbObject.GetFunctionSec("Deny Next Day Submittals");
        if (securityLevel != null && PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, securityLevel)) {
            returnValue = true;
        }

        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // Back leaves with RESULT_CANCELED, unlike Exit, and closes the same cursors.
        setResult(RESULT_CANCELED);
        finish();
        if (_ct != null)
            _ct.close();
        if (_ctChild != null)
            _ctChild.close();
    }

    @Override
    public void onResume() {
        // Reload each time the screen comes to the front; this also runs right after onCreate, so
        // the cursor opened there is replaced at once.
        super.onResume();
        DbTransfer xData = new DbTransfer(getBaseContext());
        if (PTSingleton.getInstance().TransNoType) {
            _ct = xData.GetAllTransferDataFiltered();
        } else {
            _ct = xData.GetTransferDataPerTransStatus(TransStatus.Unsent, true, userHasDenyNextDaySubmittal());
        }
        // The list shows the rows that group clicks read; changeCursor closes the previous cursor.
        _cursorTreeAdapter.changeCursor(_ct);
    }
}
