/*
 * Checks the app's wire helpers directly: Utility's big-endian packing, Message's text values, the
 * parsing in HostInfo and ServerInfo, and App's clamping. It also runs two live exchanges over
 * Conn, one with the relay on port 443 and one with PcHost listening on 9301. The numbers in those
 * two exchanges follow from PcHost's Frame and Session code.
 */
package com.cybenex.PhoneMyPC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

/** The rules under the first screens: frames, text values, host lists, and the settings' bounds. */
public class WireTest extends AppTest {

	@Test
	public void integersAndShortsGoBigEndianAndComeBackSigned() {
		byte[] b = new byte[8];
		Utility.PutInt(b, 0, 0x31020009);
		Utility.PutInt(b, 4, -2);
		// In 32-bit two's complement, -2 is FF FF FF FE, so bytes 4 to 7 read -1, -1, -1, -2.
		// MakeInt must then give -2 back rather than 4294967294.
		assertArrayEquals(new byte[] {0x31, 0x02, 0x00, 0x09, -1, -1, -1, -2}, b);
		assertEquals(-2, Utility.MakeInt(b, 4));
		// The two shorts overwrite the first four bytes, and both -2 and 800 must come back with
		// their signs.
		Utility.PutShortArray(b, 0, new short[] {-2, 800});
		short[] s = new short[2];
		Utility.ReadShortArray(b, 0, 2, s);
		assertArrayEquals(new short[] {-2, 800}, s);
		// The digest is compared as 40 lowercase hex digits.
		assertEquals("4e1243bd22c66e76c2ba9eddc1f91394e57f9f83", Utility.SHA1String("test\n"));
	}

	@Test
	public void textFramesTravelToTheRelayAndBack() {
		Conn c = new Conn();
		c.connect("localhost", 443, 5000);
		HashMap<String, String> ask = new HashMap<String, String>();
		// The token has the same "user+password" form that PcHost announces with, so the relay
		// answers with the hosts of that account.
		ask.put("account-token", Utility.SHA1String("demo+secret"));
		c.sendMessage(3, ask);
		Message m = c.getMessage(5000);
		assertEquals(4, m.Tag);
		assertTrue(m.Value("hosts"), m.Value("hosts").contains("Office-PC,"));
		// A text frame carries only values, so Data stays null.
		assertNull(m.Data);
		c.destroy();
	}

	@Test
	public void shortsAndBinaryFramesTravelToTheHostAndBack() {
		Conn c = new Conn();
		c.connect("localhost", 9301, 5000);
		HashMap<String, String> ask = new HashMap<String, String>();
		String challenge = Utility.MakeChallengeString();
		ask.put("authentication-challenge", challenge);
		c.sendMessage(9, ask);
		Message answer = c.getMessage(5000);
		assertEquals(10, answer.Tag);
		// PcHost answers with the SHA-1 of user+"+"+password+"+"+challenge. The equality shows
		// that MakeResponseString builds the same string, and the test then answers PcHost's own
		// challenge the same way.
		assertEquals(Utility.MakeResponseString("demo", "secret", challenge), answer.Value("authentication-response"));
		HashMap<String, String> response = new HashMap<String, String>();
		response.put("authentication-response", Utility.MakeResponseString("demo", "secret", answer.Value("authentication-challenge")));
		c.sendMessage(10, response);
		// PcHost reads index 3 as the monitor (1, the second), indexes 4 and 5 as the view size
		// (320x470) and index 6 as the quality (2).
		c.sendMessage(45, new short[] {0, 0, 800, 1, 320, 470, 2});
		Message frame = c.getMessage(5000);
		assertEquals(46, frame.Tag);
		// The nine shorts are {0,0,800,600,800,600,2,800,0}: index 2 is the monitor width, 6 the
		// monitor count and 7 the left x of monitor 1, which is 1 × 800. The data begins with FF
		// D8, the JPEG start-of-image marker.
		assertEquals(9, frame.ShortData.size);
		assertEquals(800, frame.ShortData.data[2]);
		assertEquals(2, frame.ShortData.data[6]);
		assertEquals(800, frame.ShortData.data[7]);
		assertEquals((byte)0xFF, frame.Data.data[0]);
		assertEquals((byte)0xD8, frame.Data.data[1]);
		c.sendMessage(90);
		c.destroy();
	}

	@Test
	public void textValuesSplitAtTheFirstColonAndKeepTheLastDuplicate() {
		// Keys are trimmed, and a value keeps everything after the first colon, including a
		// leading space. The line without a colon is dropped, so Value gives "" for it and only
		// three keys remain. The later hosts line replaces the earlier one.
		Message m = Message.GetMessage(4, "hosts:a,1,2,3\n name :x:y\nno colon here\nlimit-bandwidth: true\nhosts:b,1,2,3");
		assertEquals("b,1,2,3", m.Value("hosts"));
		assertEquals("x:y", m.Value("name"));
		assertEquals(" true", m.Value("limit-bandwidth"));
		assertEquals("", m.Value("no colon here"));
		assertEquals(3, m.Values.size());
	}

	@Test
	public void hostSpecsNeedNameAgePortAndAddresses() {
		HostInfo h = new HostInfo("Office-PC,12,9301,10.0.0.2,127.0.0.1");
		assertTrue(h.isValid());
		assertEquals(9301, h.port);
		assertArrayEquals(new String[] {"10.0.0.2", "127.0.0.1"}, h.ipAddresses);
		// Fewer than four fields, an age of 0 or an age that is not a number each make a host
		// invalid.
		assertFalse(new HostInfo("Office-PC,12,9301").isValid());
		assertFalse(new HostInfo("Office-PC,0,9301,127.0.0.1").isValid());
		assertFalse(new HostInfo("Office-PC,old,9301,127.0.0.1").isValid());
		// Hosts are split at ';' and only the valid ones are kept. B, whose age is x, is dropped,
		// so C sits at index 1. A list holding only invalid hosts is itself invalid.
		ServerInfo s = new ServerInfo("A,1,1,127.0.0.1;B,x,1,127.0.0.1;C,3,2,127.0.0.1");
		assertEquals(2, s.hosts.length);
		assertEquals("C", s.hosts[1].name);
		assertFalse(new ServerInfo("B,x,1,127.0.0.1").isValid());
	}

	@Test
	public void settingsAreClampedWhenLoaded() {
		// initPreferences is run again on a new activity after each set of writes. It must clamp
		// zoom to 1.1..10 and transparency to 0..255, and it maps a stored wheel value of 0 to 99
		// and 150 to 1.
		setting("zoomFactor", "0.5");
		setting("toolbarTransparency", "300");
		setting("wheelScrollSensitivity", "0");
		App.initPreferences(Robolectric.buildActivity(Act_Help.class).create().get());
		assertEquals(1.1f, App.zoomFactor, 0f);
		assertEquals(255, App.toolbarTransparency);
		assertEquals(99, App.wheelScrollSensitivity);
		setting("zoomFactor", "50");
		setting("toolbarTransparency", "-4");
		setting("wheelScrollSensitivity", "150");
		App.initPreferences(Robolectric.buildActivity(Act_Help.class).create().get());
		assertEquals(10f, App.zoomFactor, 0f);
		assertEquals(0, App.toolbarTransparency);
		assertEquals(1, App.wheelScrollSensitivity);
	}
}
