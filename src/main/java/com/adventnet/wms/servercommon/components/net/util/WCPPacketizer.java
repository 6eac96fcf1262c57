/*
 * Turns values into WCPPacket objects and reads them back from the framed byte form that
 * WCPPacket.getCompletePacketData produces. readPacket takes one length-prefixed frame from a
 * stream, and parseBody decodes its fields in the writer's order. getPacket runs the same path
 * over a single byte array and turns failures into unchecked exceptions.
 */
package com.adventnet.wms.servercommon.components.net.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Builds WCPPackets and parses the frames that WCPPacket.getCompletePacketData writes.
 */
public class WCPPacketizer
{
	public static WCPPacket getPacketFromData(long packetId, int packetType, int flag, Hashtable<String, String> headers, int dataType, String data)
	{
		return getPacketFromData(packetId, packetType, flag, headers, dataType, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The headers are copied, so a table shared by several packets is not changed by addHeader.
	 */
	public static WCPPacket getPacketFromData(long packetId, int packetType, int flag, Hashtable<String, String> headers, int dataType, byte[] data)
	{
		Hashtable<String, String> ht = headers == null ? new Hashtable<String, String>() : new Hashtable<String, String>(headers);
		return new WCPPacket(packetId, packetType, flag, ht, dataType, data);
	}

	/**
	 * Reads one frame from the stream. Returns null when the stream ends before a frame starts.
	 */
	public static WCPPacket readPacket(DataInputStream in) throws IOException
	{
		// Reading the first byte on its own separates a stream that ends cleanly between frames,
		// which gives null, from one cut off inside the length, where readFully throws
		// EOFException.
		int b1 = in.read();
		if (b1 < 0)
		{
			return null;
		}
		byte[] rest = new byte[3];
		in.readFully(rest);
		// Rebuilds the big-endian int that writeInt wrote: bytes 00 00 01 2C give 300. A first
		// byte of 0x80 or above makes the value negative, which is rejected below.
		int length = (b1 << 24) | ((rest[0] & 0xff) << 16) | ((rest[1] & 0xff) << 8) | (rest[2] & 0xff);
		if (length < 0)
		{
			throw new IOException("WCPERR--> invalid frame length " + length);
		}
		byte[] body = new byte[length];
		// The body is read whole first, so parsing can never run past this frame into the next
		// one; a short body ends in EOFException instead.
		in.readFully(body);
		return parseBody(new DataInputStream(new ByteArrayInputStream(body)));
	}

	/**
	 * Parses one complete frame, length prefix included.
	 */
	public static WCPPacket getPacket(byte[] frame)
	{
		try
		{
			WCPPacket packet = readPacket(new DataInputStream(new ByteArrayInputStream(frame)));
			if (packet == null)
			{
				throw new IOException("WCPERR--> empty frame");
			}
			return packet;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static WCPPacket parseBody(DataInputStream in) throws IOException
	{
		long packetId = in.readLong();
		int packetType = in.readInt();
		int flag = in.readInt();
		int headerCount = in.readInt();
		Hashtable<String, String> headers = new Hashtable<String, String>();
		for (int i = 0; i < headerCount; i++)
		{
			String key = readString(in);
			// A key repeated in the frame keeps its last value.
			headers.put(key, readString(in));
		}
		int dataType = in.readInt();
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		return new WCPPacket(packetId, packetType, flag, headers, dataType, payload);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
