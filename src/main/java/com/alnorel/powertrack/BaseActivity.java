/*
 * Base activity that hides the action bar and, from API 23 on, checks at every start whether
 * storage, fine-location and phone-state permissions are all granted. If any is missing it shows
 * an explanation dialog whose accept button starts the runtime request, while cancelling leads to
 * a second dialog that can request again or just show a toast. The result arrives in
 * onRequestPermissionsResult, which reports success, shows the second dialog again when a
 * rationale is still allowed, or points the user to settings otherwise. The two dialog fields let
 * each show method replace a visible dialog of its kind and let onStop dismiss both.
 */
package com.alnorel.powertrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class BaseActivity extends Activity {

    /**
     * Null until the matching dialog is first shown; kept so it can be dismissed before a
     * replacement is shown and when the activity stops.
     */
    private AlertDialog mDeniedPermissionsDialog, mPermissionsDetailDialog;

    /**
     * Both request calls use this code, and onRequestPermissionsResult handles only results that
     * carry it.
     */
    private final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 1000;



    private void checkPermissions() {

        int permissionStatusWrite;
        int permissionStatusGPS;
        int permissonStatusPhoneState;

        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        permissionStatusWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionStatusGPS = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        permissonStatusPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

        // Granted is 0 and denied is -1, so the sum is zero only when all three are granted; for
        // example, one denied permission gives -1 and the dialog is shown.
        if (permissionStatusWrite + permissionStatusGPS + permissonStatusPhoneState != 0) { //permission not granted

                showPermissionsDetailPopup();
        }
    }

    public void showPermissionsDetailPopup(){
        // Closes a detail dialog left visible by an earlier call, so at most one is on screen.
        dismissPermissionsDetailsPopup();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.permissions_required_message));
        builder.setTitle(getResources().getString(R.string.permissions_required_title));
        builder.setPositiveButton(getResources().getString(R.string.permissions_required_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestRequiredPermissions();

            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancelling requests nothing; it moves on to the denied dialog, which offers one
                // more request.
                showPermissionsDeniedPopup();

            }
        });

        mPermissionsDetailDialog = builder.create();
        mPermissionsDetailDialog.show();
    }

    private void dismissPermissionsDetailsPopup() {

        if(mPermissionsDetailDialog != null) {
            if (mPermissionsDetailDialog.isShowing()) {
                mPermissionsDetailDialog.dismiss();

            }
        }

    }

    private void showPermissionsDeniedPopup(){

        dismissDeniedPermissionsPopup();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.permissions_denied_message));
        builder.setTitle(getResources().getString(R.string.permissions_required_title));
        builder.setPositiveButton(getResources().getString(R.string.permissions_required_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Same request as requestRequiredPermissions, so the answer is routed through
                // checkPermissionsStatus again.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);

            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Toast.makeText(BaseActivity.this, getResources().getString(R.string.permissions_denied_message), Toast.LENGTH_LONG).show();
            }
        });

        mDeniedPermissionsDialog = builder.create();
        mDeniedPermissionsDialog.show();
    }

    private void dismissDeniedPermissionsPopup() {

        if(mDeniedPermissionsDialog != null){

            if (mDeniedPermissionsDialog.isShowing()) {

                mDeniedPermissionsDialog.dismiss();
            }
        }
    }

    public void requestRequiredPermissions() {

        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
    }

    private void checkPermissionsStatus(int requestCode, String[] permissions, int[] grantResults) {

        // Stays false when grantResults is empty, which happens when the request is interrupted,
        // so that case is handled as a denial.
        boolean allPermGranted = false;

        if (grantResults.length > 0) {

            allPermGranted = true;

            for (int p : grantResults) {
                if (p != PackageManager.PERMISSION_GRANTED) {

                    allPermGranted = false;

                    break;
                }
            }
        }


        if (allPermGranted) {

            Toast.makeText(BaseActivity.this, getResources().getString(R.string.permissions_granted_message), Toast.LENGTH_SHORT).show();

        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)  ||
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {

                // shouldShowRequestPermissionRationale is true for a permission denied earlier
                // without blocking further prompts, so asking again can still reach the user.
                showPermissionsDeniedPopup();

        } else {

            // Reached when none of the three allows a rationale, which includes permissions the
            // user blocked from further prompts; the system would not show the prompt, so only a
            // toast about settings is shown.
            showNeverAskPopupWithPermissions(requestCode, permissions, grantResults);
        }
    }

    private void showNeverAskPopupWithPermissions(int requestCode, String permissions[], int[] grantResults) {

        Toast.makeText(this, getResources().getString(R.string.allow_permissions_from_settings), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case ASK_MULTIPLE_PERMISSION_REQUEST_CODE: {

                checkPermissionsStatus(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getActionBar returns null when the theme has no action bar, hence the check.
        if(getActionBar() != null)
            getActionBar().hide();

    }

    @Override
    protected void onStart() {

        super.onStart();

        // checkSelfPermission and requestPermissions exist on Activity only from API 23 (M);
        // earlier versions grant permissions at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Dismisses both dialogs so none stays attached to a stopped activity; any exception is
        // only printed.
        try {

            dismissDeniedPermissionsPopup();
            dismissPermissionsDetailsPopup();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
