/*
 * Holds shared constants for the backup UI and a few static helpers. The constants cover handler
 * message codes, wizard and target types, request codes for startActivityForResult and Intent
 * extra keys. The helpers convert between dp and pixels using the screen density, show a spinner
 * progress dialog, format dates with the user's 12- or 24-hour setting, and render a drawable into
 * a bitmap at three times its size.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.obtazo.android.biu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UiUtils {
	public static int INVALID = -1;
	
	public final static String MESSAGE_UPDATE = "message update";
	
	public static final int  MESSAGE_WAIT_SUCCESS =  0;
	public static final int MESSAGE_WAIT_FAIL = 1;  
	public static final int MESSAGE_START_SLIDESCREEN = 2;
	public static final int MESSAGE_MTP_DISCONNECT = 3;
	
    public static final int WIZARD_WIFI_TYPE = 100;
    public static final int WIZARD_USB_TYPE = 101;
	public static final String WIZARD_TYPE = "type";
	public static final String WIZARD_CLICK_CUREENT_INDICATOR = "indicator";
	

    public static final String THREAD_PREFIX = "BrowserRootFolderFactory-";
    public static final int SLIDESCREEN_DELAY = 3000;
    public static final int SLIDESCREEN_PEROID = 5000;
   
    public static final int REQUEST_CODE_SIGNIN_CLOUD = 1;
    public static final int REQUEST_CODE_SIGNUP_CLOUD = 2;
    public static final int REQUEST_CODE_SETTING = 50;

    /**
     * DialogMessageActivity uses this code when it asks the system to change the default SMS app,
     * and matches it in onActivityResult.
     */
    public static final int REQUEST_CODE_RESTORE_DEFAULT_SMS = 3000;
    public static final int REQUEST_CODE_CHANGE_DEFAULT_SMS = 4000;
	

    public static final int OPTION_MENU_FIRST = 0;
    public static final int OPTION_MENU_SECOND = 1;
    public static final int OPTION_MENU_THIRD = 2;
    public static final int OPTION_MENU_FOURTH = 3;
    
    public static final int REQUEST_CODE_BACKUP_CHECKCONDITION = 6023;

	public static final String KEY_ACTIVITY_REQUEST_CODE = "activity_request_code";
    
	/**
	 * This Intent extra holds the package of the SMS app to restore as default.
	 * DialogMessageActivity reads it in onCreate, and finishes without asking when it is empty.
	 */
	public static final String KEY_DEFAULT_SMS_APP_NAME = "DefaultSmsAppName";

    /**
     * Target Type that Identify BIUAssistant's State. PC client active or PopLog
     * Client active
     */
    public static final int TARGET_INVALID = 0;

    /**
     * PopLog Client active.
     */
    public static final int TARGET_TYPE_POPLOG = 1;

    /**
     * PC Client active.
     */
    public static final int TARGET_TYPE_PC = 2;

    
    public static final int TARGET_TYPE_SDCARD = 3;
    
    public static final String TARGET_TYPE = "Ttype";
    
    
 	public static final int REQUEST_CODE_CHANGE_PASSWORD = 3;
 	
 	public static final int WIFI_NOT_IN_THE_SAME_GATEWAY = 1000;
 	
    public static final int WIFI_JSONEXCEPTION = 1001;
    
    public static final int WIFI_INVALIDPARAMEXCEPTION = 1002;


	public static final String APK_FIRST_GUIDE = "FirstGuide";
    /**
     * Reason that Identify BIUAssistant's State. 0, usb not plugged; 1, biu not
     * launched;
     */
    public static final int REASON_USB_NOT_PLUGGED = 0;
    public static final int REASON_biu_NOT_LAUNCHED = 1;
    public static final int REQUEST_CODE_BAR_SCAN = 0;
    /**
     * This has the same value as REQUEST_CODE_SIGNIN_CLOUD, so one activity that starts both
     * cannot tell their results apart by code alone.
     */
    public static final int REQUEST_CODE_LOGIN = 1;

	/**
	 * Convert Dp to Pixel
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the scale factor. At 480 dpi, 10 dp gives 30 px; the cast truncates,
		// so 10.5 dp at 240 dpi gives 15.75, which becomes 15.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Convert Pixel to Dp
	 */
	public static int convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel and also truncates. At 480 dpi, 45 px gives 15
		// dp and 50 px gives 16 (16.67 cut down).
		float dp = px / (metrics.densityDpi / 160f);
		return (int) dp;
	}

	/**
	 * Creates simple progress dialog
	 */
	public static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog pd = new ProgressDialog(context,
				R.style.ProgressStyle);
		// The dialog is already visible when it is returned, so the caller must dismiss it.
		pd.show();
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return pd;
	}
	/**
	 * Format Date.
	 */
	public static String formatDate(Context context, Date value) {

		// A null date returns null instead of a formatted string.
		if (value == null) {
			return null;
		}
		final Locale locale = Locale.getDefault();
		boolean is24HourMode = get24HourMode(context);

		// The pattern comes from one of two string resources, chosen by the system 12/24-hour
		// setting. A new SimpleDateFormat per call means no formatter state is shared between
		// threads.
		final String pattern = is24HourMode ? context.getResources()
				.getString(R.string.date_pattern_24) : context.getResources()
				.getString(R.string.date_pattern_12);

		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);

		return formatter.format(value);
	}
	
	/**
	 * Get Is 24-Hour mode
	 * 
	 * @return true if 24 hour, otherwise false.
	 */
	public static boolean get24HourMode(Context context) {
		return DateFormat.is24HourFormat(context);
	}
	
    public static Bitmap drawableToBitmap (Drawable drawable) {
    	// The bitmap is three times the intrinsic size, so 24x24 becomes 72x72. A drawable with no
    	// intrinsic size reports -1, giving -3, which the next line clamps to 1.
    	int width = drawable.getIntrinsicWidth()*3;
    	width = width>0?width:1;
    	int height = drawable.getIntrinsicHeight()*3;
    	height = height>0?height:1;
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	Paint paint = new Paint();
    	// A default Paint fills with opaque black, so transparent parts of the drawable come out
    	// black.
    	canvas.drawRect(new Rect(0,0,width,height), paint);
    	// Bounds span the whole bitmap, so the drawable is scaled up to fill the tripled size.
    	drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    	drawable.draw(canvas);
    	return bitmap;
    }
}
