/*
 * Holds one discovered PC host (a name, an age, a port, its addresses and an optional ServerInfo),
 * parsed from and written back to a comma-separated line. isValid treats an age of 0 as invalid;
 * parse failures, an empty address list and destroy() all produce that value.
 */
package com.cybenex.PhoneMyPC;

import android.util.Log;

public class HostInfo {

	final String TAG	= "HostInfo";
	
	public String name				= "";
	public long age					= 0;
	public int	port				= 0;
	public ServerInfo server		= null;
	public int missingCount			= 0;
	public String [] ipAddresses;
	
	public HostInfo() {
		// Long.MAX_VALUE makes a default-built host count as valid.
		age = Long.MAX_VALUE;
	}
	
	/**
	 * Expects name,age,port,addr...; "desk,12,4000,h1,h2" gives age 12, port 4000 and two
	 * addresses. Fewer than four fields leave age at 0 and ipAddresses null.
	 */
	public HostInfo(String str) {
		try {
			String[] bits = str.split(",");
			
			if(bits.length >= 4) {
				this.name	= bits[0];
				this.age	= Long.parseLong(bits[1]);
				this.port	= Integer.parseInt(bits[2]);
				this.ipAddresses = new String[bits.length - 3];
				for(int i = 0; i < this.ipAddresses.length; i++)
					this.ipAddresses[i] = bits[i + 3];
				if(this.ipAddresses.length == 0) this.age = 0;				//no addresses, invalidate
			}
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			this.age = 0;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(name);
		b.append(",");
		b.append(String.valueOf(age));
		b.append(",");
		b.append(String.valueOf(port));
		b.append(",");
		b.append(ipAddresses[0]);
		for(int i = 1; i < ipAddresses.length; i++) {
			b.append(",");
			b.append(ipAddresses[i]);
		}
		return b.toString();
	}
	
	public boolean isValid() {
		return age > 0;
	}

	public void destroy() {
		this.ipAddresses = null;
		this.age = 0;
		try {
			if(server != null) server.destroy();
			server = null;
		} catch(Exception e) {
		}
	}
	
}
