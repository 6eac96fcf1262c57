package com.adventnet.wms.servercommon.components.net.callback;

/**
 * Receives the idb callback packets of a connection pool; data is the complete packet frame
 * (WCPPacketizer.getPacket parses it).
 */
public interface WCPIDBCBListener
{
	public void onNotify(String context, String ip, String sourceIp, byte[] data);
}
