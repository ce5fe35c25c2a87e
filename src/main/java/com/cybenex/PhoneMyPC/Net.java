/*
 * Static client networking: it finds relay servers, learns which hosts they offer, then connects
 * and authenticates to one host. ConnectToServer runs a connectToServer thread that starts one
 * hostFetcher per server address, using remembered addresses first and then every address the
 * relay name resolves to. Each fetcher announces the client, merges the reported hosts into the
 * shared _hosts map and reports new names to the result receiver. ConnectToHost cancels that
 * search and runs connectToHost, which tries the host's LAN addresses, then its last address
 * directly, then relays through the server connection. The chosen Conn becomes _con, which
 * SendMessage, GetMessage and a networkReceiver thread feeding the SetListener listener all use;
 * Init and Destroy reset the shared state.
 */
package com.cybenex.PhoneMyPC;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Net {
	//*****************MEMBERS***************************
	final static String HostName = "www.relay-hub.example";
	/**
	 * ConnectToServer only runs from STATE_NONE and ConnectToHost only from either server state,
	 * so after STATE_ERROR a new search needs Init or Destroy first.
	 */
	final static int STATE_NONE = 0, STATE_CONNECTING_TO_SERVER = 1, STATE_CONNECTING_TO_HOST = 2, STATE_CONNECTED_TO_SERVER = 3, STATE_CONNECTED_TO_HOST = 4, STATE_ERROR = -1;
	final static String TAG = "Net";
	private static boolean _limitServerBandwidth = false;
	/**
	 * True only when a server asked to limit bandwidth and the host is reached through the relay
	 * rather than directly.
	 */
	public static boolean GetPreviewsRestricted() { return _limitServerBandwidth && _isHostedConnection; }
	private static boolean _isHostedConnection = false;
	public static boolean IsHostedConnection() { return _isHostedConnection; }
	/**
	 * Set by connectToHost: HIGHEST for a LAN address, HIGH for the direct address when a local
	 * Wi-Fi address was found, MEDIUM otherwise and for relayed connections.
	 */
	private static int _connectionQuality = Net.CONNECTION_QUALITY_MEDIUM; 				/* 0 is lowest, 4 is highest */
	public static int GetConnectionQuality() { return _connectionQuality; }
	final static int CONNECTION_QUALITY_LOWEST = 0, CONNECTION_QUALITY_LOW = 1, CONNECTION_QUALITY_MEDIUM = 2, CONNECTION_QUALITY_HIGH = 3, CONNECTION_QUALITY_HIGHEST = 4; 
	static String PCName = "";
	private static int _state = STATE_NONE;
	private static Object _lockState = new Object();
	/**
	 * Filled by hostFetcher threads, read by connectToHost, and emptied once a host connection is
	 * made or in Destroy; access it under _lockHosts.
	 */
	static HashMap<String, HostInfo> _hosts = new HashMap<String, HostInfo>(); //key is host name 
	static Object _lockHosts = new Object(); 
	/**
	 * Set by connectToHost once a host is reached; SendMessage, GetMessage and networkReceiver
	 * read it.
	 */
	private static Conn _con = null; //active connection
	private static Object _lockCon = new Object();
	private static NetCancellable _connectToServerJob = null;
	private static Object _lockConnectToServerJob = new Object();
	private static NetCancellable _connectToHostJob = null;
	private static Object _lockConnectToHostJob = new Object();
	/**
	 * Stops Destroy from running again while it is already tearing down.
	 */
	static boolean _destroying = false;
	static Context _context = null;
	private static networkReceiver _receiverThread = null;
	private static IProtocolReceiver _receiver = null;
	private static Object _lockReceiver = new Object();
	//*****************END MEMBERS***************************
	
	public static int GetState() { return _state; }
	
	/**
	 * When not idle, the error is delivered at once on the caller's thread and null is returned;
	 * otherwise the search runs on its own thread and the caller gets a handle to cancel it. The
	 * bandwidth flag is cleared on every attempt.
	 */
	public static NetCancellable ConnectToServer(NetConnectResultReceiver resultRec, Context context)
	{
		connectToServer ret = null;
		synchronized(_lockState)
		{
			_limitServerBandwidth = false;
			if (_state != STATE_NONE)
			{
				resultRec.onResult(null, false, new Exception("Cannot connect to server at this time."));
				return ret;
			}
		}
	  	ret = new connectToServer(resultRec);
	  	_connectToServerJob = ret;
	  	// Kept for the later Wi-Fi lookup in connectToHost and for saving preferences in
	  	// hostFetcher.
	  	_context = context;
	  	ret.start();
	  	return ret;
	}
	
	/**
	 * Allowed while the server search is still running: cancelling it makes its thread stop
	 * waiting and destroy every server that backs no host.
	 */
	public static NetCancellable ConnectToHost(HostConnectStatusReceiver statusReceiver, String hostName)
	{
		synchronized(_lockState)
		{
			if (_state != STATE_CONNECTING_TO_SERVER && _state != STATE_CONNECTED_TO_SERVER)
			{
				statusReceiver.onError("Could not connect to a host at this time.");
				return null;
			}
		}
		//first cancel our pending query of servers
		synchronized(_lockConnectToServerJob)
		{
			if (_connectToServerJob != null)
			{
				_connectToServerJob.cancel();
			}
		}
		//now begin the connection
		PCName = hostName;
		connectToHost job = new connectToHost(statusReceiver, hostName);
		_connectToHostJob = job;
		job.start();
		return job;
	}
	
	/**
	 * Blocks on _con for up to timeoutMillis; a null result means nothing arrived in that time.
	 */
	public static Message GetMessage(long timeoutMillis) throws Exception
	{
		Message msg = _con.getMessage(timeoutMillis);
		return msg;
	}
	
	/**
	 * Mutual challenge-response: sends our challenge with the host name, resends once if nothing
	 * arrives within 4 s, checks the host's answer against the value computed from the stored user
	 * name and password, then answers the host's own challenge. Any wrong tag, mismatch, timeout
	 * or exception yields false.
	 */
	private static boolean authenticate(Conn con, String hostName) throws Exception
	{
		boolean ret = false;
		try 
		{
			HashMap<String, String> post = new HashMap<String, String>();
			String challenge = Utility.MakeChallengeString();
			post.put("authentication-challenge", challenge);
			post.put("host-name", hostName);
			con.sendMessage(Com.Tags.Authenticate_Request, post); // authentication request
			Message msg = con.getMessage(4000);
			if (msg == null)
			{
				con.sendMessage(Com.Tags.Authenticate_Request, post);
				msg = con.getMessage(4000);
				if (msg == null) { return ret; }
			}
			if (msg.Tag != Com.Tags.Authenticate_Response) { msg.destroy(); return ret; } // host answers with its own challenge
			String expected = Utility.MakeResponseString(App.userName, App.password, challenge);
			String returned = msg.Values.get("authentication-response");
			// A missing response value makes compareTo throw, which the catch below turns into
			// false.
			if (expected.compareTo(returned) != 0) { msg.destroy(); return ret; }
			String hostChallenge = msg.Values.get("authentication-challenge");
			HashMap<String, String> hostChallengeResponse = new HashMap<String, String>();
			hostChallengeResponse.put("authentication-response", Utility.MakeResponseString(App.userName, App.password, hostChallenge));
			con.sendMessage(Com.Tags.Authenticate_Response, hostChallengeResponse); // authentication response
			msg.destroy();
			ret = true;
		}
		catch (Exception ex) { Log.e(TAG, "Authenticate: " + ex.toString()); } 
		return ret;
	}
	
	/**
	 * Returns a copy of the current names, so callers can iterate it while fetchers keep adding
	 * hosts.
	 */
	public static String[] getHosts()
	{
		synchronized(_lockHosts)
		{
			String[] ret = new String[_hosts.size()];
			_hosts.keySet().toArray(ret);
			return ret;
		}
	}
	
	/**
	 * These overloads forward straight to _con, so they work only after connectToHost has set it.
	 */
	public static void SendMessage(int id) { _con.sendMessage(id); }
	public static void SendMessage(int id, byte[] data, int count) { _con.sendMessage(id, data, count); }
	public static void SendMessage(int id, byte[] data) { _con.sendMessage(id, data); }
	public static void SendMessage(int id, short[] data) { _con.sendMessage(id, data); }
	public static void SendMessage(int id, short[] fields, String values) { _con.sendMessage(id, fields, values); }
	public static void SendMessage(int id, String values) { _con.sendMessage(id, values); }
	public static void SendMessage(int id, HashMap<String, String> vals) { _con.sendMessage(id, vals); }
	public static void SendMessage(int id, short[] fields, byte[] values, int count) { _con.sendMessage(id, fields, values, count); }
	public static void SendMessage(int id, short[] fields, byte[] values) { _con.sendMessage(id, fields, values); }

	
	/**
	 * Each connection step calls onStatusBegin and then onStatusEnd with its outcome; onError
	 * reports an abort, and onStatusBegin("") follows a successful connection.
	 */
	public interface HostConnectStatusReceiver
	{
		void onStatusBegin(String status);
		void onStatusEnd(boolean success);
		void onError(String error);
	}
	
	static class connectToHost extends Thread implements NetCancellable
	{
		HostConnectStatusReceiver _statusReceiver = null;
		Object _lockResultReceiver = new Object();
		volatile boolean _done = false;
		volatile boolean _cancelled = false;
		String _hostName = "";

        public connectToHost(HostConnectStatusReceiver statusReceiver, String hostName) 
        {
        	_statusReceiver = statusReceiver;
        	_hostName = hostName;
	    }

		public boolean isDone() { return _done; }
		
		/**
		 * Only sets a flag; run checks it between steps and returns quietly without calling the
		 * status receiver.
		 */
		public void cancel() 
		{ 
			_cancelled = true; 
			synchronized(_lockConnectToHostJob) { _connectToHostJob = null; }
		}
		
		/**
		 * Like cancel, but also tells the status receiver why the attempt stopped.
		 */
		private void internalCancel(String msg)
		{
			_cancelled = true; 
			synchronized(_lockConnectToHostJob) { _connectToHostJob = null; }
			_statusReceiver.onError(msg);
		}
		
	        @Override
	        public void run() 
	        {
	        	// _con stays null until a new connection has been chosen below.
	        	_con = null;
	        	int i;
	        	//wait until got data for this host
	        	HostInfo hi = null;
	        	synchronized(_lockHosts)
	        	{
	        		hi = _hosts.get(_hostName);
	        	}
	        	if (hi == null)
	        	{
	        		// Polls up to 200 times at 50 ms, about 10 s, because hostFetcher threads may
	        		// still be adding this host's entry.
	        		i = 0;
	        		while (i < 200 && hi == null)
	        		{
	        			try { Thread.sleep(50); } catch (InterruptedException ex) { }
	        			synchronized(_lockHosts)
	        			{
	        				hi = _hosts.get(_hostName);
	        				i++;
	        			}
	        		}
	        	}
	        	if (hi == null) { internalCancel("An internal error occurred. Please exit and re-try."); return; }
	        	_isHostedConnection = false;
	        	try {
		        	if (!_cancelled)
		        	{
		        		_statusReceiver.onStatusBegin("Trying LAN Connection");
		        		String[] ips = hi.ipAddresses;
		        		int port = hi.port;
		        		String myIP = "999.999.999.999";
		        		try
		        		{
		        			WifiManager wifi = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);  
		        			//Check if wifi is enabled  
		        			if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) 
		        			{  
		        				DhcpInfo dhcp = wifi.getDhcpInfo();
		        				int ipi = dhcp.ipAddress;
		        				byte[] b = new byte[4];
		        				b[3] = (byte)((ipi >> 24) & 0xff);
		        				b[2] = (byte)((ipi >> 16) & 0xff);
		        				b[1] = (byte)((ipi >> 8) & 0xff);
		        				b[0] = (byte)(ipi & 0xff);
		        				InetAddress addr = null;
		        				try { addr = InetAddress.getByAddress(b); } catch (java.lang.Exception ex) { }
		        				myIP = addr.toString();
		        				if (myIP.startsWith("/")) { myIP = myIP.substring(1); }
		        			}  
		        			myIP = myIP.substring(0, myIP.lastIndexOf("."));
		        		}
		        		catch (Exception ex) { }
		        		Conn con = new Conn();
		        		// Every address except the last is treated as a LAN candidate with a 2.5 s
		        		// connect timeout; the first that connects and authenticates ends the
		        		// loop.
		        		for (i = 0; i < ips.length - 1; i++) //first check LAN ips
		        		{
		        			try {
		        				int idx = ips[i].lastIndexOf(".");
		        				String subnet = ips[i].substring(0, idx);
		        				con.connect(ips[i], port, 2500);
		        				if (con.connected)
		        				{
		        					if (_cancelled) { con.destroy(); return; }
		    						_statusReceiver.onStatusEnd(true);
	        						if (_cancelled) { con.destroy(); return; }
	        						_statusReceiver.onStatusBegin("Authenticating");
		        					if (authenticate(con, _hostName))
		        					{
		        						if (_cancelled) { con.destroy(); return; }
				        				_statusReceiver.onStatusEnd(true);
				        				_connectionQuality = CONNECTION_QUALITY_HIGHEST;
		        						break;
		        					}
		        					else
		        					{
		        						if (_cancelled) { con.destroy(); return; }
		        						_statusReceiver.onStatusEnd(false);
		        					}
		        				}
		        				// Replacing the Conn after a failed attempt leaves con.connected
		        				// false after the loop unless the loop ended by break.
		        				con.destroy();
		        				con = new Conn();
			        		}
			        		catch (Exception ex) { con.destroy(); con = new Conn(); }
			    		}
		        		if (!con.connected)
		        		{
		        			if (_cancelled) { return; }
	        				_statusReceiver.onStatusEnd(false);
	        				if (_cancelled) { return; }
	        				_statusReceiver.onStatusBegin("Trying IP Connection");
		        			// The last address in the host's list is tried as the direct internet
		        			// connection.
		        			con.connect(ips[ips.length - 1], port, 2500);
		        			if (con.connected)
		        			{
		        				if (_cancelled) { con.destroy(); return; }
	    						_statusReceiver.onStatusEnd(true);
        						if (_cancelled) { con.destroy(); return; }
        						_statusReceiver.onStatusBegin("Authenticating");
	        					if (authenticate(con, _hostName))
	        					{
	        						if (_cancelled) { con.destroy(); return; }
	        						_statusReceiver.onStatusEnd(true);
	        						// no local address was found
	        						if (myIP.startsWith("999.999.999"))
	        						{
	        							_connectionQuality = CONNECTION_QUALITY_MEDIUM;
	        						} else {
	        							_connectionQuality = CONNECTION_QUALITY_HIGH; 
	        						}
	        					}
	        					else
	        					{
	        						if (_cancelled) { return; }
	        						_statusReceiver.onStatusEnd(false);
	        						con.destroy();
	        						con = new Conn();
	        					}
		        			}
		        			else
		        			{
		        				if (_cancelled) { return; }
	        					_statusReceiver.onStatusEnd(false);
		        			}
		        		}
		        		// From here con is connected only if a LAN or direct attempt
		        		// authenticated.
		        		if (con.connected)
		        		{
		        			synchronized(_lockCon)
			        		{
			        			_con = con;
			        		}
		        		} 
		        		else
		        		{
		        			if (_cancelled) { return; }
		        			_statusReceiver.onStatusEnd(false);
		        			if (_cancelled) { return; }
		        			_statusReceiver.onStatusBegin("Trying Hosted Connection");
		        			// Relay path: the server connection that reported this host is taken
		        			// over and cleared from its entry, so the cleanup below does not reach
		        			// it through that entry; the connect request then makes the server
		        			// forward traffic to the host.
		        			_con = hi.server.conn; /* reuse the server connection to reach the host */
		        			hi.server.conn = null;
		        			HashMap<String, String> connectReq = new HashMap<String, String>();
		        			connectReq.put("host-name", _hostName);
		        			_con.sendMessage(Com.Tags.Client_Connect_Request, connectReq); // connect to host
		        			if (_cancelled) { _con.destroy(); return; }
		        			_statusReceiver.onStatusEnd(true);
		        			if (_cancelled) { _con.destroy(); return; }
		        			_statusReceiver.onStatusBegin("Authenticating");
		        			if (!authenticate(_con, _hostName))
		        			{
		        				Log.d("Net", "Failed to authenticate");
		        				if (_cancelled) { return; }
		        				_statusReceiver.onStatusEnd(false);
		        				// An authentication failure through the relay leaves the state at
		        				// STATE_ERROR, so a new search needs Init or Destroy first.
		        				synchronized(_lockState) { _state = STATE_ERROR; }
		    					internalCancel("Authentication failed.");
		    					return;
		        			}
		        			if (_cancelled) { _con.destroy(); return; }
		        			_statusReceiver.onStatusEnd(true);
		        			_connectionQuality = CONNECTION_QUALITY_MEDIUM;
		        			_isHostedConnection = true;
		        		}
		        		//Remove the connection to the server
		        		synchronized(_lockHosts)
	        			{
	        				HostInfo[] hinfos = new HostInfo[_hosts.size()];
	        				_hosts.values().toArray(hinfos);
	        				for (i = 0; i < hinfos.length; i++)
	        				{
	        					// Once a host is connected, all discovery data is discarded; a
	        					// server connection that is now _con is detached before its entry
	        					// is destroyed.
	        					if (hinfos[i].server.conn == _con) { hinfos[i].server.conn = null; }
	        					hinfos[i].destroy();
	        					_hosts.remove(hinfos[i].name);
	        				}
	        			}
	        			// The receiver thread starts only after _con is set, since its loop ends
	        			// as soon as _con is null or disconnected.
	        			_receiverThread = new networkReceiver();
		        		new Thread(_receiverThread).start();
		    			synchronized(_lockState) { _state = STATE_CONNECTED_TO_HOST; }
			    		if (_statusReceiver != null) { _statusReceiver.onStatusBegin(""); }
			    		synchronized(_lockConnectToHostJob) { _connectToHostJob = null; }
		    			return;
	        		}
	        	}
	        	catch (Exception ex) 
	        	{
	        		String s = "";
	        		StackTraceElement[] ste = ex.getStackTrace();
	        		for (i = 0; i < ste.length; i++)
	        		{
	        			s = s + ste[i].toString() + "\n";
	        		}
	        		internalCancel("An unknown error occurred. Please exit and try again."); return; 
	        	}
	        }
	}
	
	/**
	 * Runs the server search: starts fetchers, waits for them all, then keeps only the servers
	 * that back a host.
	 */
	static class connectToServer extends Thread implements NetCancellable
	{
		NetConnectResultReceiver _resultReceiver = null;
	  	Object _lockResultReceiver = new Object();
	  	volatile boolean _done = false;
	  	volatile boolean _cancelled = false;
	  	ArrayList<ServerInfo> _servers = new ArrayList<ServerInfo>();
	  	Object _lockServers = new Object();
	  	/**
	  	 * run waits until these two counts match; fetchers raise _nExpectedHosts when a server
	  	 * lists addresses that are not remembered.
	  	 */
	  	int _nExpectedHosts = 0;
	  	int _nFinishedHosts = 0;
	  	Object _lockNHosts = new Object();
	  	/**
	  	 * Test-and-set under _lockNHosts so only the first server-ips list received is used.
	  	 */
	  	boolean _updatedHosts = false;
	  	/**
	  	 * Counts fetchers that opened a connection, even if the announcement later fails.
	  	 */
	  	int _nConnections = 0;
	  	Object _lockNConnections = new Object();

        public connectToServer(NetConnectResultReceiver resultReceiver) 
        {
        	_resultReceiver = resultReceiver;
	    }

		public boolean isDone() { return _done; }
		
		public void cancel() 
		{ 
			_cancelled = true; 
			synchronized(_lockConnectToServerJob) { _connectToServerJob = null; }
		}
	    
		String[] oldAdds = null;
	    @Override
	    public void run() 
	    {
	    	int i;
	    	Net._destroying = false;
	    	//First try the servers we used last
	    	oldAdds = App.lastServers.split(",");
	    	int nOldAdds = oldAdds.length;
	    	synchronized(_lockState) { _state = STATE_CONNECTING_TO_SERVER; }
	    	_nExpectedHosts = nOldAdds;
	    	_nFinishedHosts = 0;
	    	for (i = 0; i < nOldAdds; i++)
    		{
	    		try { 
	    			// getByAddress keeps the literal address but tags it with the relay host name.
	    			Thread ft = new Thread(new hostFetcher(InetAddress.getByAddress(HostName, InetAddress.getByName(oldAdds[i]).getAddress()))); 
	    			ft.start(); 
	    		} catch (UnknownHostException ex) { Log.e(TAG, "Creating thread for old server: " + ex.toString()); }
    		}
	    	// Polls every 50 ms until all fetchers finish or the search is cancelled.
	    	while (!_cancelled)
	    	{
	    		synchronized(_lockNHosts)
	    		{
	    			if (_nExpectedHosts == _nFinishedHosts) { break; }
	    		}
	    		try { Thread.sleep(50); } catch (Exception ex) { }
	    	}
	    	// DNS is used only when no remembered address accepted a connection.
	    	if (_nConnections == 0) //We didn't find any of our old servers
	    	{
	    		//Check for more hosts and add them
	    		InetAddress[] newServers = null;
		    	try {
		    		newServers = InetAddress.getAllByName(HostName);
		    	}
		    	catch (Exception ex)
		    	{ 
	        		synchronized(_lockState) { _state = STATE_ERROR; }
		    		if (!_cancelled) { synchronized(_lockResultReceiver) { _resultReceiver.onResult(null, false, ex); } } 
		    		return;
		    	}
    			if (newServers == null || newServers.length == 0)
    			{
	        		synchronized(_lockState) { _state = STATE_ERROR; }
	        		synchronized(_lockResultReceiver)
	        		{
	        			_resultReceiver.onResult(null, false, new Exception("No servers could be found. Please check your internet connection and try again."));
	        		}
	        		return;
    			}
    			int nNewServers = newServers.length;
   	            _nExpectedHosts = nNewServers;
    	    	_nFinishedHosts = 0;
    	    	for (i = 0; i < nNewServers; i++)
        		{
    	    		Thread ft = new Thread(new hostFetcher(newServers[i])); 
    	    		ft.start(); 
        		}
    	    	while (!_cancelled)
    	    	{
    	    		synchronized(_lockNHosts)
    	    		{
    	    			if (_nExpectedHosts == _nFinishedHosts) { break; }
    	    		}
    	    		try { Thread.sleep(50); } catch (Exception ex) { }
    	    	}
	    	}
	    	if (_cancelled) 
	    	{
	    		// The servers that back a host stay, as below: connectToHost may reuse the
	    		// connection of one, and it destroys them once it is connected.
	    		synchronized(_lockHosts) { for (HostInfo hi : _hosts.values()) _servers.remove(hi.server); }
	    		int n = _servers.size();
		    	for (i = 0; i < n; i++)
		    	{
		    		_servers.get(i).destroy();
		    	}
		    }
	    	else
	    	{
	    		// Servers connected but none gave a usable host list.
	    		if (_nConnections == 0) //Still haven't found any working servers
	    		{
	    			synchronized(_lockState) { _state = STATE_ERROR; }
	    			synchronized(_lockResultReceiver)
	    			{
		    			_resultReceiver.onResult(null, false, new Exception("No servers could be found. Please check your internet connection and try again."));
	    			}
	    		}
	    		else
	    		{
	    			synchronized(_lockHosts)
	        		{
	        			//Keep the servers that still back a host
	        			Set<String> hostNames = _hosts.keySet();
	        			String[] hnStrings = new String[hostNames.size()];
	        			hostNames.toArray(hnStrings);
	        			for (i = 0; i < hnStrings.length; i++)
	        			{
	        				ServerInfo si = _hosts.get(hnStrings[i]).server;
	        				if (_servers.contains(si))
	        				{
	        					_servers.remove(si);
	        				}
	        			}
	        		}
        			//destroy the rest
        			for (i = 0; i < _servers.size(); i++)
        			{
        				_servers.get(i).destroy();
        			}
        			// A final onResult(null, false, null) tells the receiver that the search is
        			// over without error.
        			synchronized(_lockState) { _state = STATE_CONNECTED_TO_SERVER; }
        			synchronized(_lockConnectToServerJob) { _connectToServerJob = null; }
        			if (!_cancelled)
        			{
        				synchronized(_lockResultReceiver)
        				{
        					_resultReceiver.onResult(null, false, null);
        				}
        			}
	    		}
	    	}
	    }
	    
	    /**
	     * Contacts one server: announces the client, applies the server's notices and settings,
	     * and records the hosts it lists.
	     */
	    class hostFetcher implements Runnable
	    {
	    	InetAddress addr;
	    	
	    	public hostFetcher(InetAddress address) { addr = address; }
	    	
	    	@Override
	    	public void run() 
	    	{
	    		if (_cancelled) 
	    		{
    				// Bumping _nFinishedHosts on exit lets run's wait loop reach its count.
    				synchronized(_lockNHosts) { _nFinishedHosts++; }
    				return; 
	    		}
	    		Conn con = new Conn();
            	// Port 443 with a 5 s connect timeout.
            	con.connect(addr, 443, 5000);
            	if (!con.connected)
            	{
            		con.destroy();
            		synchronized(_lockNHosts) { _nFinishedHosts++; }
            		return;
            	}
            	if (_cancelled) 
	    		{
            		con.destroy();
    				synchronized(_lockNHosts) { _nFinishedHosts++; }
    				return; 
	    		}
	    		synchronized(_lockNConnections) { _nConnections++; }
            	//send the request and wait for the response
	    		HashMap<String, String> connData = new HashMap<String, String>();
	    		// The account token is the SHA-1 of the user name and password joined with "+".
	    		connData.put("account-token", Utility.SHA1String(App.userName + "+" + App.password));
	    		connData.put("software-version", App.version);
	    		connData.put("license-key", App.licenseKey);
	    		connData.put("android-id", App.androidID);
	    		connData.put("device-id", App.deviceID);
	    		connData.put("phone-id", App.phoneID);
	    		connData.put("instance-id", App.instanceID);
	    		try { con.sendMessage(Com.Tags.Client_Announcement_Request, connData); } // server info request
	    		catch (Exception e)
	    		{
	    			con.destroy();
	    			synchronized(_lockNHosts) { _nFinishedHosts++; }
            		return;
	    		}
            	if (_cancelled) 
	    		{
            		con.destroy();
    				synchronized(_lockNHosts) { _nFinishedHosts++; }
    				return; 
	    		}
	    		Message msg = con.getMessage(5000);
	    		if (msg == null) { con.destroy(); synchronized(_lockNHosts) { _nFinishedHosts++; } return; }
	            if (msg.Tag != Com.Tags.Client_Announcement_Response) { con.destroy(); synchronized(_lockNHosts) { _nFinishedHosts++; } msg.destroy(); return; } // expect server info response
	            if (msg.Values.containsKey("server-ips"))
	            {
	            	//This message contains an updated list of server IPs
            		boolean bGetHosts = false;
	            	synchronized(_lockNHosts) { bGetHosts = _updatedHosts; _updatedHosts = true; }
	            	if (!bGetHosts)
	            	{
	            		//parse out the server ips and create threads for the new ones to connect
	            		String[] newips = msg.Values.get("server-ips").split(";");
	            		int nips = newips.length;
	            		for (int i = 0; i < nips; i++)
	            		{
	            			String ip = newips[i];
	            			int noldips = oldAdds.length;
	            			int j;
	            			// Linear scan of the remembered addresses; _nExpectedHosts is raised
	            			// before the thread starts and lowered if the address cannot be
	            			// resolved, so it matches the fetchers actually started.
	            			for (j = 0; j < noldips && ip.compareTo(oldAdds[j]) != 0; j++) { }
	            			if (j == noldips) { 
	            				synchronized(_lockNHosts) { _nExpectedHosts++; }
	            				try
		            			{
		            				Thread ft = new Thread(new hostFetcher(InetAddress.getByAddress(HostName, InetAddress.getByName(ip).getAddress()))); 
		            				ft.start(); 
		            			} catch (Exception e) { synchronized(_lockNHosts) { _nExpectedHosts--; } }
	            			}
	            		}
	            		// Saves the list comma-joined, so "a;b;c" is stored as "a,b,c" for the
	            		// first pass of the next search.
	            		String newServers = newips[0];
	            		for (int i = 1; i < newips.length; i++)
	            		{
	            			newServers += "," + newips[i];
	            		}
	            		App.lastServers = newServers;
	            		App.SavePreferences(Net._context);
	            	}
	            }
	            if (msg.Values.containsKey("message-text"))
	            {
	            	String title = "PhoneMyPC";
	            	if (msg.Values.containsKey("message-title")) { title = msg.Values.get("message-title"); }
	            	// A server that marks the client invalid shows a terminal message, and this
	            	// fetcher stops there.
	            	if (msg.Values.containsKey("invalid") && msg.Values.get("invalid").compareTo("true") == 0)
	            	{
	            		Utility.ShowTerminalMessage(Act.context, title, msg.Values.get("message-text"));
	            		msg.destroy();
	            		return;
	            	}
	            	Utility.ShowSimpleMessage(Act.context, title, msg.Values.get("message-text"));
	            }
	            // Stays set until the next ConnectToServer call clears it.
	            if (msg.Values.containsKey("limit-bandwidth") && msg.Values.get("limit-bandwidth").compareTo("true") == 0)
	            {
	            	_limitServerBandwidth = true;
	            }
	            String hostvalues = msg.Values.get("hosts");
	            msg.destroy();
	            if (hostvalues == null || hostvalues.length() <= 0) { con.destroy(); synchronized(_lockNHosts) { _nFinishedHosts++; } return; }
	        	ServerInfo server = new ServerInfo(hostvalues);
	        	if (!server.isValid()) { con.destroy(); synchronized(_lockNHosts) { _nFinishedHosts++; } return; }
	        	// The connection stays open inside ServerInfo so connectToHost can reuse it as a
	        	// relay.
	        	server.conn = con;
	        	synchronized(_lockServers)
	        	{
		        	_servers.add(server);
		        	ArrayList<String> newHosts = new ArrayList<String>();
		        	synchronized(_lockHosts)
		        	{
			        	for (int i = 0; i < server.hosts.length; i++)
			        	{
			        		HostInfo hi = server.hosts[i];
			        		hi.server = server;
			        		// For a name already known, the entry with the smaller age wins: an
			        		// existing age of 30 is replaced by a new age of 5. A replaced name is
			        		// not added to newHosts, so it is not reported again.
			        		if (_hosts.containsKey(hi.name))
			        		{
			        			HostInfo ohi = _hosts.get(hi.name);
			        			if (ohi.age > hi.age)
			        			{
				        			//duplicate name found, use the younger one
				        			_hosts.put(hi.name, hi);
			        			}
			        		}
			        		else
			        		{
			        			_hosts.put(hi.name, hi);
			        			newHosts.add(hi.name);
			        		}
			        	}
		        	}
		        	// Only names new to the map are reported, and the state becomes
		        	// STATE_CONNECTED_TO_SERVER as soon as the first hosts arrive.
		        	if (newHosts.size() > 0)
		        	{
		        		synchronized(_lockResultReceiver) { 
		        		    synchronized(_lockState) { _state = STATE_CONNECTED_TO_SERVER; }
		        		    
		        		    _resultReceiver.onResult(newHosts, true, null); 
		        		}
		        	}
	        	}
	        	synchronized(_lockNHosts) { _nFinishedHosts++; }
	    	}
	    }
	}
	
	/**
	 * Pumps messages from _con to the current listener until destroyed or the connection closes.
	 */
	private static class networkReceiver implements Runnable
	{
		boolean _destroying = false;
		
		
		public void destroy() { _destroying = true; }
		
		@Override
		public void run() 
		{
			Message msg;
			Exception ex;
			IProtocolReceiver rec;
			while (!_destroying)
			{
				msg = null;
				ex = null;
				// Ends the thread with an error to the listener once there is no live connection.
				if (Net._con == null || !Net._con.connected) { if (Net._receiver != null) { Net._receiver.onError(new Exception("Connection Closed")); } return; }
				// The 1 s timeout makes the loop recheck _destroying and the connection about once
				// a second.
				try { msg = Net.GetMessage(1000); } catch (Exception e) { ex = e; Log.e(TAG, "networkReceiver GetMessage(1000) returned exception: " + ex.toString()); } 
				if (!_destroying)
				{
					// The listener is read under its lock each pass; messages that arrive with no
					// listener set are destroyed and dropped.
					synchronized(_lockReceiver) { rec = _receiver; }
					if (rec != null)
					{
						if (msg != null) { rec.onMessage(msg); }
						else 
						{ 
							if (ex != null) { rec.onError(ex); } 
							else 
							{ 
								// A null message with no exception is a timeout unless the
								// connection has closed.
								if (!Net._con.connected) { rec.onError(new Exception("Connection Closed")); }
							} 
						}
					}
					else
					{
						if (msg != null) { msg.destroy(); }
					}
				} 
				else
				{
					if (msg != null) { msg.destroy(); }
					return;
				}    
			}
		}	
	}	
	
    /**
     * Resets the host name, context, state and quality before a new session; it does not close
     * connections or clear hosts.
     */
    public static void Init(Context context)
	{
    	PCName = "";
		_destroying = false;
		_context = context;
		synchronized(_lockState) 
		{ 
			_state = STATE_NONE; 
			_connectionQuality = Net.CONNECTION_QUALITY_MEDIUM;
		}
	}
	
    /**
     * Teardown order: stop the receiver, cancel both jobs, drop the listener, reset the state,
     * close _con, then destroy every host entry. _destroying is cleared at the end so Destroy can
     * run again later.
     */
    public static void Destroy()
	{
		if (!Net._destroying)
		{
	    	PCName = "";
			Net._destroying = true;
			Net._context = null;
			if (_receiverThread != null) { _receiverThread.destroy(); _receiverThread = null; }
			synchronized(_lockConnectToServerJob)
			{
				if (Net._connectToServerJob != null) 
				{ 
					Net._connectToServerJob.cancel();
					Net._connectToServerJob = null;
				}
			}
			synchronized(_lockConnectToHostJob)
			{
				if (Net._connectToHostJob != null) 
				{ 
					Net._connectToHostJob.cancel();
					Net._connectToHostJob = null;
				}
			}
			synchronized(_lockReceiver) { _receiver = null; }
			synchronized(_lockState) { _state = STATE_NONE; }
			synchronized(_lockCon)
			{
				if (Net._con != null) { Net._con.destroy(); Net._con = null; }
			}
			synchronized(_lockHosts)
			{
				HostInfo[] his = new HostInfo[_hosts.size()];
				_hosts.values().toArray(his);
				for (int i = 0; i < his.length; i++) 
				{ 
					his[i].destroy(); 
					_hosts.remove(his[i].name);
				}
				_hosts.clear();
			}
			Net._destroying = false;
		}
	}
	
	/**
	 * Called with (new host names, true, null) as hosts are found, (null, false, null) when the
	 * search ends, and (null, false, error) on failure.
	 */
	public interface NetConnectResultReceiver
	{
		void onResult(ArrayList<String> hosts, boolean connected, Exception ex);
	}
	
	public interface NetCancellable
	{
		void cancel();
		boolean isDone();
	}
	
	/**
	 * Taken under _lockReceiver, so networkReceiver delivers each message either to the old
	 * listener or to the new one.
	 */
	public static void SetListener(IProtocolReceiver rec) 
	{ 
		synchronized(_lockReceiver)
		{
			_receiver = rec;
		}
	}
	public static IProtocolReceiver GetListener() { return _receiver; }
}
