/*
 * Pooled messages carrying a tag plus optional short values, a byte buffer and text key/value
 * pairs. The GetMessage factories pop an instance from a linked free list guarded by s_lockPool,
 * or allocate one when the list is empty, and destroy releases its buffers and pushes it back. A
 * message must not be used after destroy, since the same object can be handed out again.
 */
package com.cybenex.PhoneMyPC;

import android.util.Log;

import com.cybenex.PhoneMyPC.Components.Buffer;
import com.cybenex.PhoneMyPC.Components.ShortBuffer;

import java.util.HashMap;

public class Message
{
	private final static String TAG = "PMPC Message";
	static Message s_messages = null;
	static Object s_lockPool = new Object();
	
	static int s_messageCount = 0;
	
	/**
	 * The private next field links only the pool; queue_next is a separate link.
	 */
	private static Message GetMessage()
	{
		Message rtn = null;
		synchronized(s_lockPool)
		{
			if(s_messages != null)
			{
				rtn = s_messages;
				s_messages = rtn.next;
			}
			else
			{
				rtn = new Message();
			}
		}
		return rtn;
	}
	public static Message GetMessage(int tag, String text)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.Values = parseValues(text);
		return rtn;
	}
	public static Message GetMessage(int tag, ShortBuffer shorts)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.ShortData = shorts;
		return rtn;
	}
	public static Message GetMessage(int tag, Buffer data)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.Data = data;
		return rtn;
	}
	public static Message GetMessage(int tag, ShortBuffer shorts, Buffer data)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.ShortData = shorts;
		rtn.Data = data;
		return rtn;
	}
	public static Message GetMessage(int tag, ShortBuffer shorts, String text)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.ShortData = shorts;
		rtn.Values = parseValues(text);
		return rtn;
	}
	/**
	 * The array is copied into a pooled ShortBuffer starting at index 0.
	 */
	public static Message GetMessage(int tag, short[] shorts, String text)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.ShortData = ShortBuffer.GetBuffer();
		System.arraycopy(shorts, 0, rtn.ShortData.data, 0, shorts.length);
		rtn.Values = parseValues(text);
		return rtn;
	}
	public static Message GetMessage(int tag)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		return rtn;
	}
	public static Message GetMessage(int tag, short[] values)
	{
		Message rtn = Message.GetMessage();
		rtn.Tag = tag;
		rtn.ShortData = ShortBuffer.GetBuffer();
		System.arraycopy(values, 0, rtn.ShortData.data, 0, values.length);
		return rtn;
	}
	
	public int Tag = 0;
	public ShortBuffer ShortData = null;
	public Buffer Data = null;
	HashMap<String, String> Values = null;
	public Message queue_next = null;
	private Message next = null;
	
	private Message()
	{
		
	}
	/**
	 * Buffers are released and fields cleared before the push, so pooled messages hold no data.
	 */
	public void destroy()
	{
		if(ShortData != null)
			ShortData.destroy();
		ShortData = null;
		if(Data != null)
			Data.destroy();
		Data = null;
		Values = null;
		queue_next = null;
		
		synchronized(s_lockPool)
		{
			next = s_messages;
			s_messages = this;
		}
	}
	/**
	 * Returns an empty string when there is no text or the key is absent.
	 */
	public String Value(String key)
	{
		if(Values != null)
			if(Values.containsKey(key))
				return Values.get(key);
		return "";
	}
	/**
	 * Each line is name:value split at the first colon; the name is trimmed, the value kept as is,
	 * e.g. "a: b:c" gives "a" to " b:c". Lines without a colon are logged and skipped, and a
	 * repeated name keeps the last value.
	 */
	private static HashMap<String, String> parseValues(String s)
	{
		HashMap<String, String> rtn = new HashMap<String, String>();
		
		String[] lines = s.split("\n");
		for(int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			try
			{
				int idx = line.indexOf(':');
				if(idx > -1)
				{
					String name = line.substring(0, idx).trim();
					String value = line.substring(idx + 1);
					rtn.put(name, value);
				}
				else
					Log.e(TAG, "Malformed text value received: (" + line + ")");
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Error parsing text values from: (" + line + ") " + ex.toString());
			}
		}
		return rtn;
	}
}
