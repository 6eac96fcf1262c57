package com.adventnet.wms.servercommon.components.net;

/**
 * Told when an api session is registered and unregistered.
 */
public interface WCPSessionListener
{
	public void onConnect(String source, String ip, String poolName, String context);

	public void onClose(String source, String ip, String poolName, String context);
}
