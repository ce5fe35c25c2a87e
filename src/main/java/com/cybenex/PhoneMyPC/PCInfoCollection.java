/*
 * Stores the listener it is given and, while it is being constructed, starts a background thread
 * that runs its own run method; run and the network result callback onResult both have empty
 * bodies.
 */
package com.cybenex.PhoneMyPC;

import java.util.ArrayList;

public class PCInfoCollection implements Runnable, Net.NetConnectResultReceiver
{
	public interface OnPCAddedListener
	{
		void OnPCAdded(PCInfo newPC);
	}

	OnPCAddedListener _onPCAddedListener = null;

	public PCInfoCollection(OnPCAddedListener onPCAddedListener)
	{
		_onPCAddedListener = onPCAddedListener;
		Thread t = new Thread(this);
		t.start();
	}

	public void run()
	{

	}

	public void onResult(ArrayList<String> pcNames, boolean bSuccess, Exception o)
	{

	}
}
