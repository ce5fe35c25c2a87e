/*
 * Holds process-wide settings and state as static fields that the screens read and write directly.
 * initPreferences fills most of them from the default shared preferences, clamping a few numeric
 * values and creating a persistent instance id on first run. It needs an Activity as its context,
 * and until it runs the field initializers apply. SavePreferences writes back only the instance
 * id, last-used host and update-message fields. resetHost drops the current server session and any
 * live audio.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cybenex.PhoneMyPC.Components.ListenLive;

import java.util.HashMap;
import java.util.UUID;

public class App extends Application {

    public static final String TAG = "App";
	public static String version = "2.0.3.3";
	/**
	 * Stays 3 if the SDK string cannot be parsed in onCreate.
	 */
	public static int ApiLevel=3;
	public static int ScreenWidth=0;
	public static int ScreenHeight=0;
	public static int ScreenDPI=0;
	public static int minMovePixels=20;
	public static int wheelScrollSensitivity=10;

	public static ListenLive Audio=null;

	/**
	 * Set after a correct password entry or when no password is required; cleared when the PC list
	 * is left with back.
	 */
	public static boolean SecurePasswordEntered = false;

// These are different types of touch mappings.
	public static final int TOUCH_PAN_MAPPING = 0;
	public static final int TOUCH_DRAG_MAPPING = 1;
	public static final int TOUCH_PAN2_MAPPING = 2;

// These are the toolbar visibility options
	public static final int TOOLBAR_SHOW_ALWAYS = 0;
	public static final int TOOLBAR_SHOW_MENU = 1;
	public static final int TOOLBAR_SHOW_DEMAND = 2;

// These are the remote features
	public static final class Features {
		static public final int none=0;

		static public final int featureList=1;
		static public final int snapshot=2;
		static public final int controlPad=3;
		static public final int remoteControl=4;
		static public final int stop=5;
		static public final int process=6;

		static public final int window=7;
		static public final int action=8;
		static public final int diagnostic=9;

		static public final int configure=10;
		static public final int liveview=11;
		static public final int liveCamView=12;
	}

	static public String lastFeature = "";
	static public String lastHost = "";
	static public String lastIP = "127.0.0.1";
	static public String lastServers = "";
	static public String lastHosts = "";
	static public boolean showUpdateMessage = true;
	static public String lastUpdateVersionMessageShown = "";

  //Our defaultValues...
    static public String userName = "";
    /**
     * Like userName, trimmed on load; the PC list screen compares the typed password with this
     * value and opens settings when it or userName is empty.
     */
    static public String password = "";
	static public boolean requirePassword = false;
	static public String licenseKey = "";
	static public boolean showPanMargin = false;
	/**
	 * Index into panMarginColors, loaded from the stored string as is.
	 */
	static public int panMarginColor = 2;
	static public float zoomFactor=1.25f;
	/**
	 * Matches the 176 default that initPreferences reads; loaded values are clamped to 0 to 255.
	 */
	static public int toolbarTransparency=0xB0;
	static final public int [] panMarginColors =
	new int[] {0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000, 0xFF602020, 0xFF202060, 0xFF206020};

	static public boolean disableHighQualityDrawing=false;

	static public int searchButtonMapping = 0;
	static public int cameraButtonMapping = 0;
	static public int volumeUpButtonMapping = 0;
	static public int volumeDownButtonMapping = 0;
	static public int dpadUpButtonMapping = 0;
	static public int dpadLeftButtonMapping = 0;
	static public int dpadDownButtonMapping = 0;
	static public int dpadRightButtonMapping = 0;
	static public int dpadCenterButtonMapping = 0;
	
	static public int viewliveQuality = -1;
	static public int interactQuality = -1;
	/**
	 * Field defaults hold only until initPreferences runs, and its stored defaults differ for some
	 * fields: touchDragMapping becomes 1, touchPan2Mapping 2 and showPanMargin true.
	 */
	static public int touchPanMapping = TOUCH_PAN_MAPPING;
	static public int touchDragMapping = TOUCH_PAN_MAPPING;
	static public int touchPan2Mapping = TOUCH_PAN_MAPPING;
	static public int toolbarSize = 1;
	static public boolean toolbarWideButtons=false;
	static public int toolbarBottomVisibility = TOOLBAR_SHOW_ALWAYS;
	static public int toolbarTopVisibility = TOOLBAR_SHOW_MENU;
	/**
	 * initPreferences' stored default is 1 (TOOLBAR_SHOW_MENU) for the left and right toolbars,
	 * not this value.
	 */
	static public int toolbarLeftVisibility = TOOLBAR_SHOW_DEMAND;
	static public int toolbarRightVisibility = TOOLBAR_SHOW_DEMAND;

	static public String instanceID = "";
	static public String deviceID = "";
	static public String androidID = "";
	static public String phoneID = "";
	static public int PreferenceGeneration=0; // incremented each time preferences are loaded

	static public int backgroundKeepAliveSeconds = 60;

	static public void resetHost(boolean disconnect) {
		// The Reset message is sent only when Net's state is 4; the listener is cleared next, so
		// no screen keeps receiving events.
		if (Net.GetState()==4)
			Net.SendMessage(Com.Tags.Reset);
		Net.SetListener(null);
		if (disconnect) Net.Destroy();
		// Audio teardown errors are ignored and the field is nulled either way.
		if (Audio!=null) {
			try {
				Audio.destroy();
			} catch (Exception ex) {}
			Audio=null;
		}
	}

	public void configChange(Activity act) {
	}

	@Override
	public void onCreate() {
		try {
			// Build.VERSION.SDK is a string; a parse failure leaves ApiLevel at its initializer.
			ApiLevel=Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception ex) {}
	}

	static public void initPreferences(Context con)
	{
	  //First we see if the device has a unique ID associated with it...
		try {
			// Identifier lookups share one guard: a failure is logged, later identifiers keep
			// whatever values they had, and preference loading below still runs.
			androidID=Utility.SHA1String(Settings.Secure.getString(con.getContentResolver(),
				Settings.Secure.ANDROID_ID));
			if (androidID==null) androidID="";
			TelephonyManager m = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID=m.getDeviceId();
			if (deviceID==null) deviceID="";
			phoneID=m.getLine1Number();
			if (phoneID==null) phoneID="";
			// Each non-empty identifier is passed through Utility.SHA1String here; androidID was
			// already passed once above, so it goes through twice.
			if (androidID.length()>0) androidID=Utility.SHA1String(androidID);
			if (deviceID.length()>0) deviceID=Utility.SHA1String(deviceID);
			if (phoneID.length()>0) phoneID=Utility.SHA1String(phoneID);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

	  //Read the default shared preferences and assign the keys...
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((((Activity)con).getBaseContext()));

	  //assign Username
	    userName = prefs.getString("userName", "").trim();

	  //assign password
	    password = prefs.getString("password", "").trim();

		requirePassword=prefs.getBoolean("requirePassword", false);
		licenseKey = prefs.getString("licenseKey", "");
		showPanMargin = prefs.getBoolean("showPanMargin",  true);
		// Numeric settings are stored as strings and parsed here; these calls sit outside the try
		// above, so a non-numeric stored value throws out of this method.
		panMarginColor = Integer.parseInt(prefs.getString("panMarginColor", "2"));
		zoomFactor = Float.parseFloat(prefs.getString("zoomFactor", "1.25"));
		// Example: a stored "0.5" becomes 1.1 and "20" becomes 10.0; the default "1.25" is kept.
		if (zoomFactor<1.1f)
			zoomFactor=1.1f;
		else if (zoomFactor>10.0f)
			zoomFactor=10.0f;
		toolbarTransparency = Integer.parseInt(prefs.getString("toolbarTransparency", "176"));
		if (toolbarTransparency<0)
			toolbarTransparency=0;
		else if (toolbarTransparency>255)
			toolbarTransparency=255;
		disableHighQualityDrawing=prefs.getBoolean("disableHighQualityDrawing", false);

		viewliveQuality = Integer.parseInt(prefs.getString("viewliveQuality", "-1"));
		interactQuality = Integer.parseInt(prefs.getString("interactQuality", "-1"));

		toolbarSize = Integer.parseInt(prefs.getString("toolbarSize", "1"));
		toolbarWideButtons = prefs.getBoolean("toolbarWideButtons", false);

		toolbarBottomVisibility = Integer.parseInt(prefs.getString("toolbarBottomVisibility", "0"));
		toolbarTopVisibility = Integer.parseInt(prefs.getString("toolbarTopVisibility", "1"));
		toolbarLeftVisibility = Integer.parseInt(prefs.getString("toolbarLeftVisibility", "1"));
		toolbarRightVisibility = Integer.parseInt(prefs.getString("toolbarRightVisibility", "1"));

		touchPanMapping = Integer.parseInt(prefs.getString("touchPanMapping", "0"));
		touchDragMapping = Integer.parseInt(prefs.getString("touchDragMapping", "1"));
		touchPan2Mapping = Integer.parseInt(prefs.getString("touchPan2Mapping", "2"));

		// The stored value runs opposite to the field: it is clamped to 1..99 and subtracted from
		// 100, so the default "10" gives 90 and a stored "0" gives 99.
		int n = Integer.parseInt(prefs.getString("wheelScrollSensitivity", "10"));
		if (n<1) n=1; else if (n>99) n=99;
		wheelScrollSensitivity=100-n;

	    instanceID = prefs.getString("instanceID", "");
	    // A random UUID is made only when none is stored and is committed at once, so later loads
	    // return the same id.
	    if (instanceID.length()==0) {
	    	instanceID = UUID.randomUUID().toString();
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("instanceID", instanceID);
			ed.commit();
	    }

		lastFeature = prefs.getString("lastFeature", "");
		lastHost = prefs.getString("lastHost", "");
		// Unlike the field initializer, the stored default here is empty.
		lastIP = prefs.getString("lastIP", "");
		lastServers = prefs.getString("lastServers", "");
		lastHosts = prefs.getString("lastHosts", "");
		showUpdateMessage = prefs.getBoolean("showUpdateMessage", true);
		lastUpdateVersionMessageShown = prefs.getString("lastUpdateVersionMessageShown", "");
		backgroundKeepAliveSeconds = Integer.parseInt(prefs.getString("backgroundKeepAliveSeconds", "60"));

		searchButtonMapping = Integer.parseInt(prefs.getString("searchButtonMapping",
		String.valueOf(2)));
		cameraButtonMapping = Integer.parseInt(prefs.getString("cameraButtonMapping",
		String.valueOf(61)));
		volumeUpButtonMapping = Integer.parseInt(prefs.getString("volumeUpButtonMapping", "0"));
		volumeDownButtonMapping = Integer.parseInt(prefs.getString("volumeDownButtonMapping", "0"));
		dpadUpButtonMapping = Integer.parseInt(prefs.getString("dpadUpButtonMapping","0"));
		dpadLeftButtonMapping = Integer.parseInt(prefs.getString("dpadLeftButtonMapping","0"));
		dpadDownButtonMapping = Integer.parseInt(prefs.getString("dpadDownButtonMapping", "0"));
		dpadRightButtonMapping = Integer.parseInt(prefs.getString("dpadRightButtonMapping", "0"));
		dpadCenterButtonMapping = Integer.parseInt(prefs.getString("dpadCenterButtonMapping",
		String.valueOf(62)));

		PreferenceGeneration++;
	}

	/**
	 * Writes only the instance id, last-used host fields and update-message state; the user's
	 * settings are not written here.
	 */
	static public void SavePreferences(Context con) {
	  //Save values...
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((((Activity)con).getBaseContext()));
	    SharedPreferences.Editor myDrEdit = prefs.edit();

		myDrEdit.putString("instanceID", instanceID);
		myDrEdit.putString("lastFeature", lastFeature);
		myDrEdit.putString("lastHost", lastHost);
		myDrEdit.putString("lastIP", lastIP);
		myDrEdit.putString("lastServers", lastServers);
		myDrEdit.putString("lastHosts", lastHosts);
		myDrEdit.putBoolean("showUpdateMessage", showUpdateMessage);
		// Stores the current version string, not the lastUpdateVersionMessageShown field.
		myDrEdit.putString("lastUpdateVersionMessageShown", version);

		myDrEdit.commit();
	}

	static public void reconcileHosts(HashMap<String,HostInfo> _hostTable) {
	}
}
