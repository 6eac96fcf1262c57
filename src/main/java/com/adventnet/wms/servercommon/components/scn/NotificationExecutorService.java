/*
 * Static entry point that keeps one NotificationManager per category and routes events and
 * responses to it by the event's category or by a given manager name. A single sentMap created
 * here is passed to every manager, so all engines share one nfid-to-prd map. Sending to an unknown
 * category throws WMSException, while responses for an unknown category are ignored.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class NotificationExecutorService {
    private static Logger logger = Logger.getLogger(NotificationExecutorService.class.getName());
    private static ConcurrentHashMap<String,NotificationManager> nfeManagerMap = new ConcurrentHashMap<String, NotificationManager>();
    private static ConcurrentHashMap<String,String> sentMap = new ConcurrentHashMap<String,String>();
    
    public static void startEngine(String managerName, String engineName, int maxCount,int responseThreads,int timeoutInSecs, int retryCount, CallBackListener listener) throws Exception {
    	NotificationManager manager = nfeManagerMap.get(managerName);
    	if(manager == null) {
            synchronized(nfeManagerMap) {
            	manager = new NotificationManager(managerName,maxCount,responseThreads,sentMap);
        		nfeManagerMap.put(managerName, manager);
        	}
        }
        // Runs whether the manager was just created or already existed. maxCount and
        // responseThreads only take effect on the call that creates the manager.
        manager.startEngine(engineName,timeoutInSecs,retryCount,listener);
    }
    
    public static void  sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        String manager= event.getCategory();
    	if(nfeManagerMap.containsKey(manager)) {
    		nfeManagerMap.get(manager).sendCBNotification(event);
    	} else {
    		throw new WMSException("manager - "+manager+" not registered");
    	}
    }
    
    public static void updateResponse(String managerName, String engineName, String nfid) {
    	if(nfeManagerMap.containsKey(managerName)) {
    		nfeManagerMap.get(managerName).updateResponse(nfid, engineName);
    	}
    }
    
    public static void updateResponse(WMSServiceCBEvent event) {
    	String managerName = event.getCategory();
    	if(nfeManagerMap.containsKey(managerName)) {
    		nfeManagerMap.get(managerName).updateResponse(event);
    	}
    }

}
