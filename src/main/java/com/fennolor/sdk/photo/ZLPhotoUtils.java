/*
 * Starts one image acquisition at a time, either a camera capture or an album pick, through a
 * shared singleton. The _getImage flag is set before each launch and blocks further requests until
 * reSetGetImage clears it; that happens on a launch failure or through checkNeedReSetGetImage. The
 * camera target URI is kept in a static field so the code handling the activity result can read it
 * with getImageUri. Camera and album launches use request codes 10000 and 10001.
 */
package com.fennolor.sdk.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class ZLPhotoUtils {
	private static final String TAG = ZLPhotoUtils.class.getSimpleName();
	
	public static String INTENT_GETIAMGE_TYPE_NAME = "get_image_type";
	public static String SAVEIMAGE_ERROR = "save image error!";  
	public static String SAVEIMAGE_GET_PERMISSION_ERROR = "save image get permission error!";
	public static String SAVEIMAGE_PARAMS_ERROR = "save image params error!";
	
	public static String GETIMAGE_STATE_ERROR = "get image state error!";  
	public static String GETIMAGE_PARAMS_ERROR = "get image params error!";  
	public static String GETIMAGE_ACTIVITY_ERROR = "get image activity error!";  
	
	/**
	 * Busy flag, true from the start of a capture or pick until reSetGetImage runs.
	 */
	private boolean _getImage = false;
	
	private static ZLPhotoUtils instance;
	/**
	 * Static, so every instance shares it. Only camera captures set it; an album pick leaves the
	 * previous value in place.
	 */
	private static Uri imageUri;
	private static String GET_IAMGE_ALBUM_STR = "相冊導入";
	private static String GET_IAMGE_CAMERA_STR = "拍攝照片";
	
	/**
	 * Counts checkNeedReSetGetImage calls since the last forced reset.
	 */
	private static int reSetTimes = 0;  
	
	public ZLPhotoUtils() {
	}
    
    /**
     * Locking on the class makes concurrent first calls create a single shared instance, although
     * the public constructor can still create others.
     */
    public static ZLPhotoUtils getInstance(){
        synchronized(ZLPhotoUtils.class){
            if(null == instance)
            	instance = new ZLPhotoUtils();
    
            return instance;
        }
	}
    
    public boolean isGetImage(){
    	return _getImage;
    }
    
    public void setGetImage(boolean getImage){
    	_getImage = getImage;
    }
    
	public void getImage(final Activity activity) {
		if(activity == null){
			Log.e(TAG, "getImage error!  :" + GETIMAGE_PARAMS_ERROR);  
			return;
		}
		// Item 0 starts a camera capture and item 1 an album pick, so the item order must match
		// the switch below.
		new AlertDialog.Builder(activity).setItems(new String[]{GET_IAMGE_CAMERA_STR, GET_IAMGE_ALBUM_STR}, new DialogInterface.OnClickListener() {
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {
	            switch(which){
	                case 0:
	                	getImageWithCamera(activity);
	                    break;  
	                case 1:
	                	getImageWithAlbum(activity);
	                    break;  
	                default:
	                    break;  
	            }
	        }
		}).show();
	}

	
	/**
	 * synchronized makes the busy check and set atomic, so two concurrent calls on the same
	 * instance cannot both launch.
	 */
	public synchronized void getImageWithCamera(final Activity activity){
		if(isGetImage()){
			Log.e(TAG, "getImageWithCamera error!  :" + GETIMAGE_STATE_ERROR);   
			return;
		}
		
		setGetImage(true);
		onStartGetImageWithCamera(activity);
	}
	
	private void onStartGetImageWithCamera(final Activity activity){
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	            try {
	    			String DCIM_Path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	    			
	    			String custom_path = DCIM_Path + "/Camera";
	    			// The name uses whole seconds, so two captures in the same second get the same
	    			// path. For example, 1234567 ms gives zl_Camera_1234.jpg.
	    			String filePath = custom_path + "/" + "zl_Camera_" + System.currentTimeMillis() / 1000 + ".jpg";
	    			
	    			File custom_file = new File(custom_path);
	    			if (!custom_file.exists()) {
	    				// mkdir creates only the Camera directory itself, not any missing parent.
	    				custom_file.mkdir();
	    			}
	    			
	    			File mypath = new File(filePath);
	    			Intent intent = null;
	    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
	    				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    				ContentValues values = new ContentValues();
	    				values.put(MediaStore.Images.Media.DATA, mypath.getAbsolutePath());
	    				imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    			}
	    			else{
	    				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                	imageUri = Uri.fromFile(mypath);
	    			}
	    			
	    			intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					activity.startActivityForResult(intent, 10000);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "onStartGetImageWithCamera error!  :10000");
					// Clears the busy flag so a failed launch does not block later requests.
					reSetGetImage();
				}
	        }
	    });
	}
	
	public synchronized void getImageWithAlbum(final Activity activity){
		if(isGetImage()){
			Log.e(TAG, "getImageWithAlbum error!  :" + GETIMAGE_STATE_ERROR);
			return;
		}
		setGetImage(true);
		onStartGetImageWithAlbum(activity);
	}
	  
	
	private void onStartGetImageWithAlbum(final Activity activity){
		activity.runOnUiThread(new Runnable() {  
	        public void run() {
	            try {
	            	Intent intent= new Intent(Intent.ACTION_PICK);  
		            intent.setType("image/*");  
		            // Picks from external images. The chosen image arrives in the activity result,
		            // and imageUri is not set here.
		            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		            activity.startActivityForResult(intent, 10001);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "onStartGetImageWithAlbum error!  :10001");  
					reSetGetImage();
				}  
	        }  
	    });
	}
	    
	  
	public Uri getImageUri() {
		return imageUri;
	}
	
	
	/**
	 * Ends the current acquisition by clearing the busy flag and the capture URI.
	 */
	public void reSetGetImage() {
		setGetImage(false);
		imageUri = null;
	}
	
	private final int TRY_TIMES = 5;
	/**
	 * Forces a reset only on every fifth call: calls one to four only raise the counter, and the
	 * fifth sets it back to 0 and calls reSetGetImage. The counter is static, shared by all
	 * instances, and reSetGetImage does not clear it.
	 */
	public void checkNeedReSetGetImage(){
		reSetTimes++;
		if(reSetTimes >= TRY_TIMES){
			reSetTimes = 0;
			reSetGetImage();
		}
	}

}
