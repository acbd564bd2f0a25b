/*
 * Records a violation report: the activity opens the camera, shows the compressed photo, and on
 * Send stores a Violation with the typed comment, photo path, time in seconds and current
 * location, then hands the stored violations to ViolationSender. The photo path is kept in the
 * saved instance state, so the camera is launched only when no path was saved. The activity also
 * acts as a LocationListener that stores incoming fixes in the database. Through start intents it
 * tells LocationService whether it is in the foreground.
 */
package ktk.urzmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ktk.urzmobile.services.LocationService;
import ktk.urzmobile.sqlite.DatabaseHandler;

public class ViolationActivity extends Activity implements View.OnClickListener,
		LocationListener
{
	private String imgUrl;
	static final String STATE_IMG_URL ="img_url";
	private ImageView violationImg;
	private Context ctx=this;
	/**
	 * Replaced in onCreate by the stored preference, which defaults to "0" when no employee id is
	 * saved.
	 */
	private String emplid="0";
	private SharedPreferences pref;
	private EditText editText;
	private Button btnSend;
	private DatabaseHandler db;
	private final static int REQUEST_CODE_CAMERA= 1;
	@Override
	public void onLocationChanged(Location location)
	{
		// Fixes are stored only once onCreate has created the database handler.
		if(db!=null)
			db.addLocation(location);
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{ }
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) 
		{
          Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}
		setContentView(R.layout.activity_violation);
		Log.v(getClass().getName(), "oncreate");
		violationImg=(ImageView)findViewById(R.id.img_violation);
		btnSend=(Button)findViewById(R.id.btnSendViolation);
		btnSend.setOnClickListener(this);
		editText=(EditText)findViewById(R.id.etViolation);
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		emplid=pref.getString("emplid", "0");
		db=new DatabaseHandler(ctx);
		// A restored instance with a saved path shows that file again; a restored instance without
		// one, or a fresh start, launches the camera.
		if(savedInstanceState!=null)
		{
			imgUrl=savedInstanceState.getString(STATE_IMG_URL);
			if(imgUrl!=null)
			{
		        Bitmap bitmap  = BitmapFactory.decodeFile(imgUrl);
		        violationImg.setImageBitmap(bitmap);
			}
			else
			{
				startCamera();
			}
		}
		else
		{
			startCamera();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Saves the photo path, which may be null, so that a recreated activity does not start the
		// camera a second time.
		savedInstanceState.putString(STATE_IMG_URL, imgUrl);
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Log.v(getClass().getName(), "onactres");
        switch(requestCode) 
        {
        	case REQUEST_CODE_CAMERA:
            {
          		if(resultCode== Activity.RESULT_OK)
          		{
	      		    String[] projection = {
		      		            MediaStore.Images.Media.DATA,
		      		            MediaStore.Images.Media.DATE_ADDED,
		      		            MediaStore.Images.ImageColumns.ORIENTATION
				    };
			      // The captured photo is taken to be the newest MediaStore image by DATE_ADDED,
			      // rather than being looked up through the URI inserted in startCamera.
			      Cursor cursor = getContentResolver().query(
			      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			      projection, 
			      MediaStore.Images.Media.DATE_ADDED, 
			      null,
			      MediaStore.Images.Media.DATE_ADDED + " DESC");
			      if (cursor != null && cursor.moveToFirst()) 
			      {
			         String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			         Uri imageUri = Uri.parse(imageLocation);
			         cursor.close();
			         Toast.makeText(this , imageUri.toString(), Toast.LENGTH_SHORT).show();
			         System.out.println(imageUri);
			         // The path returned by Utils.compressImage is the one displayed here and
			         // later stored in the Violation.
			         imgUrl=Utils.compressImage(ctx, imageUri.toString());
			         Bitmap bitmap = BitmapFactory.decodeFile(imgUrl);
			         violationImg.setImageBitmap(bitmap);
			         System.out.println(imgUrl);
			      }
			      else if (cursor != null)
			         cursor.close();
          		}
          		else
          		{
					// When the camera is cancelled, RESULT_CANCELED goes to the parent activity if
					// there is one, otherwise to this activity, which then closes.
					Intent i=new Intent();
					if(this.getParent()==null)
					{
						setResult(RESULT_CANCELED,i);
					}
					else
					{
						this.getParent().setResult(RESULT_CANCELED,i);
					}
		            this.finish();
          		}
        	break;
            }  
	    }
		// Runs for every request code and undoes the orientation lock set before the camera was
		// launched.
		Utils.unlockOrientation(this);
	}
	@SuppressLint("SimpleDateFormat")
	private void startCamera()
	{
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The orientation stays locked until onActivityResult unlocks it.
        Utils.lockOrientation(this);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_VIOLATION_"+ timeStamp + ".jpg");
        Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The new MediaStore row is passed as EXTRA_OUTPUT, so the camera app writes the full
        // image to that entry.
        Uri fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cintent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); 
        startActivityForResult(cintent, REQUEST_CODE_CAMERA);	
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.btnSendViolation: 
			{
				Violation vio=new Violation();
				vio.setComment(editText.getText().toString());
				vio.setImgPath(imgUrl);
				// The time is stored in seconds, e.g. 1700000000123 ms becomes 1700000000.
				vio.setDate(System.currentTimeMillis() / 1000L);
				System.out.println("test "+vio.getDate());
                Location myLocation = Utils.getLastBestLocation(ctx);
                // Without a location, the violation is neither stored nor sent, and only a toast
                // is shown.
                if(myLocation!=null)
                {
                    vio.setLocation(myLocation);
                    // The object returned by the database replaces the local one; the sender then
                    // receives every violation currently in the database, not only this one.
                    vio=db.addViolation(vio);
                    System.out.println("test "+vio.getDate());
                    db.addLocation(myLocation);
                    Utils.execute(new ViolationSender(ctx, emplid, db.getViolations()));
                }
                else
                {
                    Toast.makeText(this,"Не удалось определить ваше местоположение",Toast.LENGTH_SHORT).show();
                }
				break;
			}
			default: break;	
		}
		// The activity finishes after any click, including when the report was dropped for lack of
		// a location.
		this.finish();
	}
    /**
     * Delivers a "mapIsActive" flag to LocationService through startService: false when paused,
     * true when resumed.
     */
    private void sendMapIsActiveToGpsService(boolean isOnTop)
    {
        Intent i = new Intent(this, LocationService.class);
        i.putExtra("mapIsActive", isOnTop);
        startService(i);
    }
    @Override
    protected void onPause()
    {
        Log.v(getClass().getName(), "onactres");
        super.onPause();
        sendMapIsActiveToGpsService(false);
    }
    @Override
    protected void onResume()
    {
        Log.v(getClass().getName(), "onactres");
        super.onResume();
        // A single GPS update is requested on each resume, so a recent fix may be available by the
        // time Send is pressed.
        LocationService.requestSingleGpsUpdate(this);
        Log.v(getClass().getCanonicalName(), "onResume");
        sendMapIsActiveToGpsService(true);
    }
    enum Result {
    	ConnectError,
    	NonRegistered,
    	OtherExpt,
    	Error,
    	Ok
     };
}
