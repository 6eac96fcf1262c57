/*
 * Callback that receives meta packets with their context, source, data type and text.
 */
package com.adventnet.wms.servercommon.components.net.callback;

/**
 * Receives meta packets.
 */
public interface WCPMetaListener
{
	public void onNotification(String context, String source, int dataType, String data);
}
