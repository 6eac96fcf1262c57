package com.adventnet.wms.servercommon.components.scn.stub;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;

/**
 * Stand-in for the remote callback server (cluster rserver-api), mapped to uri scn/sendcbtoals in
 * conf/wcpservlets.conf: it prints each delivered event, answers 200 and, when the event has
 * responses enabled, sends the event back with response code 200 to the event's source ip in its
 * source cluster on context scn/callback, over a pool of its own.
 */
public class CallBackServerServlet implements WCPServlet {
	public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
		WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(req.getData());
		System.out.println("CBSERVER--> delivered "+event+" data="+event.getData()+" from "+event.getSourceIP());
		res.setResponseCode(200);
		res.setResponseStr("delivered");
		res.sendResponse();
		if (event.isResponseEnabled()) {
			String poolName = "scn-callback-"+event.getSourceCluster();
			WCPDispatcher.createWCPConnPool(poolName, DC.getServertype(), "servicecb", event.getSourceCluster(), "scn/callback");
			event.setResponseCode("200");
			event.setResponseData("delivered "+event.getData());
			WCPDispatcher.frwdData(poolName, event.getSourceIP(), 1, HttpDataWraper.getString(event).getBytes("UTF-8"), new Hashtable<String, String>());
		}
	}
}
