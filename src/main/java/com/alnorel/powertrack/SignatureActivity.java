/*
 * Shows a signature pad and hands the captured signature back through PTSingleton's singatureImage
 * rather than through the result intent. When a "ClockOutPrompts" conduit exists and the current
 * type's TimeLogic is 4, the pad includes a summary built from the Employee and TransDateTime
 * extras. Otherwise a plain pad is shown. signatureSaved stores a scaled image and returns
 * RESULT_OK, while cancel and back clear the image and return RESULT_CANCELED.
 */
package com.alnorel.powertrack;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.Views.SignatureLayout;
import com.alnorel.powertrack.Views.SignatureWithSummaryLayout;

public class SignatureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cleared at the start so the shared slot can only hold an image saved during this run.
        PTSingleton.getInstance().singatureImage = null;

        DbConduit dbCon = new DbConduit(getApplicationContext());
        ConduitHeader cdtHeader = dbCon.getConduitHeaderByName("ClockOutPrompts");
        if (cdtHeader != null && PTSingleton.getInstance().currentType.TimeLogic == 4) {

            Bundle bundle = getIntent().getExtras();
            // Missing extras end the activity as cancelled before any layout is set.
            if (bundle == null || bundle.isEmpty()) {
                Toast.makeText(getBaseContext(), "Error Reading Clock-Out Data.", Toast.LENGTH_LONG).show();
                signatureCancelled();
                return;
            }

            if (!bundle.containsKey("Employee") || !bundle.containsKey("TransDateTime")) {
                Toast.makeText(getBaseContext(), "Error Reading Clock-Out Data.", Toast.LENGTH_LONG).show();
                signatureCancelled();
                return;
            }

            String employeeID = bundle.getString("Employee");
            long transDateTime = bundle.getLong("TransDateTime");

            setContentView(new SignatureWithSummaryLayout(this, this, employeeID, transDateTime));
        } else {
            setContentView(new SignatureLayout(this, this));
        }
    }

    public void signatureCancelled() {

        PTSingleton.getInstance().singatureImage = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    public void signatureSaved(Bitmap bitMap) {

        /* scale bitmap */

        Matrix matrix = new Matrix();
        RectF resourceRect = new RectF(0, 0, bitMap.getWidth(), bitMap.getHeight());
        RectF targetRect = new RectF(0, 0, 600, 400);
        // CENTER scales uniformly by the smaller ratio: a 1200x400 signature is scaled by
        // min(600/1200, 400/400) = 0.5, giving a 600x200 bitmap.
        matrix.setRectToRect(resourceRect, targetRect, Matrix.ScaleToFit.CENTER);
        Bitmap scaledBitmap = Bitmap.createBitmap(
                bitMap,
                0,
                0,
                bitMap.getWidth(),
                bitMap.getHeight(),
                matrix,
                true
        );

        PTSingleton.getInstance().singatureImage = scaledBitmap;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {

        PTSingleton.getInstance().singatureImage = null;
        setResult(RESULT_CANCELED);
        finish();
    }
}
