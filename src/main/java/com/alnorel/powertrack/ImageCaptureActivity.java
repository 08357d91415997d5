/*
 * Lets the user collect up to five pictures from the camera or the gallery into the list of file
 * paths held by PTSingleton, and shows them as thumbnails in a grid. The camera writes into a file
 * created beforehand, whose path waits in mCurrentPhotoPath until onActivityResult adds it; a
 * gallery pick is resolved to a file path through the media store. Tapping a thumbnail opens
 * ImageDisplayActivity, and a RESULT_OK from it removes the entry at the position saved in
 * _lastSelected. Done and back both finish with the list size as the result code.
 */
package com.alnorel.powertrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImageCaptureActivity extends BaseActivity
{
    /**
     * Path of the camera's target file or of the last gallery pick; it must survive until the
     * camera result arrives, so it is saved in onSaveInstanceState.
     */
    private String mCurrentPhotoPath;
    /**
     * The same list object as PTSingleton's listImages, so additions and removals made here are
     * seen by every other user of that list.
     */
    private ArrayList<String> myList;
    private GridView gridview;
    private Button _btnDone;
    private ImageView _btnCamera, mButtonGallery;
    /**
     * Grid position of the thumbnail last opened for display; -1 until one is tapped.
     */
    private int _lastSelected = -1;
	/**
	 * Request codes that let onActivityResult tell the three launched activities apart.
	 */
	static final int REQUEST_TAKE_PHOTO_CAMERA = 1;
    static final int REQUEST_DISPLAY_IMAGE = 2;
    static final int REQUEST_SELECT_PHOTO_GALLERY = 3;


// Resets the VM policy so that file:// URIs can be passed to other apps
void ignoreFileUriExposedException() {
  // A policy built with no detections replaces the VM policy for the whole process, not just this
  // activity.
  StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
}

	// ====================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // The caller's "isCameraSelected" extra decides which source opens on its own; when the
        // extra is absent, the camera is used.
        boolean startCamera=intent.getBooleanExtra("isCameraSelected",true);
	    setContentView(R.layout.activity_image_capture);
        ignoreFileUriExposedException();
		// Use the shared list of image paths.
        myList = PTSingleton.getInstance().listImages;

        // Select the grid view and set the ItemClick Listener event function
	    gridview = (GridView) findViewById(R.id.gridView1);
	    // The adapter reads myList directly, so after each change the grid only needs
	    // invalidateViews.
	    gridview.setAdapter(new ImageAdapter(this));
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	        @Override
	        public void onItemClick( AdapterView<?> parent, View v, int position, long id )
            {
                _lastSelected = position;
	            Intent intent = new Intent( getApplicationContext(), ImageDisplayActivity.class);

                // The path is passed on, while the position stays here in _lastSelected for the
                // removal on return.
                intent.putExtra( Constants.IMAGE_PATH, myList.get( position));
				startActivityForResult( intent, REQUEST_DISPLAY_IMAGE);
	        }
	    });


        _btnDone = (Button)findViewById(R.id.buttonDone);
        _btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The result code is the number of selected images rather than RESULT_OK or
                // RESULT_CANCELED, so the caller reads the count from it.
                setResult( myList.size());
                finish();
            }
        });

        _btnCamera  = (ImageView)findViewById(R.id.buttonCamera);
        mButtonGallery  = (ImageView)findViewById(R.id.buttonGallery);
        _btnCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getPicture(true);
            }
        });

        mButtonGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getPicture(false);
            }
        });

        //On Activity creation, if the array is empty, launch the camera or the gallery. Recreated
        // while one was open, or a picture was shown, its result still needs the photo's path or
        // the picture's position.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            _lastSelected = savedInstanceState.getInt("_lastSelected");
        } else if(myList.size()==0)
            getPicture(startCamera);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putInt("_lastSelected", _lastSelected);
    }

    //Select/Launch the Camera or Gallery. If the camera is selected use the logic of REQUEST_TAKE_PHOTO_CAMERA.
    private void getPicture(boolean isCameraSelected) {
        // Five is the cap on the shared list; checking it before either source keeps the limit for
        // camera and gallery alike, so with five paths either button only shows this alert.
        if(PTSingleton.getInstance().listImages.size()>=5)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImageCaptureActivity.this);
            builder.setTitle("Max Images Reached");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("You have taken the maximum number of images (5).");
            builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                // The button only closes the alert; nothing is launched.
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            if (isCameraSelected)
                takePicture();
            else {
                // ACTION_PICK over the external images collection; the chosen item comes back as a
                // content URI in the result data.
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_SELECT_PHOTO_GALLERY);
            }
        }
    }

    // ------------------------------------------------------------------------------------
	private void takePicture()
    {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	     // Ensure that there's a camera activity to handle the intent
	    if( takePictureIntent.resolveActivity( getPackageManager()) != null)
        {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try
            {
	            // createImageFile also records mCurrentPhotoPath, so the path is set before the
	            // camera starts.
	            photoFile = createImageFile();
	        }
            catch( IOException ex)
            {
	            // Error occurred while creating the File
	            Logger.Write(ex.getMessage(), toString(), Logger.LogType.ERROR);
	            Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo_file_not_created), Toast.LENGTH_LONG).show();
	        }
	        // Continue only if the File was successfully created
	        if( photoFile != null)
            {
	            takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( photoFile));
	            startActivityForResult( takePictureIntent, REQUEST_TAKE_PHOTO_CAMERA );
	        }
	    }
	}

    // ------------------------------------------------------------------------------------
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp uses 24-hour HH; createTempFile then inserts its own characters between
        // prefix and suffix, so two shots in the same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // createTempFile creates the empty file on disk at once, in the public Pictures directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)     /* directory */
        );

        // Remember the path for onActivityResult
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    // ====================================================================================
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results change the list; a cancelled camera or gallery adds nothing.
        if( requestCode == REQUEST_TAKE_PHOTO_CAMERA && resultCode == RESULT_OK )
        {
        	//Add picture to phones image gallery
			Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
        	File f = new File( mCurrentPhotoPath );
        	Uri contentUri = Uri.fromFile(f);
        	mediaScanIntent.setData(contentUri);
        	sendBroadcast(mediaScanIntent);
            // Adds the path stored before the camera was launched, or the one restored after the
            // activity was recreated.
            myList.add(mCurrentPhotoPath);
            gridview.invalidateViews();
        }
        else if( requestCode == REQUEST_DISPLAY_IMAGE && resultCode == RESULT_OK )
        {
                // ImageDisplayActivity returns RESULT_OK only from its delete button;
                // ArrayList.remove(int) removes by index and shifts later entries down by one.
                myList.remove(_lastSelected);
                gridview.invalidateViews();
        }
        else if( requestCode == REQUEST_SELECT_PHOTO_GALLERY && resultCode == RESULT_OK) {
            // A result without a data URI is ignored.
            if (data.getData() != null) {
                mCurrentPhotoPath = getImgPath(data.getData());
                // Duplicates are found by comparing path strings, so picking the same picture
                // twice is refused.
                if (myList.contains(mCurrentPhotoPath)) {
                    //Duplicate Entry
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_already_selected), Toast.LENGTH_LONG).show();
                    mCurrentPhotoPath = null;
                } else {
                    myList.add(mCurrentPhotoPath);
                    gridview.invalidateViews();
                }

            }
        }
    }

    // -----------------------------------------------------------------------------------------
    public String getImgPath(Uri uri){
        // Queries only the DATA column, which holds the file path, and reads it from the first
        // row.
        String[] data = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, data, null, null, null);
        cursor.moveToFirst();
        String path=cursor.getString(cursor.getColumnIndex(data[0]));
        cursor.close();
        return path;
    }

    @Override
    public void onBackPressed() {
        setResult( myList.size());
        finish();

    }


    // ====================================================================================
	public class ImageAdapter extends BaseAdapter 
	{
	    private Context mContext;
		//Set Image adapter
	    public ImageAdapter(Context c) 
		{
	        mContext = c;
	    }

	    @Override
	    public int getCount()
	    {
	    	int numItem;
	    	// myList is assigned in onCreate before the adapter is attached, so the count follows
	    	// the shared list; a null list gives an empty grid.
	    	if ( myList == null)
	    	{
	    		numItem = 0;
	    	}
	    	else
	    	{
	    		numItem = myList.size();
	    	}
	        return numItem;
	    }

	    @Override
	    public Object getItem( int position)
	    {
	        // Clicks are handled by position in onItemClick, so item objects and ids are never
	        // needed.
	        return null;
	    }

	    @Override
	    public long getItemId( int position)
	    {
	        return 0;
	    }

	    // create a new ImageView for each item referenced by the Adapter
	    @Override
	    public View getView( int position, View convertView, ViewGroup parent)
	    {
	    	ImageView imageView;
	        // A recycled view keeps its size, scale type and padding; only the bitmap is replaced
	        // below.
	        if( convertView == null)
	        {
	            // if it's not recycled, initialize some attributes
		        imageView = new ImageView( mContext);
		        
		        // Cell size comes from the width and height dimension resources, converted to
		        // pixels by getDimension and truncated to int.
		        AbsListView.LayoutParams param = new AbsListView.LayoutParams(
		        		(int)mContext.getResources().getDimension( R.dimen.width ),
		        		(int)mContext.getResources().getDimension( R.dimen.height ) );
		        imageView.setLayoutParams(param);
		        
	            imageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
	            imageView.setPadding( 8, 8, 8, 8);
	        }
	        else 
            {
	            imageView = (ImageView) convertView;
	        }			
			
	        try
	        {
	            File imgFile = new File(myList.get(position));
	            ExifInterface ei = new ExifInterface(imgFile.getPath());
	            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	            ExifInterface.ORIENTATION_NORMAL);
	            int rotate = 0;
	            // Only the three plain rotation tags turn the image clockwise; every other
	            // orientation, mirrored ones included, leaves rotate at 0.
	            switch ( orientation )
	            {
    	            case ExifInterface.ORIENTATION_ROTATE_90:
    	                rotate = 90;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_180:
    	            	rotate = 180;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_270:
    	            	rotate = 270;
    	                break;
    	            default:
    	            	break;
	            }
	            Matrix matrix = new Matrix();
	            matrix.postRotate( rotate );
	            
	            // Create bitmap
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = false;
	            // Decodes at a quarter of each dimension, so a 4000x3000 photo becomes 1000x750,
	            // one sixteenth of the pixels.
	            options.inSampleSize = 4;
	            options.inPurgeable = true;
	            // If decoding fails, bmp is null and the createBitmap call below throws, which the
	            // catch turns into an empty cell.
	            Bitmap bmp = BitmapFactory.decodeFile( myList.get( position), options );
	            
	            // Rotate the bitmap
	            bmp = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true );
	            imageView.setImageBitmap( bmp );

	        }
            catch ( Exception e )
            {
                // On any failure the cell is still returned, without the picture of the entry it
                // showed before it was reused.
                imageView.setImageBitmap(null);
                Log.w(getClass().getName(), "Error processing new image.");
	        }
			
	        return imageView;
	    }
	}

}
