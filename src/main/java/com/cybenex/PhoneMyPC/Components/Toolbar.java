/*
 * Builds one scrollable toolbar of remote-control buttons along one edge of an activity, and runs
 * the action behind each button. The constructor reads the button ids saved for the given activity
 * and edge, or uses the defaults, and creates a button view for each id. It nests itself in a
 * scroll view and adds that to the activity's content. Taps go first to the registered listener
 * and otherwise to handleClick, which sends key, mouse or audio messages through Net or opens
 * other screens. Long presses start a two-step pick dialog, driven by pickResultAvailable and the
 * _userModifyState field, that edits and saves the button list.
 */
package com.cybenex.PhoneMyPC.Components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cybenex.PhoneMyPC.Act;
import com.cybenex.PhoneMyPC.Act_FeatureList;
import com.cybenex.PhoneMyPC.Act_ImagePick;
import com.cybenex.PhoneMyPC.Act_PickButton;
import com.cybenex.PhoneMyPC.App;
import com.cybenex.PhoneMyPC.Com;
import com.cybenex.PhoneMyPC.KeyState;
import com.cybenex.PhoneMyPC.Net;
import com.cybenex.PhoneMyPC.Preferences;
import com.cybenex.PhoneMyPC.R;
import com.cybenex.PhoneMyPC.Utility;

import java.util.ArrayList;

/**
 * Implements ToolbarButton.OnClickListener so that every child button reports its taps and long
 * presses back to this toolbar, which routes them as described on onClick and onLongClick.
 */
public class Toolbar extends LinearLayout implements ToolbarButton.OnClickListener {
	
	public static final int ID_VALUE = 0,
							ICON_VALUE = 1,
							LOCKABLE_VALUE = 2,
							DEFAULT_VALUE = 3;
	
	/**
	 * Edge the toolbar sits on; the code treats values below LEFT (TOP, BOTTOM) as horizontal bars
	 * and LEFT and RIGHT as vertical ones.
	 */
	public static final int NONE = -1,
			TOP = 0,
			BOTTOM = 1,
			LEFT = 2,
			RIGHT = 3;

	/**
	 * Button ids run consecutively from 0 to 68; they are stored in preferences and used directly
	 * as indexes into buttonIconIds and buttonDescriptions, so a new id must be appended with
	 * entries at the same position in both arrays.
	 */
	public static final int
		B_None = 0,
		B_Keyboard = B_None + 1,
		B_CursorMode = B_Keyboard + 1,
		B_Monitor = B_CursorMode + 1,
		B_Buttons = B_Monitor + 1,
		B_CenterMouse = B_Buttons + 1,
		B_RightMouse = B_CenterMouse + 1,
		B_Settings = B_RightMouse + 1,
		B_Win = B_Settings + 1,
		B_Alt = B_Win + 1,
		B_Ctrl = B_Alt + 1,
		B_Shift = B_Ctrl + 1,
		B_CAD = B_Shift + 1,
		B_Quality = B_CAD + 1,
		B_ArrowLeft = B_Quality + 1,
		B_ArrowUp = B_ArrowLeft + 1,
		B_ArrowRight = B_ArrowUp + 1,
		B_ArrowDown = B_ArrowRight + 1,
		B_ToolbarTop = B_ArrowDown + 1,
		B_ToolbarBottom = B_ToolbarTop + 1,
		B_ToolbarLeft = B_ToolbarBottom + 1,
		B_ToolbarRight = B_ToolbarLeft + 1,
		B_Cut = B_ToolbarRight + 1,
		B_Copy = B_Cut + 1,
		B_Paste = B_Copy + 1,
		B_ZoomIn = B_Paste + 1,
		B_ZoomOut = B_ZoomIn + 1,
		B_Delete = B_ZoomOut + 1,
		B_End = B_Delete + 1,
		B_Esc = B_End + 1,
		B_F1 = B_Esc + 1,
		B_F2 = B_F1 + 1,
		B_F3 = B_F2 + 1,
		B_F4 = B_F3 + 1,
		B_F5 = B_F4 + 1,
		B_F6 = B_F5 + 1,
		B_F7 = B_F6 + 1,
		B_F8 = B_F7 + 1,
		B_F9 = B_F8 + 1,
		B_F10 = B_F9 + 1,
		B_F11 = B_F10 + 1,
		B_F12 = B_F11 + 1,
		B_Home = B_F12 + 1,
		B_Insert = B_Home + 1,
		B_PageDown = B_Insert + 1,
		B_PageUp = B_PageDown + 1,
		B_Pause = B_PageUp + 1,
		B_PrintScreen = B_Pause + 1,
		B_ScrollLock = B_PrintScreen + 1,
		B_Tab = B_ScrollLock + 1,
		B_Backspace = B_Tab + 1,
		B_Menu = B_Backspace + 1,
		B_Mail = B_Menu + 1,
		B_Mute = B_Mail + 1,
		B_VolumeUp = B_Mute + 1,
		B_VolumeDown = B_VolumeUp + 1,
		B_PlayPause = B_VolumeDown + 1,
		B_Stop = B_PlayPause + 1,
		B_NextTrack = B_Stop + 1,
		B_PreviousTrack = B_NextTrack + 1,
		B_Features = B_PreviousTrack + 1,
		B_Snapshot = B_Features + 1,
		B_LeftMouse = B_Snapshot + 1,
		B_Sound = B_LeftMouse + 1,
		B_Help = B_Sound + 1,
		B_WheelUp = B_Help + 1,
		B_WheelDown = B_WheelUp + 1,
		B_ClickLock = B_WheelDown + 1,
		B_Toolbars = B_ClickLock + 1;
	
	/**
	 * Drawable resource for each button id, indexed by id; entry 0 belongs to B_None and holds no
	 * drawable.
	 */
	public static final int[] buttonIconIds = { 
		0, 								//0
		R.drawable.tb_keyboard, 		//1
		R.drawable.tb_mouse, 			//2
		R.drawable.tb_monitor, 			//3
		R.drawable.tb_buttons, 			//4
		R.drawable.tb_mouse_c, 			//5
		R.drawable.tb_mouse_r, 			//6
		R.drawable.tb_settings, 		//7
		R.drawable.tb_windows, 			//8
		R.drawable.tb_alt, 				//9
		R.drawable.tb_ctrl, 			//10
		R.drawable.tb_shift, 			//11
		R.drawable.tb_cad, 				//12
		R.drawable.tb_quality, 			//13
		R.drawable.tb_arrow_left, 		//14
		R.drawable.tb_arrow_up, 		//15
		R.drawable.tb_arrow_right, 		//16
		R.drawable.tb_arrow_down, 		//17
		R.drawable.tb_top,	//18
		R.drawable.tb_bottom,	//19
		R.drawable.tb_left,	//20
		R.drawable.tb_right,	//21
		R.drawable.tb_cut,	//22
		R.drawable.tb_copy,	//23
		R.drawable.tb_paste, //24
		R.drawable.tb_zoomin, //25
		R.drawable.tb_zoomout, //26
		R.drawable.tb_delete, //27
		R.drawable.tb_end, //28
		R.drawable.tb_esc, //29
		R.drawable.tb_f1, //30
		R.drawable.tb_f2, //31
		R.drawable.tb_f3, //32
		R.drawable.tb_f4, //33
		R.drawable.tb_f5, //34
		R.drawable.tb_f6, //35
		R.drawable.tb_f7, //36
		R.drawable.tb_f8, //37
		R.drawable.tb_f9, //38
		R.drawable.tb_f10, //39
		R.drawable.tb_f11, //40
		R.drawable.tb_f12, //41
		R.drawable.tb_home, //42
		R.drawable.tb_insert, //43
		R.drawable.tb_pagedown, //44
		R.drawable.tb_pageup, //45
		R.drawable.tb_pause, //46
		R.drawable.tb_printscreen, //47
		R.drawable.tb_scrolllock, //48
		R.drawable.tb_tab, //49
		R.drawable.tb_backspace, //50
		R.drawable.tb_menu, //51
		R.drawable.tb_mail, //52
		R.drawable.tb_mute, //53
		R.drawable.tb_volumeup, //54
		R.drawable.tb_volumedown, //55
		R.drawable.tb_playpause, //56
		R.drawable.tb_stop, //57
		R.drawable.tb_nexttrack, //58
		R.drawable.tb_previoustrack, //59
		R.drawable.tb_features, //60
		R.drawable.tb_snapshot, //61
		R.drawable.tb_mouse_l, //62
		R.drawable.tb_sound, //63
		R.drawable.tb_help, //64
		R.drawable.tb_wheelup, //65
		R.drawable.tb_wheeldown, //66
		R.drawable.tb_clicklock, //67
		R.drawable.tb_toolbars, //68
		};
	
	/**
	 * Text shown for each button id in the pick palettes, indexed by id exactly like
	 * buttonIconIds.
	 */
	public static final String[] buttonDescriptions = { 
		 "None",													//0
		 "Show/Hide Keyboard",										//1					
		 "Change Cursor Mode",										//2
		 "Change Monitor",											//3
		 "Show Quick-Pick Palette",									//4
		 "Click the Center Mouse Button",							//5
		 "Click the Right Mouse Button",							//6
		 "Open Settings",											//7
		 "Hold Windows Key",										//8
		 "Hold Alt Key",											//9
		 "Hold Control Key",										//10
		 "Hold Shift Key",											//11
		 "Ctrl + Alt + Del",										//12
		 "Display Quality",											//13
		 "Left Arrow Key",											//14
		 "Up Arrow Key",											//15
		 "Right Arrow Key",											//16
		 "Down Arrow Key",											//17
		 "Show/Hide Top Toolbar",									//18
		 "Show/Hide Bottom Toolbar",								//19
		 "Show/Hide Left Toolbar",									//20
		 "Show/Hide Right Toolbar",									//21
		 "Cut selected item/text",									//22 
		 "Copy selected item/text",									//23
		 "Paste from clipboard",									//24
		 "Zoom In",													//25
		 "Zoom Out",												//26
		 "Delete key",												//27
		 "End key",													//28
		 "Escape key",												//29
		 "Function key 1",											//30
		 "Function key 2",											//31
		 "Function key 3",											//32
		 "Function key 4",											//33
		 "Function key 5",											//34
		 "Function key 6",											//35
		 "Function key 7",											//36
		 "Function key 8",											//37
		 "Function key 9",											//38
		 "Function key 10",											//39
		 "Function key 11",											//40
		 "Function key 12",											//41
		 "Home key",												//42
		 "Insert key",												//43
		 "Page Down key",											//44
		 "Page Up key",												//45
		 "Pause key",												//46
		 "Print Screen key",										//47
		 "Scroll Lock key",											//48
		 "Tab key",													//49
		 "Backspace key",											//50
		 "Menu key",												//51
		 "Mail key",												//52
		 "Mute sound",												//53
		 "Volume up",												//54
		 "Volume down",												//55
		 "Play / Pause media",										//56
		 "Stop media",												//57
		 "Next track",												//58
		 "Previous track",											//59
		 "Select a Feature",										//60
		 "Save a Snapshot",											//61
		 "Click the Left Mouse Button",								//62
		 "Receive Audio from the PC",								//63
		 "Display Help",											//64
		 "Scroll the Mouse Wheel up",								//65
		 "Scroll the Mouse Wheel down",								//66
		 "Lock the primary mouse button down",						//67
		 "Show hidden toolbars",									//68
	};
	 
	static final String TAG = "PhoneMyPC.Toolbar";

	/**
	 * Shared by every Toolbar instance; each constructor replaces it with a builder made from its
	 * parent's resources.
	 */
	static IconBuilder _builder = null;
	
	/**
	 * When set, it gets the first chance at taps from onClick and DoClick, and it is also asked to
	 * open the picker activities.
	 */
	OnClickListener _onClickListener = null;
	
	/**
	 * onClick returns true when the listener consumed the id, which stops handleClick from
	 * running; onLongClick receives the picker activity class that should be shown next.
	 */
	public interface OnClickListener
	{
		boolean onClick(int id);
		void onLongClick(Toolbar toolbar, Class<?> activityClass);
	}
	
	int _alignment = 0;
	/**
	 * Ids the user may add or pick from the palette; pick results are positions in this array, not
	 * button ids.
	 */
	int[] _supportedButtons = null;
	/**
	 * Used only when no list is saved for this activity and edge, to build the initial buttons.
	 */
	int[] _defaults = null;
	String _activityName = null;
	Activity _parent = null;
	/**
	 * Button ids as strings, in display order, so a button's Index is its position here;
	 * saveButtons writes this list back to preferences.
	 */
	ArrayList<String> _buttonList = new ArrayList<String>();
	
	// User modification specific
	int _userModifyState = 0;
	/**
	 * Position of the long-pressed button; it is the anchor for inserting before or after it, or
	 * for deleting it.
	 */
	int _modifiedButtonIndex = 0;
	/**
	 * 0 means insert before the anchor and 1 means insert after it, taken from the first pick.
	 */
	int _addLocationIndex = 0;
	@SuppressWarnings("unused")
	int _customKeystrokeId = 0;
	/**
	 * Creates the toolbar and attaches it to parent at once, so it must run on the UI thread after
	 * the activity's content view exists; alignment must be one of TOP, BOTTOM, LEFT or RIGHT.
	 */
	public Toolbar(Activity parent, String activityName, int alignment, int[] supportedButtons, int[] defaults)
    {
		super(parent);
		
		_parent = parent;
		_supportedButtons = supportedButtons;
		_defaults = defaults;
		
		_builder = new IconBuilder(parent.getResources());
		
		_alignment = alignment;
		_activityName = activityName;
		
		// Horizontal bars lay their buttons out in a row and side bars in a column, matching the
		// scroll direction chosen below.
		if (_alignment < LEFT)
			this.setOrientation(HORIZONTAL);
		else
			this.setOrientation(VERTICAL);
		
		// Where will this toolbar reside?
		FrameLayout.LayoutParams tbRParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		// The scroll container becomes this view's parent, and show, hide and showHide toggle its
		// visibility rather than the toolbar's own.
		FrameLayout sView;
		if (_alignment < LEFT)
			sView = new HorizontalScrollView(parent);
		else
			sView = new ScrollView(parent);
		
		// Scroll bars are hidden, so only the faded edges hint that more buttons lie off screen.
		sView.setHorizontalScrollBarEnabled(false);
		sView.setVerticalScrollBarEnabled(false);
		sView.setFadingEdgeLength(20);
		sView.setHorizontalFadingEdgeEnabled(true);
		sView.setVerticalFadingEdgeEnabled(true);
		sView.setBackgroundColor(0xFFFFFF);
		
		// Only these four cases set a background drawable, and the alpha step after the switch
		// reads that drawable; each edge also takes its starting visibility from App, where a
		// value of 0 means visible.
		switch (_alignment)
		{
		case TOP:
			this.setBackgroundResource(R.drawable.buttonbar_top_bk);
			tbRParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			sView.setVisibility(App.toolbarTopVisibility == 0 ? VISIBLE : GONE);
			break;
		case BOTTOM:
			this.setBackgroundResource(R.drawable.buttonbar_bottom_bk);
			tbRParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			sView.setVisibility(App.toolbarBottomVisibility == 0 ? VISIBLE : GONE);
			break;
		case LEFT:
			this.setBackgroundResource(R.drawable.buttonbar_left_bk);
			tbRParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			sView.setVisibility(App.toolbarLeftVisibility == 0 ? VISIBLE : GONE);
			break;
		case RIGHT:
			this.setBackgroundResource(R.drawable.buttonbar_right_bk);
			tbRParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			sView.setVisibility(App.toolbarRightVisibility == 0 ? VISIBLE : GONE);
			break;
		}
		
		// Apply opacity to toolbar background
		this.getBackground().setAlpha(App.toolbarTransparency);
		
		// Lists are stored under activityName + "_" + alignment, so the same activity keeps a
		// separate list for each edge.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parent.getBaseContext());
		
		// Where can I get the buttons?
		String buttonList = settings.getString(activityName + "_" + _alignment, "");
		
		// No saved button list?
		if (buttonList.length() == 0)
		{
			// Setup the default buttons
			for (int i = 0, n = _defaults.length; i < n; i ++) 
				buttonList += _defaults[i] + "|";
			// Drops the trailing separator; defaults {1, 2, 7} first give "1|2|7|" and end as
			// "1|2|7".
			if (buttonList.length() > 0)
				buttonList = buttonList.substring(0, buttonList.length() - 1);
		}
		
		// The bar is put in a character class because a bare "|" in a regex would match the empty
		// string.
		String[] buttons = buttonList.split("[|]");
		
		// Build list of buttons
		int bIndex=0, buttonId;
		ToolbarButton newButton;
		for (String button : buttons) 
		{
			_buttonList.add(button);
			
			buttonId = Integer.parseInt(button);
			// Ids 8 to 11 (Win, Alt, Ctrl, Shift) get a locking button, Sound and ClickLock get a
			// toggling button, and every other id gets a plain button; bIndex gives each one its
			// position in _buttonList.
			if (buttonId >= B_Win && buttonId <= B_Shift)
				// Special modifier buttons
				newButton = new LockingToolbarButton(parent, buttonId, bIndex++, this);
			else if (buttonId == B_Sound)
				// Special sound toggle
				newButton = new TogglingToolbarButton(parent, buttonId, bIndex++, this);
			else if (buttonId == B_ClickLock)
				// Click lock
				newButton = new TogglingToolbarButton(parent, buttonId, bIndex++, this);
			else
				newButton = new ToolbarButton(parent, buttonId, bIndex++, this);
			
			// The id read from preferences is used as an index into the icon table, so any saved
			// id must lie between 0 and 68.
			Bitmap iconBitmap = _builder.generateIcon(buttonIconIds[buttonId]);
			
			// Attach the icon to the button
			newButton.setImageBitmap(iconBitmap);
			
			// Add the button to the toolbar
			this.addView(newButton);
		}
		
		// Puts the filled toolbar into its scroll container; the container, not the toolbar, is
		// what gets added to the activity.
		sView.addView(this);
		
		// Setup layout for the toolbar
		if (alignment < LEFT)
			parent.addContentView(sView, tbRParams);
		else {
			LinearLayout ll = new LinearLayout(_parent);
			ll.addView(sView);
			// Side toolbars are padded at top and bottom in proportion to App.toolbarSize; a size
			// of 2 gives 2 * 24 + 60 = 108 pixels at each end.
			int verticalPadding = App.toolbarSize * 24 + 60;
			ll.setPadding(0, verticalPadding, 0, verticalPadding);
			parent.addContentView(ll, tbRParams);
		}
	}
	
	/**
	 * Redraws only the child buttons, each one on its own, and ignores any exception so that one
	 * failing button does not stop the rest.
	 */
	@Override
	public void invalidate()
	{
		for (int i = 0, n = this.getChildCount(); i < n; i ++)
		{
			try {
				this.getChildAt(i).invalidate();
			} catch (Exception e) {
				
			}
		}
	}
	
	// Removes this toolbar from the activity that owns it
	public void remove(Activity host)
	{
		// Get the parent of this toolbar
		View parentView = (View)getParent();
		// Removes the scroll container from whatever holds it: the activity's content for top and
		// bottom bars, or the padded wrapper LinearLayout for side bars.
		ViewGroup grandParentView = (ViewGroup)parentView.getParent();
		
		if (grandParentView != null)
			grandParentView.removeView(parentView);
	}
	
	public void setOnClickListener(OnClickListener listener)
	{
		_onClickListener = listener;
	}
	
	/**
	 * Flips the container's visibility when manual is false; when manual is true a hidden bar is
	 * shown and a visible one stays visible.
	 */
	public void showHide(boolean manual)
	{
		FrameLayout parentView = (FrameLayout)getParent();
		
		if (parentView.getVisibility() == GONE)
			parentView.setVisibility(VISIBLE);
		else if (!manual)
			parentView.setVisibility(GONE);
	}
	
	/**
	 * Sets the scroll container to VISIBLE no matter what state it was in before.
	 */
	public void show()
	{
		FrameLayout parentView = (FrameLayout)getParent();
		
		parentView.setVisibility(VISIBLE);
	}
	
	/**
	 * Sets the scroll container to GONE, so it takes up no space in the layout.
	 */
	public void hide()
	{
		FrameLayout parentView = (FrameLayout)getParent();
		
		parentView.setVisibility(GONE);
	}	 
	
	/**
	 * The listener is asked first and handleClick runs only when the listener is missing or
	 * returns false, so a listener can override any built-in action.
	 */
	@Override
	public void onClick(ToolbarButton button) 
	{
		boolean bHandled = false;
		if (_onClickListener != null)
			bHandled = _onClickListener.onClick(button.Id);
		
		if (!bHandled)
			handleClick(button.Id);
	}

	/**
	 * Writes _buttonList as a bar-separated string under the same key the constructor reads, and
	 * commit stores it synchronously; the buttons on screen are not rebuilt here, so the saved
	 * list applies the next time a toolbar is built for this activity and edge. It needs at least
	 * one entry, since it starts from get(0).
	 */
	private void saveButtons()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(((Activity)getContext()).getBaseContext());
		SharedPreferences.Editor ed = settings.edit();
		
		int n = _buttonList.size();
		StringBuilder sb = new StringBuilder();
		sb.append(_buttonList.get(0));
		for (int i = 1; i < n; i ++)
			sb.append('|').append(_buttonList.get(i));
		
		ed.putString(_activityName + "_" + _alignment, sb.toString());
		ed.commit();
	}
	
	/**
	 * Starts the edit dialog: state 0 and the pressed button's Index are recorded, then the
	 * listener is asked to open Act_ImagePick, whose choice comes back through
	 * pickResultAvailable. Without a listener nothing is shown, but the index is still recorded.
	 */
	@Override
	public void onLongClick(ToolbarButton button) 
	{
		// Reset modify state
		_userModifyState = 0;
		
		// Save the index of the modified button
		_modifiedButtonIndex = button.Index;
		
		if (_onClickListener != null)
		{
			int[] ids;
			Bitmap[] icons;
			String[] labels;
			
			// With only one button the delete choice is left out, so the toolbar cannot be
			// emptied; the arrows follow the bar's direction, left and right for horizontal bars
			// and up and down for vertical ones.
			if (_buttonList.size() == 1)
			{
				ids = new int[] { 0, 1 };
				icons = new Bitmap[2];
						
				// Two buttons are required
				if (_alignment < LEFT)
				{
					icons[0] = _builder.generateIcon(R.drawable.tb_arrow_left);
					icons[1] = _builder.generateIcon(R.drawable.tb_arrow_right);
					labels = new String[] {"Add a button to left", "Add a button to right"};
				}
				else
				{
					icons[0] = _builder.generateIcon(R.drawable.tb_arrow_up);
					icons[1] = _builder.generateIcon(R.drawable.tb_arrow_down);
					labels = new String[] {"Add a button above", "Add a button below"};
				}
			}
			else
			{
				ids = new int[] { 0, 1, 2 };
				icons = new Bitmap[3];
						
				// Three buttons are required
				if (_alignment < LEFT)
				{
					icons[0] = _builder.generateIcon(R.drawable.tb_arrow_left);
					icons[1] = _builder.generateIcon(R.drawable.tb_arrow_right);
					icons[2] = _builder.generateIcon(R.drawable.delete);
					labels = new String[] {"Add a button to left", "Add a button to right", "Delete this button"};
				}
				else
				{
					icons[0] = _builder.generateIcon(R.drawable.tb_arrow_up);
					icons[1] = _builder.generateIcon(R.drawable.tb_arrow_down);
					icons[2] = _builder.generateIcon(R.drawable.delete);
					labels = new String[] {"Add a button above", "Add a button below", "Delete this button"};
				}
			}
			
			// Picker data is set through a static call before the activity class is handed to the
			// listener, so it must be in place before that activity opens.
			Act_ImagePick.SetDisplayData("Modify Toolbar", icons, labels, ids);
			_onClickListener.onLongClick(this, Act_ImagePick.class);
			
		}
	}
	
	/**
	 * Takes a pick result and moves through the states: 0 is the location or delete choice, 1 is
	 * the choice of button to add, and 2 is a palette pick made through B_Buttons.
	 */
	public void pickResultAvailable(int pickId)
	{
		// Evaluate on current user state
		switch (_userModifyState)
		{
		// Picks 0 and 1 choose where to insert and go on to the button list in state 1; pick 2,
		// which is offered only when there is more than one button, deletes the anchor button and
		// saves.
		case 0:
			// They are making the choice to determine location
			if (pickId < 2)
			{
				// Remember their choice
				_addLocationIndex = pickId;
				
				// Get a list of buttons they can add
				int n = _supportedButtons.length;
				Bitmap[] icons = new Bitmap[n];
				String[] labels = new String[n];
				int[] ids = new int[n];
				int buttonId;
				for (int i = 0; i < n; i ++) {
					buttonId = _supportedButtons[i];
					Bitmap icon = _builder.generateIcon(buttonIconIds[buttonId]);
					
					icons[i] = icon;
					labels[i] = buttonDescriptions[buttonId];
					ids[i] = buttonId;
				}
				
				// They will pick another result
				_userModifyState ++;
				
				Act_PickButton.SetDisplayData("Add a Button", icons, labels, ids);
				_onClickListener.onLongClick(this, Act_PickButton.class);
			}
			else
			{
				// They chose to delete the button
				_buttonList.remove(_modifiedButtonIndex);
				
				// Save state
				saveButtons();
			}
			break;
			
		// pickId is a position in _supportedButtons; with list [1, 2, 7], anchor 1, "after"
		// chosen, supported {1, 2, 7, 25} and pickId 3, "25" is inserted at index 2, giving [1, 2,
		// 25, 7], and the state returns to 0.
		case 1:
			// They chose a button to add to the toolbar
			_userModifyState ++;
		
			// Add the button they chose to the toolbar
			if (_addLocationIndex == 0)
				// Add to left
				_buttonList.add(_modifiedButtonIndex, String.valueOf(_supportedButtons[pickId]));
			else
				// Add to right
				_buttonList.add(_modifiedButtonIndex + 1, String.valueOf(_supportedButtons[pickId]));
			
			// Reset the state
			_userModifyState = 0;
			
			// Save state
			saveButtons();
			
			break;
			
		// Unlike onClick, palette picks try the built-in action first and pass the id to the
		// listener only when handleClick does not know it.
		case 2:
			// They picked a button from the palette
			if (!handleClick(_supportedButtons[pickId]))
			{	
				if (_onClickListener != null)
					_onClickListener.onClick(_supportedButtons[pickId]);
			}
			_userModifyState = 0;
			
			break;
		}
	}
	
	/**
	 * Opens the same supported-button palette as tapping B_Buttons.
	 */
	public void showButtonPalette()
	{
		handleClick(B_Buttons);
	}
	
	/**
	 * Runs the built-in action for an id and returns true, or returns false for ids it has no case
	 * for, such as the Win, Alt, Ctrl and Shift buttons, which callers then leave to the listener.
	 */
	private boolean handleClick(int id)
	{
		switch (id) {
		// SHOW_FORCED with toggleSoftInput shows the keyboard when it is hidden and hides it when
		// it is shown.
		case B_Keyboard:
			InputMethodManager imm = (InputMethodManager)_parent.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
			
		// The held modifier keys are pressed before the click and released afterwards using the
		// state returned by pressModKeys, so a held key such as Shift applies to the click on the
		// PC.
		case B_CenterMouse:
			{
				int modstate = KeyState.pressModKeys();
				Net.SendMessage(Com.Tags.MouseCenterClick);
				KeyState.releaseModKeys(modstate);
			}
			break;
			
		// Sets state 2 so that the palette's result is handled as a click rather than as a toolbar
		// edit; while state 2 is still set, another B_Buttons tap opens nothing.
		case B_Buttons:
			if (_userModifyState != 2)
			{
				_userModifyState = 2;
				// Show the palette of supported buttons
				int n, i, buttonId;
				int[] ids;
				Bitmap[] icons;
				String[] labels;
				Bitmap icon;
				
				n = _supportedButtons.length;
				icons = new Bitmap[n];
				labels = new String[n];
				ids = new int[n];
				
				for (i = 0; i < n; i ++)
				{
					buttonId = _supportedButtons[i];
					
					icon = _builder.generateIcon(buttonIconIds[buttonId]);
					
					icons[i] = icon;
					labels[i] = buttonDescriptions[buttonId];
					ids[i] = buttonId;
				}
				
				Act_PickButton.SetDisplayData("Add a Button", icons, labels, ids);
				_onClickListener.onLongClick(this, Act_PickButton.class);
			}
			break;
			
		// Opens the settings screen as a new activity on top of the parent.
		case B_Settings:
			// Open preferences page
		    Intent myIntent = new Intent(getContext(), Preferences.class);
		    _parent.startActivity(myIntent);
		    break;
		    
		case B_RightMouse:
			{
				int modstate = KeyState.pressModKeys();
				Net.SendMessage(Com.Tags.MouseRightClick);
				KeyState.releaseModKeys(modstate);
			}
		    break;
		  
		case B_Features:
		{
			// Open features page
		    Intent myIntent2 = new Intent(getContext(), Act_FeatureList.class);
		    _parent.startActivity(myIntent2);
		}
		    break;
		    
		case B_LeftMouse:
			{
				int modstate = KeyState.pressModKeys();
				Net.SendMessage(Com.Tags.MouseLeftClick);
				KeyState.releaseModKeys(modstate);
			}
			break;
			
		// Keystrokes: message 31 carries a virtual key code and a modifier mask
		case B_CAD:
			// Ctrl + Alt + Del is sent as Delete with a fixed modifier mask rather than the
			// current KeyState.getMods().
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_DELETE, 3 });
			break;
		case B_ArrowLeft:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_LEFT, (short)KeyState.getMods() });
			break;
		case B_ArrowUp:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_UP, (short)KeyState.getMods() });
			break;
		case B_ArrowRight:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_RIGHT, (short)KeyState.getMods() });
			break;
		case B_ArrowDown:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_DOWN, (short)KeyState.getMods() });
			break;
			
		// Cut, copy and paste always send Ctrl with the letter key and ignore whatever modifiers
		// are currently held.
		case B_Cut:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_X, KeyState.MOD_CTRL });
			break;
		case B_Copy:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_C, KeyState.MOD_CTRL });
			break;
		case B_Paste:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_V, KeyState.MOD_CTRL });
			break;
			
		// The remaining key buttons send their virtual key together with the modifiers currently
		// held in KeyState, so locked modifiers combine with them.
		case B_Delete:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_DELETE, (short)KeyState.getMods() });
			break;
		case B_End:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_END, (short)KeyState.getMods() });
			break;
		case B_Esc:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_ESCAPE, (short)KeyState.getMods() });
			break;
		case B_Home:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_HOME, (short)KeyState.getMods() });
			break;
		case B_Insert:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_INSERT, (short)KeyState.getMods() });
			break;
		case B_PageDown:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_NEXT, (short)KeyState.getMods() });
			break;
		case B_PageUp:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_PRIOR, (short)KeyState.getMods() });
			break;
		case B_Pause:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_PAUSE, (short)KeyState.getMods() });
			break;
		case B_PrintScreen:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_SNAPSHOT, (short)KeyState.getMods() });
			break;
		case B_ScrollLock:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_SCROLL, (short)KeyState.getMods() });
			break;
		case B_Tab:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_TAB, (short)KeyState.getMods() });
			break;
		case B_Backspace:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_BACK, (short)KeyState.getMods() });
			break;
		case B_Menu:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_APPS, (short)KeyState.getMods() });
			break;	
		case B_Mail:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_LAUNCH_MAIL, (short)KeyState.getMods() });
			break;
		case B_Mute:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_VOLUME_MUTE, (short)KeyState.getMods() });
			break;
		case B_VolumeUp:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_VOLUME_UP, (short)KeyState.getMods() });
			break;
		case B_VolumeDown:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_VOLUME_DOWN, (short)KeyState.getMods() });
			break;
		case B_PlayPause:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_MEDIA_PLAY_PAUSE, (short)KeyState.getMods() });
			break;
		case B_Stop:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_MEDIA_STOP, (short)KeyState.getMods() });
			break;
		case B_NextTrack:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_MEDIA_NEXT_TRACK, (short)KeyState.getMods() });
			break;
		case B_PreviousTrack:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_MEDIA_PREV_TRACK, (short)KeyState.getMods() });
			break;
		case B_F1:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F1, (short)KeyState.getMods() });
			break;
		case B_F2:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F2, (short)KeyState.getMods() });
			break;
		case B_F3:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F3, (short)KeyState.getMods() });
			break;
		case B_F4:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F4, (short)KeyState.getMods() });
			break;
		case B_F5:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F5, (short)KeyState.getMods() });
			break;
		case B_F6:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F6, (short)KeyState.getMods() });
			break;
		case B_F7:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F7, (short)KeyState.getMods() });
			break;
		case B_F8:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F8, (short)KeyState.getMods() });
			break;
		case B_F9:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F9, (short)KeyState.getMods() });
			break;
		case B_F10:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F10, (short)KeyState.getMods() });
			break;
		case B_F11:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F11, (short)KeyState.getMods() });
			break;
		case B_F12:
			Net.SendMessage(Com.Tags.VKey, new short[] { KeyState.VK_F12, (short)KeyState.getMods() });
			break;
		// The wheel messages carry a one-element payload of 1.
		case B_WheelUp:
			Net.SendMessage(Com.Tags.MouseWheelUp, new short[] { 1 });
			break;
		case B_WheelDown:
			Net.SendMessage(Com.Tags.MouseWheelDown, new short[] { 1 });
			break;
			
		// Toggles audio through the global App.Audio: null means audio is off, so a new stream is
		// started, or a notice is shown when previews are restricted; otherwise the running stream
		// is stopped.
		case B_Sound:
			if (App.Audio == null)
			{
				if (Net.GetPreviewsRestricted())
					Utility.ShowSimpleMessage(Act.context, "Feature Notification", "Preview Feature 'Audio' is currently unavailable on hosted connections. " +
							"This is a temporary limitation. You can restore audio now by enabling direct connections to your computer, as described on our website.");
				else
				{
					// The stream object is created before the source list is requested from the
					// PC.
					App.Audio = new ListenLive(8000, false, false);
					Net.SendMessage(Com.Tags.EnumerateAudioSources_Request);
				}
			}
			else
			{
				// The PC is told to stop sending audio before the local stream is torn down;
				// errors while destroying it are ignored so that App.Audio is always cleared.
				Net.SendMessage(Com.Tags.AudioSource_End);
				try {
					App.Audio.destroy();
				} catch (Exception ex) {}
				App.Audio = null;
			}
			break;
		// Unknown ids return false here and skip the final return true.
		default:
			return false;
		}
		
		// The click was handled here
		return true;
	}
	
	/**
	 * Clicks a button by id from code; ids that are not in _supportedButtons are ignored, even
	 * those that handleClick could run.
	 */
	public void DoClick(int buttonId)
	{
		// Check for this button ID in my supported buttons
		int n = _supportedButtons.length;
		int i=0;
		for (; i < n; i ++) {
			if (buttonId == _supportedButtons[i])
				break;
		}
		
		// The loop leaves i equal to n only when no match was found; a supported id then follows
		// the same listener-first order as onClick.
		if (i < n)
		{
			// Button is supported
			boolean bHandled = false;
			if (_onClickListener != null)
				bHandled = _onClickListener.onClick(buttonId);
			
			if (!bHandled)
				handleClick(buttonId);			
		}
	}
}
