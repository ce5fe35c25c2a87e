/*
 * Encodes ints and short arrays big-endian into byte buffers and builds the hex strings of the
 * challenge-response login, where the response is the SHA-1 of user, password and challenge joined
 * by plus signs. It also shows message dialogs: each request is posted to the main looper, where
 * the dialog is built, added to s_dialogs and shown. DismissDialogs posts its own work the same
 * way, so a dismiss reaches every dialog posted before it.
 */
package com.cybenex.PhoneMyPC;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Wire encoding (big-endian), hashing for the authentication exchange, and the app's message
 * dialogs. Dialogs may be requested from any thread; they are built, shown, kept and closed by
 * DismissDialogs on the main thread only.
 */
public class Utility
{
	static final String TAG = "Utility";
	/**
	 * This list is read and changed only inside runnables on the main looper, so it needs no lock.
	 * Dialogs stay here after their own buttons close them, until DismissDialogs clears the list.
	 */
	static final ArrayList<CustomDialog> s_dialogs = new ArrayList<CustomDialog>();
	static final SecureRandom s_random = new SecureRandom();

	public static void PutInt(byte[] buffer, int offset, int value)
	{
		// Most significant byte first: 0x01020304 at offset 0 gives the bytes 1, 2, 3, 4.
		buffer[offset] = (byte)(value >> 24);
		buffer[offset + 1] = (byte)(value >> 16);
		buffer[offset + 2] = (byte)(value >> 8);
		buffer[offset + 3] = (byte)value;
	}

	public static int MakeInt(byte[] buffer, int offset)
	{
		// Masking each byte with 0xFF stops sign extension; without it, a byte of 0x80 would set
		// every higher bit of the result.
		return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
			| ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}

	public static void PutShortArray(byte[] buffer, int offset, short[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			// Writes values.length shorts at two bytes each, so the buffer needs room for offset +
			// 2 * values.length bytes.
			buffer[offset + 2 * i] = (byte)(values[i] >> 8);
			buffer[offset + 2 * i + 1] = (byte)values[i];
		}
	}

	public static void ReadShortArray(byte[] buffer, int offset, int count, short[] values)
	{
		// The cast back to short restores the sign: the bytes 0xFF, 0xFE give -2.
		for (int i = 0; i < count; i++)
			values[i] = (short)(((buffer[offset + 2 * i] & 0xFF) << 8) | (buffer[offset + 2 * i + 1] & 0xFF));
	}

	/**
	 * SHA-1 of the UTF-8 bytes as 40 lower-case hex digits, or null when s is null.
	 */
	public static String SHA1String(String s)
	{
		try
		{
			// Both the digest lookup and the charset name can throw; every exception is turned
			// into null.
			return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static String MakeChallengeString()
	{
		// The 16 random bytes become 32 hex digits.
		byte[] b = new byte[16];
		s_random.nextBytes(b);
		return hex(b);
	}

	public static String MakeResponseString(String user, String password, String challenge)
	{
		// A null user or password is joined as the text "null", so SHA1String is never handed null
		// here.
		return SHA1String(user + "+" + password + "+" + challenge);
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		// %02x prints a byte's unsigned value in two digits, so -1 becomes ff and 10 becomes 0a.
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static final DialogInterface.OnClickListener s_close = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
	};

	public static void ShowSimpleMessage(Context ctx, String title, String message)
	{
		ShowSimpleMessage(ctx, title, message, s_close);
	}

	public static void ShowSimpleMessage(Context ctx, String title, String message, DialogInterface.OnClickListener ok)
	{
		show(ctx, title, message, "OK", ok, null, null, null, null);
	}

	/**
	 * Its OK finishes the activity the message was shown on.
	 */
	public static void ShowTerminalMessage(final Context ctx, String title, String message)
	{
		show(ctx, title, message, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// For any other kind of context, OK only closes the message.
				if (ctx instanceof Activity) ((Activity)ctx).finish();
			}
		}, null, null, null, null);
	}

	public static void ShowMessage(Context ctx, String title, String message, String button1, String button2,
		DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2)
	{
		show(ctx, title, message, button1, listener1, null, null, button2, listener2);
	}

	/**
	 * A null listener leaves its button out; Cancel only closes the message.
	 */
	public static void ShowRetryIgnoreCancelMessage(Context ctx, String title, String message,
		DialogInterface.OnClickListener retry, DialogInterface.OnClickListener ignore)
	{
		show(ctx, title, message, "Retry", retry, "Ignore", ignore, "Cancel", s_close);
	}

	public static void DismissDialogs()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (CustomDialog d : s_dialogs) d.dismiss();
				s_dialogs.clear();
			}
		});
	}

	static void show(final Context ctx, final String title, final String message,
		final String positive, final DialogInterface.OnClickListener positiveListener,
		final String neutral, final DialogInterface.OnClickListener neutralListener,
		final String negative, final DialogInterface.OnClickListener negativeListener)
	{
		// Posting to the main looper lets callers on other threads ask for dialogs. A failure to
		// build or show one is logged with its title rather than thrown.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					CustomDialog d = new CustomDialog(ctx, R.style.Theme_Dialog);
					d.setTitle(title);
					d.setMessage(message);
					d.setPositiveButton(positive, positiveListener);
					d.setNeutralButton(neutral, neutralListener);
					d.setNegativeButton(negative, negativeListener);
					s_dialogs.add(d);
					d.show();
				} catch (Exception ex) {
					Log.e(TAG, "Cannot show \"" + title + "\": " + ex.toString());
				}
			}
		});
	}
}
