package com.adventnet.wms.servercommon.components.scn.listener;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.scn.NotificationExecutorService;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener of context scn/callback: the callback server sends each event back as data, a
 * serialized WMSServiceCBEvent carrying its response code, and it is handed to its engine.
 */
public class ServiceMessageListener implements WCPListener {
	private static Logger logger = Logger.getLogger(ServiceMessageListener.class.getName());

	public void onMessage(String remoteIp, int type, String data) {
		try {
			WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(data);
			logger.fine("CB --> response received from "+remoteIp+" event = "+event);
			NotificationExecutorService.updateResponse(event);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "CB_ERR --> Unable to read service cb response from "+remoteIp, e);
		}
	}

	public void onError(String cluster, int type, String data, String reason) {
		logger.info("CB_ERR --> service cb response not delivered cluster = "+cluster+" dataType = "+type+" reason = "+reason);
	}

	public Hashtable handleForward(String source, Hashtable frwdinfo) {
		return null;
	}
}
