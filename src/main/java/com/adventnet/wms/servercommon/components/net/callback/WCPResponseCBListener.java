package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

/**
 * Receives the answer of a sent WCPRequest: onResponse for code 200, onError otherwise.
 */
public interface WCPResponseCBListener
{
	public void onResponse(WCPRequest req, WCPResponse res);

	public void onError(WCPRequest req, WCPResponse res);
}
