/*
 * Receives protocol messages and errors; ControlPadView registers one through Net.SetListener.
 */
package com.cybenex.PhoneMyPC;

public interface IProtocolReceiver {

	public void onMessage(Message message);

	public void onError(Exception error);
}
