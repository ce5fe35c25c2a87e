/*
 * Shows the menu of PC features and starts the one the user taps. When Net.GetState() is not 4,
 * the choice and host go to Act_Connect, which connects and then opens the feature. Otherwise the
 * feature activity is started directly. In both cases a Reset message is sent first and this
 * activity finishes, so Back does not return to the menu.
 */
package com.cybenex.PhoneMyPC;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Act_FeatureList extends Act {
	
    /**
     * The three arrays are parallel by index: "Control Windows" has value 7, which opens
     * ActHost_WindowList, both here and in Act_Connect.openFeature.
     */
    String[] names = new String[] { "Control Pad", "Interact Live", "View Only", "Execute Actions", "Control Processes", "Control Windows", "Webcam - Preview" };
    int[] icons = new int[] { 3, 1, 6, 7, 4, 8, 9 };
    int[] values = new int[] { 3, 4, 11, 8, 6, 7, 12 };
    String _host = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host is only read when a connection is still needed; otherwise _host stays empty.
		if (Net.GetState() != 4) { _host = getIntent().getExtras().getString("host"); }
		setContentView(R.layout.featurelist);
        ListView lv = (ListView)findViewById(R.id.feature_list);
        lv.setCacheColorHint(0xFFA0A0C0);
        // The boolean array has one true per feature, matching the seven names.
        lv.setAdapter(new ListAdapter(this, names, values, icons, new boolean[] { true, true, true, true, true, true, true}));
        lv.setOnItemClickListener(new listOnItemClickListener());
        lv.setOnItemLongClickListener(new listOnItemLongClickListener());

	}

	class okHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	class listOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = null;
            // The feature code comes from the row's ViewHolder value rather than its position.
            ListAdapter.ViewHolder vh = (ListAdapter.ViewHolder)view.getTag();
            // not yet connected: go through the connect screen first
            if (Net.GetState() != 4) { 
            	Bundle b = new Bundle();
            	b.putInt("feature", vh.value);
            	b.putString("host", _host);
            	i = new Intent(parent.getContext(), Act_Connect.class); 
            	i.putExtras(b);
            } else {
	           	 switch (vh.value) {
				 	 case 3: { i = new Intent(parent.getContext(), ActHost_MouseKeyboardControl.class); break; }
		         	 case 4: { i = new Intent(parent.getContext(), ActHost_PCControl.class); break; }
		          	case 6: { i = new Intent(parent.getContext(), ActHost_ProcessList.class); break; }
		          	case 7: { i = new Intent(parent.getContext(), ActHost_WindowList.class); break; }
		          	case 8: { i = new Intent(parent.getContext(), ActHost_Actions.class); break; }
		          	case 11: { i = new Intent(parent.getContext(), ActHost_PCLiveView.class); break; }
		          	case 12: { 
						if (Net.GetPreviewsRestricted()) {
							Utility.ShowSimpleMessage(Act.context, "Feature Notification", "Preview Feature 'Webcam' is currently unavailable on hosted connections. This is a temporary limitation. You can restore audio now by enabling direct connections to your computer, as described on our website.", new okHandler());
						} else { i = new Intent(parent.getContext(), ActHost_VideoSource.class); }
		          		break;
		          	}
	           	 }
            }

            if (i != null) { 
            	// Reset is sent only when an activity is about to start; a failed send does not
            	// stop the launch.
            	try { Net.SendMessage(Com.Tags.Reset); } catch (Exception e) {};
            	startActivity(i);
            	finish(); // don't return to this activity (feature list)
            }  
		}
	}
	
	class listOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		/**
		 * Long clicks are consumed and do nothing.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return true;
		}
	}
}
