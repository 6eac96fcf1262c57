package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.io.Serializable;

/**
 * A received packet waiting in a handler's queue, with where it came from.
 */
public class WCPCBEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String source;
	private String ip;
	private WCPPacket packet;

	public WCPCBEvent(String source, String ip, WCPPacket packet)
	{
		this.source = source;
		this.ip = ip;
		this.packet = packet;
	}

	public String getSource()
	{
		return source;
	}

	public String getIP()
	{
		return ip;
	}

	public WCPPacket getWCPPacket()
	{
		return packet;
	}
}
