/*
 * Stacks a drawing pad that takes all spare height above a row of three equal-width buttons. The
 * pad records touches into one Path and tracks whether anything was drawn. Save checks that flag
 * and renders the pad to a bitmap for the activity, Clear resets both, and Cancel only notifies
 * the activity. Subclasses can insert views above the pad, since the pad and button row are
 * already added when their constructor runs.
 */
package com.alnorel.powertrack.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnorel.powertrack.R;
import com.alnorel.powertrack.SignatureActivity;

/**
 * Signature screen built in code: a pad the user signs on with a finger, and the buttons Save,
 * Clear and Cancel. Save hands a Bitmap of the pad to SignatureActivity.signatureSaved, Cancel
 * calls SignatureActivity.signatureCancelled.
 */
public class SignatureLayout extends LinearLayout {

    private final SignaturePad _pad;

    public SignatureLayout(Context ctx, final SignatureActivity activity) {
        super(ctx);
        setOrientation(VERTICAL);

        _pad = new SignaturePad(ctx);
        // Height 0 with weight 1 lets the pad fill whatever height the button row leaves.
        addView(_pad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(ctx);
        Button save = addButton(buttons, R.string.signature_save);
        Button clear = addButton(buttons, R.string.signature_clear);
        Button cancel = addButton(buttons, R.string.signature_cancel);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A toast stops saving an untouched or cleared pad, so signatureSaved is never
                // handed an empty drawing; _empty is read directly from the nested class.
                if (_pad._empty) {
                    Toast.makeText(getContext(), R.string.signature_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.signatureSaved(_pad.getBitmap());
            }
        });
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _pad.clear();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.signatureCancelled();
            }
        });
    }

    private Button addButton(LinearLayout row, int textId) {
        Button button = new Button(getContext());
        button.setText(textId);
        // Width 0 and weight 1 give each of the three buttons a third of the row.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Records the finger's strokes as one path and draws them black on white.
     */
    private static class SignaturePad extends View {
        private final Path _path = new Path();
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean _empty = true;

        SignaturePad(Context ctx) {
            super(ctx);
            _paint.setColor(Color.BLACK);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeJoin(Paint.Join.ROUND);
            _paint.setStrokeCap(Paint.Cap.ROUND);
            // Three density-independent pixels, so the line looks equally thick on any screen,
            // e.g. 6 px at density 2.
            _paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(_path, _paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    _path.moveTo(event.getX(), event.getY());
                    // A line to the same point draws a round dot, so a tap without movement still
                    // leaves a mark; each new moveTo starts a separate stroke in the same path.
                    _path.lineTo(event.getX(), event.getY());
                    _empty = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Moves batched since the last event arrive as history; adding them before the
                    // current point keeps fast strokes smooth.
                    for (int i = 0; i < event.getHistorySize(); i++)
                        _path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    _path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    // Other actions, such as cancel, leave the path untouched and skip the redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        void clear() {
            _path.reset();
            _empty = true;
            invalidate();
        }

        Bitmap getBitmap() {
            // The bitmap takes the pad's current size, so the pad must already be laid out, since
            // a zero width or height cannot make a bitmap; draw reuses onDraw, white background
            // included.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
