/*
 * Handles WCP callback requests that come back through onError; onResponse does nothing. With
 * responses enabled, it decodes the event from the request body, copies in the response code and
 * passes the event on for handling. Otherwise it frees the dispatch slot using the category,
 * listener and nfid headers alone.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;

public class CallBackWCPListener implements WCPResponseCBListener {
	/**
	 * Matches the engine's flag, which is true when the engine has one or more response threads.
	 */
	private boolean isResponseEnabled;
	CallBackWCPListener(boolean isResponseEnabled) {
		this.isResponseEnabled= isResponseEnabled;
	}
	public void onResponse(WCPRequest request, WCPResponse response) {
	}
	public void onError(WCPRequest request, WCPResponse response) {
		if(isResponseEnabled) {
			WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
			event.setResponseCode(response.getResponseCode());
			NotificationExecutorService.updateResponse(event);
		} else {
			NotificationExecutorService.updateResponse(request.getHeader("category"), request.getHeader("listener"), request.getHeader("nfid"));
		}
	}
}
