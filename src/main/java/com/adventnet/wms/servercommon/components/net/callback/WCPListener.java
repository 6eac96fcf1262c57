package com.adventnet.wms.servercommon.components.net.callback;

import java.util.Hashtable;

/**
 * Receives the data packets of a context (registered with WCPSessionManager.registerListener).
 */
public interface WCPListener
{
	public void onMessage(String source, int dataType, String data);

	/**
	 * A data send that failed, with the reason.
	 */
	public void onError(String cluster, int dataType, String data, String reason);

	/**
	 * Returns the forward info for the next hop, or null to handle the data here.
	 */
	public Hashtable handleForward(String source, Hashtable frwdinfo);
}
