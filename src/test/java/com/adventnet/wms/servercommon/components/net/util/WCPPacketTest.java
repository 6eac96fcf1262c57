/*
 * Checks WCPPacketizer framing. A packet built with headers and UTF-8 text becomes a
 * length-prefixed frame. Two frames read back from one stream keep ids, types, headers and
 * payload, and the stream then ends with null. A frame cut short throws EOFException.
 */
package com.adventnet.wms.servercommon.components.net.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class WCPPacketTest
{
	@Test
	public void frameRoundTrip() throws Exception
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("reqid", "c1@127.0.0.1@s1@42");
		headers.put("x-note", "h\u00e9ad\u4e2d");
		WCPPacket sent = WCPPacketizer.getPacketFromData(7, 8, 0, headers, 3, "b\u00f6dy\u4e2d\u6587");
		sent.addHeader("x-req-source-ip", "127.0.0.2");
		// Adding a header to the packet leaves the caller's table unchanged.
		assertNull("the caller's table is not changed", headers.get("x-req-source-ip"));

		byte[] frame = sent.getCompletePacketData();
		// The leading int gives the byte count of the rest of the frame.
		assertEquals(frame.length - 4, new DataInputStream(new ByteArrayInputStream(frame)).readInt());

		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(frame);
		// The second frame has id -1, no headers and an empty payload.
		two.write(WCPPacketizer.getPacketFromData(-1, 5, 0, null, 1, new byte[0]).getCompletePacketData());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(two.toByteArray()));
		WCPPacket got = WCPPacketizer.readPacket(in);
		assertEquals(7, got.getPacketId());
		assertEquals(8, got.getPacketType());
		assertEquals(3, got.getDataType());
		// The three headers are reqid, x-note and the x-req-source-ip added after building.
		assertEquals(3, got.getHeaderAsTable().size());
		assertEquals("h\u00e9ad\u4e2d", got.getHeader("x-note"));
		assertEquals("127.0.0.2", got.getHeader("x-req-source-ip"));
		assertEquals("b\u00f6dy\u4e2d\u6587", new String(got.getPayLoadData(), StandardCharsets.UTF_8));
		WCPPacket control = WCPPacketizer.readPacket(in);
		assertEquals(5, control.getPacketType());
		assertEquals(0, control.getPayLoadData().length);
		assertNull("clean end of stream", WCPPacketizer.readPacket(in));

		// Parsing a frame's bytes and serializing again gives the same bytes.
		assertArrayEquals(frame, WCPPacketizer.getPacket(frame).getCompletePacketData());
	}

	@Test(expected = EOFException.class)
	public void truncatedFrameFails() throws Exception
	{
		byte[] frame = WCPPacketizer.getPacketFromData(1, 1, 0, null, 1, "data").getCompletePacketData();
		// Dropping the last two bytes cuts the payload short, so reading fails instead of
		// returning null.
		WCPPacketizer.readPacket(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 2))));
	}
}
