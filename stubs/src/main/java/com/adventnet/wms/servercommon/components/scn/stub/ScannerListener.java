package com.adventnet.wms.servercommon.components.scn.stub;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.scn.CallBackListener;

/**
 * Stand-in for the calling service's CallBackListener (the service that registers an engine in
 * conf/servicecb/servicecb.conf): it prints each outcome of each event.
 */
public class ScannerListener implements CallBackListener {
	public boolean preProcess(WMSServiceCBEvent event) {
		System.out.println("SCN--> preProcess "+event);
		return true;
	}

	public void onSuccess(WMSServiceCBEvent event, String responseData) {
		System.out.println("SCN--> onSuccess "+event+" response="+responseData);
	}

	public void onFailure(WMSServiceCBEvent event) {
		System.out.println("SCN--> onFailure "+event);
	}

	public void onTimeout(WMSServiceCBEvent event) {
		System.out.println("SCN--> onTimeout "+event);
	}

	public void onNoCBRegistered(WMSServiceCBEvent event) {
		System.out.println("SCN--> onNoCBRegistered "+event);
	}
}
