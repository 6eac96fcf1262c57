package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
* Listener for Callback Listeners
*
* Must be implemented by service that participate in call back Notification
* Implementation class name must be added in servicecb.conf in{server}/conf/servicecb
* File as follows
* <pre>
* {category},{listener}=count,responseThreadCount,{implementation class},responsetimeout(in secs),retrycountIfResponseFails
* For eg.
* Category = vs    listener = scannerlistener,
* count = 1,responseThreadCount = 3,
* implementing class com.manageengine.rserver.service.scn.ScannerListener,
* responsetimeout(in secs) - 10,
* retrycountIfResponseFails = 5
* </pre>
* {"vs,scannerlistener","1,3,com.manageengine.rserver.service.scn.ScannerListener,10,5"}
* 
*/    
public interface CallBackListener {
    /**
    *To initate any procedure before notification is send
    */    
    public boolean preProcess(WMSServiceCBEvent event);
    
    /**
    *To receive acknowledgeMent on successful notification is sent.
    */
    public void onSuccess(WMSServiceCBEvent event,String responseData);
    /**
    *To receive acknowledgeMent on failure status.
    */
    public void onFailure(WMSServiceCBEvent event);
    
    /**
    *To receive acknowledgeMent on Receiving Connection TimeOut.
    */
    public void onTimeout(WMSServiceCBEvent event);
    
    /**
    *To receive acknowledgeMent on 
    *
    * when no Call Back is registered for the
    * Specific category in the specified server
    */
    public void onNoCBRegistered(WMSServiceCBEvent event);
}
