/*
 * Holds the engines of one category, keyed by listener name. It passes each event or response to
 * the engine named by the event's listener or by the given engine name. Every engine it creates
 * gets this category's maxCount as its dispatch limit, maxResponseCount as its response thread
 * count, and the shared sentMap.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class NotificationManager {
    private static Logger logger = Logger.getLogger(NotificationManager.class.getName());
    private String manager;
    private int maxCount;
    private int maxResponseCount;
    private ConcurrentHashMap<String,String> sentMap;
    private ConcurrentHashMap<String,NotificationEngine> nfeEngineMap = new ConcurrentHashMap<String,NotificationEngine>();
    
    protected NotificationManager(String manager, int maxCount,int maxResponseCount,ConcurrentHashMap<String,String> sentMap) {
    	this.manager = manager;
		this.sentMap = sentMap;
		this.maxCount = maxCount;
		this.maxResponseCount = maxResponseCount;
		logger.info("Nfe --> new NotificationManager started manager = "+this.manager);
    }
	
    /**
     * Starting a listener name that is already present does nothing, so its timeout, retry count
     * and listener object stay as first given.
     */
    protected void startEngine(String listenerName, int timeoutInSecs, int retryCount, CallBackListener listener) throws Exception {
    	NotificationEngine engine = nfeEngineMap.get(listenerName);
        if(engine == null) {
            synchronized(nfeEngineMap) {
            	engine = new NotificationEngine(manager,listenerName,maxCount,maxResponseCount,listener,timeoutInSecs,retryCount,sentMap);
            	nfeEngineMap.put(listenerName,engine);
            }
        }
    }
    
    protected void sendCBNotification(WMSServiceCBEvent event) throws WMSException {
        String nfeEngine = event.getListener();
        // An unknown listener name is rejected with WMSException, which propagates back through
        // NotificationExecutorService.
        if(nfeEngineMap.containsKey(nfeEngine)) {
        	nfeEngineMap.get(nfeEngine).sendCBNotification(event);
        } else {
            throw new WMSException("Engine - "+nfeEngine+" is not registered");
        }
    }
    
    protected void updateResponse(String nfid, String nfeEngine) {
    	// A response for an unknown engine is dropped without any error.
    	if(nfeEngineMap.containsKey(nfeEngine)) {
    		nfeEngineMap.get(nfeEngine).updateResponse(nfid);
    	}
    }
    
    protected void updateResponse(WMSServiceCBEvent event) {
    	String nfeEngine = event.getListener();
    	if(nfeEngineMap.containsKey(nfeEngine)) {
    		nfeEngineMap.get(nfeEngine).updateResponse(event);
    	}
    }


}
