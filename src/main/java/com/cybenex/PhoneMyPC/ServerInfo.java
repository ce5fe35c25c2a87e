/*
 * Parses a semicolon-separated spec string into the HostInfo entries that report themselves valid.
 * isValid() is true once at least one survives, and destroy() empties the hosts and destroys any
 * attached Conn.
 */
package com.cybenex.PhoneMyPC;

import android.util.Log;

import java.util.ArrayList;

public class ServerInfo
{
    final String TAG = "ServerInfo";
	public Conn conn = null;
	HostInfo[] hosts = new HostInfo[0];
	
	public ServerInfo(String specString)
	{
		// A null specString throws in split and is caught below, leaving hosts as the empty array.
		try {
			String[] specs = specString.split(";");
			ArrayList<HostInfo> hostlist = new ArrayList<HostInfo>();

			for(int i = 0; i < specs.length; i++)
			{
				HostInfo hi = new HostInfo(specs[i]);

				if(hi.isValid()) {
					hostlist.add(hi);
				}
			}
			
			// With no valid host, hosts keeps its empty array, so isValid() returns false.
			if(hostlist.size() > 0) {
				hosts = new HostInfo[hostlist.size()];
				hostlist.toArray(hosts);
			}
		} catch(Exception ex) {
	   		   Log.d(TAG, ex.toString() + " -- " + ex.getStackTrace().toString());
		}
	}
	
	public boolean isValid()
	{
		return hosts.length > 0;
	}
	
	public void destroy()
	{
		hosts = new HostInfo[0];

		if(conn != null) {
			conn.destroy();
		}
	}
}
