/*
 * Stores the IP address given to its constructor beside a connection field left null.
 */
package com.cybenex.PhoneMyPC;

public class ServerConnection
{
	String _ipAddress = null;
	Conn _conn = null;

	public ServerConnection(String ipAddress)
	{
		_ipAddress = ipAddress;
	}
}
