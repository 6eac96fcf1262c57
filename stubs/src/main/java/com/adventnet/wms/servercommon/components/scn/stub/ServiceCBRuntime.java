package com.adventnet.wms.servercommon.components.scn.stub;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.scn.CallBackExecutorService;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Stand-in for the calling service: the runtime "servicecb category=.. listener=.. prd=.. data=.."
 * sends one WMSServiceCBEvent through CallBackExecutorService.sendCBEvent.
 */
public class ServiceCBRuntime extends WmsRuntime {
	public Hashtable getInfo(Hashtable params) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		for (String key : new String[] {"category", "listener", "prd", "data"}) {
			if (params.get(key) == null) {
				Hashtable<String, String> usage = new Hashtable<String, String>();
				usage.put("error", "usage: servicecb category=<category> listener=<listener> prd=<prd> data=<data>");
				return usage;
			}
			info.put(key, "" + params.get(key));
		}
		CallBackExecutorService.sendCBEvent(new WMSServiceCBEvent(info.get("category"), info.get("listener"), info.get("prd"), info.get("data")));
		info.put("status", "handed to CallBackExecutorService");
		return info;
	}
}
