/*
 * Builds the whole settings screen in code: a root screen with credential, security, touch,
 * quality, toolbar and hardware-button categories, each filled with text, checkbox or list
 * preferences. Most defaults and initial summaries are read from static fields of App when the
 * screen is created. Some list preferences have change listeners that rewrite their summary from
 * the chosen entry value. Each preference persists under its key through the preference manager.
 * Resume and pause are forwarded to Act, and every pause also hands this activity to
 * App.initPreferences.
 */
package com.cybenex.PhoneMyPC;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;

import com.cybenex.PhoneMyPC.Components.Toolbar;

/**
 * Activity shown as the settings screen; it has no fields, so its state lives in the preference
 * store and in App.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hierarchy is rebuilt on every create, so the summaries reflect App's fields at that
		// moment.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	/**
	 * Adds each category to root and then fills it, and returns root for setPreferenceScreen. App
	 * fields used below as array indices must be in range, or building the screen throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		//root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        //credentials
        PreferenceCategory credentialCat = new PreferenceCategory(this);
        credentialCat.setTitle("Credentials (Required)");
        // Each category is added to root before its children, so the group already belongs to this
        // screen's preference manager when children are attached to it.
        root.addPreference(credentialCat);
        {
        	//user name
            EditTextPreference usernamePref = new EditTextPreference(this);
            usernamePref.setDialogTitle("User Name");
            // An empty default is written only when no value is stored yet under userName, so
            // credentials already saved are kept.
            usernamePref.setDefaultValue("");
            
            // Turns off keyboard word suggestions for the user name.
            usernamePref.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            
            usernamePref.setKey("userName");
            usernamePref.setTitle("User Name");
            usernamePref.setSummary("PhoneMyPC User Name");
            credentialCat.addPreference(usernamePref);
            
            //password
            EditTextPreference passwordPref = new EditTextPreference(this);
            passwordPref.setDialogTitle("Password");
            passwordPref.setDefaultValue("");
            
            TransformationMethod m = new PasswordTransformationMethod();
            // The transformation masks typed characters in the dialog's field, and the input type
            // below asks for a password keyboard without suggestions.
            passwordPref.getEditText().setTransformationMethod(m);
            passwordPref.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
            		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            
            passwordPref.setKey("password");
            passwordPref.setTitle("Password");
            passwordPref.setSummary("PhoneMyPC Password");
            credentialCat.addPreference(passwordPref);
        }
        
        //security
        PreferenceCategory securityCat = new PreferenceCategory(this);
        securityCat.setTitle("Security Settings");
        root.addPreference(securityCat);
        {
            //require password
        	CheckBoxPreference appPasswordPref = new CheckBoxPreference(this);
        	// Stored as a boolean under requirePassword, and false until the user ticks it.
        	appPasswordPref.setDefaultValue(false);
        	appPasswordPref.setKey("requirePassword");
        	appPasswordPref.setTitle("Password Protect Application");
        	appPasswordPref.setSummary("Require the password to run PhoneMyPC");
        	securityCat.addPreference(appPasswordPref);
        	
            //background keep-alive
            EditTextPreference backGroundKeepAlive = new EditTextPreference(this);
            backGroundKeepAlive.setDialogTitle("Keep-Alive Seconds");
            // Default text comes from App's current value; the entered seconds are stored as a
            // string, not an int.
            backGroundKeepAlive.setDefaultValue(String.valueOf(App.backgroundKeepAliveSeconds));
            // The number class without signed or decimal flags asks for unsigned whole numbers.
            backGroundKeepAlive.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            backGroundKeepAlive.setKey("backgroundKeepAliveSeconds");
            backGroundKeepAlive.setTitle("Keep-Alive Seconds");
            backGroundKeepAlive.setSummary("Seconds to stay connected when the app loses focus");
            securityCat.addPreference(backGroundKeepAlive);
            
            //licenses
            EditTextPreference licensePref = new EditTextPreference(this);
            licensePref.setDialogTitle("Licence Key");
            licensePref.setDefaultValue("");
            // Stored as entered under licenseKey with an empty default; no input type is set, so
            // the dialog uses the default text input.
            licensePref.setKey("licenseKey");
            licensePref.setTitle("License Key");
            licensePref.setSummary("DISREGARD this until the program asks for it.");
            securityCat.addPreference(licensePref);
        }
        
        //mapping
        PreferenceCategory touchCat = new PreferenceCategory(this);
        touchCat.setTitle("Touch Input Settings");
        root.addPreference(touchCat);
        {
        	// Declared final so the anonymous listeners below can read them. A label's position is
        	// the index its stored value selects, e.g. value "1" names "Drag the mouse".
        	final String[] quality_opts = new String[] { "Pan the View", "Drag the mouse", "Scroll the mouse wheel"};
        	final String[] quality_vals = new String[] { "0", "1", "2", "3" };  
        	
        	//pan mapping
            ListPreference panPref = new ListPreference(this);
            
            panPref.setEntries(quality_opts);
            panPref.setEntryValues(quality_vals);
            // Used only when touchPanMapping has no stored value; the three gestures default to
            // "0", "1" and "2", so each one starts on a different operation.
            panPref.setDefaultValue("0");
            panPref.setDialogTitle("Finger Drag Operation");
            panPref.setKey("touchPanMapping");
            panPref.setTitle("Drag Finger");
            // The summary indexes quality_opts by App.touchPanMapping, which must lie in 0..2 for
            // this lookup.
            panPref.setSummary(quality_opts[App.touchPanMapping]);
            
            panPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            	public boolean onPreferenceChange(Preference preference, Object newValue)
            	{
            		// newValue is the chosen entry value as a string, so choosing "Scroll the
            		// mouse wheel" passes "2", which parses to 2 and shows quality_opts[2]; a
            		// non-numeric value would throw NumberFormatException.
            		preference.setSummary(quality_opts[Integer.parseInt(newValue.toString())]);
            		// Returning true lets the framework persist the new value; returning false
            		// would discard the choice.
            		return true;
            	}
            });
            
            touchCat.addPreference(panPref);
        	//end pan mapping

        	//drag mapping
            ListPreference dragPref = new ListPreference(this);
            
            dragPref.setEntries(quality_opts);
            dragPref.setEntryValues(quality_vals);
            dragPref.setDefaultValue("1");
            
            dragPref.setDialogTitle("Tap + Drag Operation");
            dragPref.setKey("touchDragMapping");
            dragPref.setTitle("Tap + Drag");
            // Indexed by App.touchDragMapping, so a value outside 0..2 throws while the screen is
            // being built.
            dragPref.setSummary(quality_opts[App.touchDragMapping]);
            
            dragPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            	public boolean onPreferenceChange(Preference preference, Object newValue)
            	{
            		preference.setSummary(quality_opts[Integer.parseInt(newValue.toString())]);
            		return true;
            	}
            });
            
            touchCat.addPreference(dragPref);
        	//end drag mapping

        	//pan2 mapping
        	ListPreference pan2Pref = new ListPreference(this);
            
        	pan2Pref.setEntries(quality_opts);
        	pan2Pref.setEntryValues(quality_vals);
        	pan2Pref.setDefaultValue("2");
        	
        	pan2Pref.setDialogTitle("2-Finger Drag Operation");
        	pan2Pref.setKey("touchPan2Mapping");
        	pan2Pref.setTitle("2-Finger Drag");
        	pan2Pref.setSummary(quality_opts[App.touchPan2Mapping]);
            
            pan2Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            	public boolean onPreferenceChange(Preference preference, Object newValue)
            	{
            		preference.setSummary(quality_opts[Integer.parseInt(newValue.toString())]);
            		return true;
            	}
            });
        	
            touchCat.addPreference(pan2Pref);
        	//end pan2 mapping
        }
        
        //quality
        PreferenceCategory qualityCat = new PreferenceCategory(this);
        qualityCat.setTitle("Quality Settings");
        root.addPreference(qualityCat);
        {
        	// vals are the stored strings for opts by position, so "Auto" is stored as "-1" and
        	// "Medium" as "2".
        	final String[] opts = new String[] { "Auto", "Lowest", "Low", "Medium", "High", "Highest" };
        	final String[] vals = new String[] { "-1", "0", "1", "2", "3", "4"};
        	
        	//show pan margin
        	CheckBoxPreference marginPref = new CheckBoxPreference(this);
        	marginPref.setDefaultValue(false);
        	marginPref.setKey("showPanMargin");
        	marginPref.setTitle("Pan Margin");
        	marginPref.setSummary("Show Pan Margin in Interact Live");
        	// This later call replaces the false set above, so the default follows
        	// App.showPanMargin.
        	marginPref.setDefaultValue(App.showPanMargin);
        	securityCat.addPreference(marginPref);
        	
            //pan margin color
        	final String[] clrOpts = new String[] { "Light Gray", "Medium Grey", "Dark Grey", "Black", "Dark Red", "Dark Blue", "Dark Green" };
        	// Colors are stored as "0" through "6" by position; this list has no listener, so its
        	// summary stays the fixed text.
        	final String[] clrVals = new String[] { "0", "1", "2", "3", "4", "5", "6"};
        	
            ListPreference panMarginClrPref = new ListPreference(this);
            panMarginClrPref.setEntries(clrOpts);
            panMarginClrPref.setEntryValues(clrVals);
            // With no stored value, the margin color starts at "0", the value paired with "Light
            // Gray".
            panMarginClrPref.setDefaultValue("0");
            panMarginClrPref.setDialogTitle("Pan Margin Color Default");
            panMarginClrPref.setKey("panMarginColor");
            panMarginClrPref.setTitle("Pan Margin Color");
            panMarginClrPref.setSummary("Default color for Pan Margin");
            securityCat.addPreference(panMarginClrPref);
        	
            //default view only quality
        	ListPreference viewlivePref = new ListPreference(this);
        	viewlivePref.setEntries(opts);
        	viewlivePref.setEntryValues(vals);
        	// Both quality lists default to "-1", the value paired with "Auto".
        	viewlivePref.setDefaultValue("-1");
        	viewlivePref.setDialogTitle("View Only Quality Default");
            viewlivePref.setKey("viewliveQuality");
            viewlivePref.setTitle("View Only");
            viewlivePref.setSummary("Default quality for View Only");
            qualityCat.addPreference(viewlivePref);

            //default interact live quality
        	ListPreference interactPref = new ListPreference(this);
        	interactPref.setEntries(opts);
        	interactPref.setEntryValues(vals);
        	interactPref.setDefaultValue("-1");
        	interactPref.setDialogTitle("Interact Live Quality Default");
            interactPref.setKey("interactQuality");
            interactPref.setTitle("Interact Live");
            interactPref.setSummary("Default quality for Interact Live");
            qualityCat.addPreference(interactPref);
            
            //mouse wheel sensitivity
            EditTextPreference wheelSensitivityPref = new EditTextPreference(this);
            wheelSensitivityPref.setDialogTitle("Mouse Wheel Sensitivity");
            // App holds the inverted value (100 less the setting), so the setting is 100 less that.
            wheelSensitivityPref.setDefaultValue(String.valueOf(100 - App.wheelScrollSensitivity));
            wheelSensitivityPref.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            wheelSensitivityPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            wheelSensitivityPref.setKey("wheelScrollSensitivity");
            wheelSensitivityPref.setTitle("Mouse Wheel Sensitivity (touch input)");
            wheelSensitivityPref.setSummary("Sensitivity of mouse wheel (1-100)");
            qualityCat.addPreference(wheelSensitivityPref);
            
            //zoom button factor
            EditTextPreference zoomFactorPref = new EditTextPreference(this);
            zoomFactorPref.setDialogTitle("Zoom Factor (1-10)");
            zoomFactorPref.setDefaultValue(String.valueOf(App.zoomFactor));
            // The number class with the decimal flag accepts fractional factors such as 1.5.
            zoomFactorPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER |
            		InputType.TYPE_NUMBER_FLAG_DECIMAL);
            zoomFactorPref.setKey("zoomFactor");
            zoomFactorPref.setTitle("Zoom Button Factor (1-10)");
            // The summary shows App.zoomFactor at build time; with no listener it keeps that text
            // after a new value is entered, until the screen is rebuilt.
            zoomFactorPref.setSummary(String.valueOf(App.zoomFactor));
            qualityCat.addPreference(zoomFactorPref);
            
            //toolbar transparency
            EditTextPreference toolbarTransparencyPref = new EditTextPreference(this);
            toolbarTransparencyPref.setDialogTitle("Tool Transparency (0-255)");
            toolbarTransparencyPref.setDefaultValue(String.valueOf(App.toolbarTransparency));
            toolbarTransparencyPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            toolbarTransparencyPref.setKey("toolbarTransparency");
            toolbarTransparencyPref.setTitle("Tool Transparency (0-255)");
            // Like the zoom summary, this text is set once from App and has no listener to refresh
            // it.
            toolbarTransparencyPref.setSummary(String.valueOf(App.toolbarTransparency));
            qualityCat.addPreference(toolbarTransparencyPref);
            
        }
        
        //toolbar settings
        PreferenceCategory toolbarMappingCat = new PreferenceCategory(this);
        toolbarMappingCat.setTitle("Toolbar Settings");
        root.addPreference(toolbarMappingCat);
        {
        	//toolbar size
        	final String[] toolbarSizes = new String[] { "Small", "Medium", "Large", "Huge" };
        	final String[] toolbarSizeVals = new String[] { "0", "1", "2", "3"};  
        	
        	ListPreference toolbarSizePref = new ListPreference(this);
        	
        	toolbarSizePref.setEntries(toolbarSizes);
        	toolbarSizePref.setEntryValues(toolbarSizeVals);
        	
        	// The default follows App.toolbarSize as a string, e.g. 1 becomes "1" and matches the
        	// "Medium" entry.
        	toolbarSizePref.setDefaultValue(String.valueOf(App.toolbarSize));
        	
        	toolbarSizePref.setDialogTitle("Toolbar Size");
        	toolbarSizePref.setKey("toolbarSize");
        	toolbarSizePref.setTitle("Toolbar Size");
        	toolbarSizePref.setSummary(toolbarSizes[App.toolbarSize]);
        	
        	toolbarSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        		public boolean onPreferenceChange(Preference preference, Object newValue)
        		{
        			// Parses the stored string back to an index; a value outside 0..3 would throw
        			// when used as an index.
        			int ts = Integer.parseInt(newValue.toString());
        			preference.setSummary(toolbarSizes[ts]);
        			return true;
        		}
        	});
        	
        	toolbarMappingCat.addPreference(toolbarSizePref);
        	//end toolbar size

        	//toolbar wide
        	CheckBoxPreference toolbarWidePref = new CheckBoxPreference(this);
        	toolbarWidePref.setTitle("Extra Wide Buttons");
        	// The default follows App.toolbarWideButtons, and the value is stored as a boolean
        	// under toolbarWideButtons.
        	toolbarWidePref.setDefaultValue(App.toolbarWideButtons);
        	toolbarWidePref.setKey("toolbarWideButtons");
        	toolbarWidePref.setSummary("Use wider toolbar buttons");
        	toolbarMappingCat.addPreference(toolbarWidePref);
        	//end toolbar wide
        	
        	//toolbar buttons
        	final String[] toolbarVis = new String[] { "Always", "On Menu Press", "On Demand" };
        	final String[] toolbarVisVals = new String[] { "0", "1", "2" };  
        	
        	// One listener serves all four side toolbars. It writes the summary of whichever
        	// preference changed, passed in as preference, so each side keeps its own text.
        	OnPreferenceChangeListener myPreferenceChangeListener = new OnPreferenceChangeListener() {
        		public boolean onPreferenceChange(Preference preference, Object newValue)
        		{
        			int v = Integer.parseInt(newValue.toString());
        			preference.setSummary(toolbarVis[v]);
        			return true;
        		}
        	};
        	
        	ListPreference bottomToolbarPref = new ListPreference(this);
        	bottomToolbarPref.setEntries(toolbarVis);
        	bottomToolbarPref.setEntryValues(toolbarVisVals);
        	// Each side's default is App's current visibility as a string, e.g. 1 is stored as "1"
        	// and shows "On Menu Press".
        	bottomToolbarPref.setDefaultValue(String.valueOf(App.toolbarBottomVisibility));
        	bottomToolbarPref.setDialogTitle("Show Bottom Toolbar When...");
        	bottomToolbarPref.setKey("toolbarBottomVisibility");
        	bottomToolbarPref.setTitle("Show Bottom Toolbar");
        	bottomToolbarPref.setSummary(toolbarVis[App.toolbarBottomVisibility]);
        	bottomToolbarPref.setOnPreferenceChangeListener(myPreferenceChangeListener);
        	toolbarMappingCat.addPreference(bottomToolbarPref);

        	ListPreference topToolbarPref = new ListPreference(this);
        	topToolbarPref.setEntries(toolbarVis);
        	topToolbarPref.setEntryValues(toolbarVisVals);
        	topToolbarPref.setDefaultValue(String.valueOf(App.toolbarTopVisibility));
        	topToolbarPref.setDialogTitle("Show Top Toolbar When...");
        	topToolbarPref.setKey("toolbarTopVisibility");
        	topToolbarPref.setTitle("Show Top Toolbar");
        	topToolbarPref.setSummary(toolbarVis[App.toolbarTopVisibility]);
        	topToolbarPref.setOnPreferenceChangeListener(myPreferenceChangeListener);
        	toolbarMappingCat.addPreference(topToolbarPref);

        	ListPreference leftToolbarPref = new ListPreference(this);
        	leftToolbarPref.setEntries(toolbarVis);
        	leftToolbarPref.setEntryValues(toolbarVisVals);
        	leftToolbarPref.setDefaultValue(String.valueOf(App.toolbarLeftVisibility));
        	leftToolbarPref.setDialogTitle("Show Left Toolbar When...");
        	leftToolbarPref.setKey("toolbarLeftVisibility");
        	leftToolbarPref.setTitle("Show Left Toolbar");
        	leftToolbarPref.setSummary(toolbarVis[App.toolbarLeftVisibility]);
        	leftToolbarPref.setOnPreferenceChangeListener(myPreferenceChangeListener);
        	toolbarMappingCat.addPreference(leftToolbarPref);
        	
        	ListPreference rightToolbarPref = new ListPreference(this);
        	rightToolbarPref.setEntries(toolbarVis);
        	rightToolbarPref.setEntryValues(toolbarVisVals);
        	rightToolbarPref.setDefaultValue(String.valueOf(App.toolbarRightVisibility));
        	rightToolbarPref.setDialogTitle("Show Right Toolbar When...");
        	rightToolbarPref.setKey("toolbarRightVisibility");
        	rightToolbarPref.setTitle("Show Right Toolbar");
        	rightToolbarPref.setSummary(toolbarVis[App.toolbarRightVisibility]);
        	rightToolbarPref.setOnPreferenceChangeListener(myPreferenceChangeListener);
        	toolbarMappingCat.addPreference(rightToolbarPref);
        		
        	//end toolbar buttons
        }
        
        //mapping
        PreferenceCategory buttonMappingCat = new PreferenceCategory(this);
        buttonMappingCat.setTitle("Hardware Buttons");
        root.addPreference(buttonMappingCat);
        {
        	// The entries come from Toolbar.buttonDescriptions, so the action list follows that
        	// array's order.
        	final String[] descs = Toolbar.buttonDescriptions;
        	
        	final String[] ids = new String[descs.length];
        	// Entry values are the positions as strings, e.g. with five descriptions ids runs from
        	// "0" to "4", so a stored value indexes descs directly.
        	for (int i=0; i<descs.length; i++) ids[i] = String.valueOf(i);
        	
        	//search button
        	ListPreference searchButtonPref = new ListPreference(this);
        	
        	searchButtonPref.setEntries(Toolbar.buttonDescriptions);
        	searchButtonPref.setEntryValues(ids);
        	
        	// The default is App's current mapping as text, written only when searchButtonMapping
        	// has no stored value yet.
        	searchButtonPref.setDefaultValue(String.valueOf(App.searchButtonMapping));
        	
        	searchButtonPref.setDialogTitle("Search Button Operation");
        	searchButtonPref.setKey("searchButtonMapping");
        	searchButtonPref.setTitle("Search Button Operation");
        	// Set once from App; no preference in this category has a listener, so these summaries
        	// are not refreshed when another action is picked.
        	searchButtonPref.setSummary(descs[App.searchButtonMapping]);
        	
        	buttonMappingCat.addPreference(searchButtonPref);
        	//end search button

        	//camera button
        	ListPreference cameraButtonPref = new ListPreference(this);
        	
        	cameraButtonPref.setEntries(Toolbar.buttonDescriptions);
        	cameraButtonPref.setEntryValues(ids);
        	
        	cameraButtonPref.setDefaultValue(String.valueOf(App.cameraButtonMapping));
        	
        	cameraButtonPref.setDialogTitle("Camera Button Operation");
        	cameraButtonPref.setKey("cameraButtonMapping");
        	cameraButtonPref.setTitle("Camera Button Operation");
        	cameraButtonPref.setSummary(descs[App.cameraButtonMapping]);
        	
        	buttonMappingCat.addPreference(cameraButtonPref);
        	//end camera button
        	
        	//volume up button
        	ListPreference volumeUpButtonPref = new ListPreference(this);
        	
        	volumeUpButtonPref.setEntries(Toolbar.buttonDescriptions);
        	volumeUpButtonPref.setEntryValues(ids);
        	
        	volumeUpButtonPref.setDefaultValue(String.valueOf(App.volumeUpButtonMapping));
        	
        	volumeUpButtonPref.setDialogTitle("Volume Up Operation");
        	volumeUpButtonPref.setKey("volumeUpButtonMapping");
        	volumeUpButtonPref.setTitle("Volume Up Operation");
        	volumeUpButtonPref.setSummary(descs[App.volumeUpButtonMapping]);
        	
        	buttonMappingCat.addPreference(volumeUpButtonPref);
        	//end volume up button
        	
        	//volume down button
        	ListPreference volumeDownButtonPref = new ListPreference(this);
        	
        	volumeDownButtonPref.setEntries(Toolbar.buttonDescriptions);
        	volumeDownButtonPref.setEntryValues(ids);
        	
        	volumeDownButtonPref.setDefaultValue(String.valueOf(App.volumeDownButtonMapping));
        	
        	volumeDownButtonPref.setDialogTitle("Volume Down Operation");
        	volumeDownButtonPref.setKey("volumeDownButtonMapping");
        	volumeDownButtonPref.setTitle("Volume Down Operation");
        	volumeDownButtonPref.setSummary(descs[App.volumeDownButtonMapping]);
        	
        	buttonMappingCat.addPreference(volumeDownButtonPref);
        	//end volume down button

        	//dpad up button
        	ListPreference dpadUpButtonPref = new ListPreference(this);
        	
        	dpadUpButtonPref.setEntries(Toolbar.buttonDescriptions);
        	dpadUpButtonPref.setEntryValues(ids);
        	
        	dpadUpButtonPref.setDefaultValue(String.valueOf(App.dpadUpButtonMapping));
        	
        	dpadUpButtonPref.setDialogTitle("DPAD Up Operation");
        	dpadUpButtonPref.setKey("dpadUpButtonMapping");
        	dpadUpButtonPref.setTitle("DPAD Up Operation");
        	dpadUpButtonPref.setSummary(descs[App.dpadUpButtonMapping]);
        	
        	buttonMappingCat.addPreference(dpadUpButtonPref);
        	//end dpad up button

        	//dpad left button
        	ListPreference dpadLeftButtonPref = new ListPreference(this);
        	
        	dpadLeftButtonPref.setEntries(Toolbar.buttonDescriptions);
        	dpadLeftButtonPref.setEntryValues(ids);
        	
        	dpadLeftButtonPref.setDefaultValue(String.valueOf(App.dpadLeftButtonMapping));
        	
        	dpadLeftButtonPref.setDialogTitle("DPAD Left Operation");
        	dpadLeftButtonPref.setKey("dpadLeftButtonMapping");
        	dpadLeftButtonPref.setTitle("DPAD Left Operation");
        	dpadLeftButtonPref.setSummary(descs[App.dpadLeftButtonMapping]);
        	
        	buttonMappingCat.addPreference(dpadLeftButtonPref);
        	//end dpad left button

        	//dpad down button
        	ListPreference dpadDownButtonPref = new ListPreference(this);
        	
        	dpadDownButtonPref.setEntries(Toolbar.buttonDescriptions);
        	dpadDownButtonPref.setEntryValues(ids);
        	
        	dpadDownButtonPref.setDefaultValue(String.valueOf(App.dpadDownButtonMapping));
        	
        	dpadDownButtonPref.setDialogTitle("DPAD Down Operation");
        	dpadDownButtonPref.setKey("dpadDownButtonMapping");
        	dpadDownButtonPref.setTitle("DPAD Down Operation");
        	dpadDownButtonPref.setSummary(descs[App.dpadDownButtonMapping]);
        	
        	buttonMappingCat.addPreference(dpadDownButtonPref);
        	//end dpad down button

        	//dpad right button
        	ListPreference dpadRightButtonPref = new ListPreference(this);
        	
        	dpadRightButtonPref.setEntries(Toolbar.buttonDescriptions);
        	dpadRightButtonPref.setEntryValues(ids);
        	
        	dpadRightButtonPref.setDefaultValue(String.valueOf(App.dpadRightButtonMapping));
        	
        	dpadRightButtonPref.setDialogTitle("DPAD Right Operation");
        	dpadRightButtonPref.setKey("dpadRightButtonMapping");
        	dpadRightButtonPref.setTitle("DPAD Right Operation");
        	dpadRightButtonPref.setSummary(descs[App.dpadRightButtonMapping]);
        	
        	buttonMappingCat.addPreference(dpadRightButtonPref);
        	//end dpad right button

        	//dpad center button
        	ListPreference dpadCenterButtonPref = new ListPreference(this);
        	
        	dpadCenterButtonPref.setEntries(Toolbar.buttonDescriptions);
        	dpadCenterButtonPref.setEntryValues(ids);
        	
        	dpadCenterButtonPref.setDefaultValue(String.valueOf(App.dpadCenterButtonMapping));
        	
        	dpadCenterButtonPref.setDialogTitle("DPAD Center/Trackball Operation");
        	dpadCenterButtonPref.setKey("dpadCenterButtonMapping");
        	dpadCenterButtonPref.setTitle("DPAD Center/Trackball Operation");
        	dpadCenterButtonPref.setSummary(descs[App.dpadCenterButtonMapping]);
        	
        	buttonMappingCat.addPreference(dpadCenterButtonPref);
        	//end dpad center button

        }

		
        // Returned without being attached; onCreate installs it with setPreferenceScreen.
        return root;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with Act.pauseActivity in onPause, so each resume and pause of this screen
		// reaches Act in turn.
		Act.resumeActivity();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Act.pauseActivity();
		// Called on every pause after Act is notified, with this activity as the context. Values
		// chosen on this screen have already been persisted by the time it runs.
		App.initPreferences(this);
	}



}
