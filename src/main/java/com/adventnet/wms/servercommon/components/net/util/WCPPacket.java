package com.adventnet.wms.servercommon.components.net.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * One WCP packet: id, packet type (WCPConstants.PacketType), flag, headers, data type and payload.
 * Serializable because packets wait in disk-backed queues.
 */
public class WCPPacket implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long packetId;
	private int packetType;
	private int flag;
	private Hashtable<String, String> headers;
	private int dataType;
	private byte[] payload;

	public WCPPacket(long packetId, int packetType, int flag, Hashtable<String, String> headers, int dataType, byte[] payload)
	{
		this.packetId = packetId;
		this.packetType = packetType;
		this.flag = flag;
		this.headers = headers == null ? new Hashtable<String, String>() : headers;
		this.dataType = dataType;
		this.payload = payload == null ? new byte[0] : payload;
	}

	public long getPacketId()
	{
		return packetId;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public int getFlag()
	{
		return flag;
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public Hashtable<String, String> getHeaderAsTable()
	{
		return headers;
	}

	public void addHeader(String key, String value)
	{
		if (key != null && value != null)
		{
			headers.put(key, value);
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public byte[] getPayLoadData()
	{
		return payload;
	}

	/**
	 * The bytes on the wire: an int giving the length of the rest of the frame, then packet id,
	 * packet type, flag, header count, each header as (length, UTF-8 bytes) of key and value,
	 * data type, payload length and payload. WCPPacketizer reads it back.
	 */
	public byte[] getCompletePacketData()
	{
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream(64 + payload.length);
			DataOutputStream out = new DataOutputStream(body);
			out.writeLong(packetId);
			out.writeInt(packetType);
			out.writeInt(flag);
			out.writeInt(headers.size());
			for (Map.Entry<String, String> e : headers.entrySet())
			{
				writeString(out, e.getKey());
				writeString(out, e.getValue());
			}
			out.writeInt(dataType);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();

			ByteArrayOutputStream frame = new ByteArrayOutputStream(4 + body.size());
			DataOutputStream fout = new DataOutputStream(frame);
			fout.writeInt(body.size());
			body.writeTo(fout);
			fout.flush();
			return frame.toByteArray();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static void writeString(DataOutputStream out, String str) throws IOException
	{
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	@Override
	public String toString()
	{
		return "[WCPPacket][id=" + packetId + "][type=" + WCPConstants.PacketType.getPacketTypeString(packetType) + "][flag=" + flag
				+ "][dataType=" + dataType + "][headers=" + headers + "][payloadSize=" + payload.length + "]";
	}
}
