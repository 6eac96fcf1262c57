package com.adventnet.wms.servercommon.components.net.callback;

/**
 * Receives the callback notify packets of a context (WCPSessionManager.registerCBListener).
 */
public interface WCPCBListener
{
	public void onNotify(String source, String ip, String data);

	public void onError(String cluster, int dataType, String data, String reason);
}
