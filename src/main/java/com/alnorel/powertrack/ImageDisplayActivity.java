/*
 * Shows one image, decoded from the path passed under Constants.IMAGE_PATH, and returns the user's
 * choice as the result code. Delete returns RESULT_OK, which ImageCaptureActivity treats as
 * removing the entry, while done and back return RESULT_CANCELED, which leaves the list unchanged.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class ImageDisplayActivity extends BaseActivity
{
    Button _buttonDelete;
    Button _buttonDone;
    private String path;

	// ====================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_image_display);

		Bundle extras = getIntent().getExtras(); 
		path = extras.getString( Constants.IMAGE_PATH );
	     
	    ImageView imageView = (ImageView) findViewById( R.id.imageView1 );
	    
	    // Create bitmap
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = false;
	    // Decodes at a quarter of each dimension, the same sampling the grid thumbnails use.
	    options.inSampleSize = 4;
	    options.inPurgeable = true;
	    Bitmap bmp = BitmapFactory.decodeFile( path, options );
	    imageView.setImageBitmap( bmp );
	    
	    _buttonDelete = (Button) findViewById( R.id.buttonDelete );
	    _buttonDelete.setOnClickListener(new View.OnClickListener()
	    {
            @Override
            public void onClick(View view)
            {
            	// RESULT_OK means delete to the caller; this activity itself leaves the file on
            	// disk.
            	ImageDisplayActivity.this.setResult(Activity.RESULT_OK);
            	ImageDisplayActivity.this.finish();
            }
        });

	    _buttonDone = (Button) findViewById( R.id.buttonDone );
	    _buttonDone.setOnClickListener(new View.OnClickListener()
	    {
            @Override
            public void onClick(View view)
            {
                ImageDisplayActivity.this.setResult(Activity.RESULT_CANCELED);
                ImageDisplayActivity.this.finish();
            }
        });
	}

    @Override
    public void onBackPressed()
    {
        // Back is treated the same as the done button.
        ImageDisplayActivity.this.setResult(Activity.RESULT_CANCELED);
        ImageDisplayActivity.this.finish();
    }

}
