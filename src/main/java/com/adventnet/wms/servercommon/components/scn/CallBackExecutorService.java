/*
 * Reads the service callback configuration once and starts one notification engine for each
 * configured category and listener pair. It then opens the servicecb WCP connection pool and
 * registers the inbound scn/callback message listener. Each key has the form "category,listener"
 * and each value "maxCount,responseThreads,class,timeoutSecs,retries". Missing or non-numeric
 * response threads, timeout and retries fall back to 0, 30 and 3. sendCBEvent hands events to
 * NotificationExecutorService and only logs failures.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.listener.ServiceMessageListener;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallBackExecutorService {
	private static Logger logger = Logger.getLogger(CallBackExecutorService.class.getName());
	/**
	 * Set only after every engine and the WCP setup have succeeded, so a failed initialize leaves
	 * it false.
	 */
	protected static boolean isInitialized = false;
	private static String cbConfDir = ServerUtil.serverHome + File.separator+"conf"+ File.separator+"servicecb"+File.separator;
	
	public static boolean initialize() {
		if(!isInitialized) {
			try {
				Properties cbconf = ServerUtil.getProperties(cbConfDir + "servicecb.conf");
				for (String key : cbconf.stringPropertyNames()) {	
					String keySplit[] = key.split(",");
					String category = keySplit[0];
					// A key without a comma makes keySplit[1] throw, and the outer catch then
					// makes initialize return false.
					String listener = keySplit[1];

					String value = cbconf.getProperty(key);		
					String valueSplit[] = value.split(",");
					// maxCount has no default: a missing or non-numeric first field aborts the
					// whole initialization.
					int maxCount = Integer.parseInt(valueSplit[0]);
					int responseThreads; 
					try {
						responseThreads = Integer.parseInt(valueSplit[1]);
					} catch(Exception e) {
						// Zero response threads turns off response handling in the engine.
						responseThreads = 0;
					}
					String taskClass = valueSplit[2];	
					CallBackListener cbListener = null;
					try {
						cbListener = (CallBackListener) Class.forName(taskClass).newInstance();
					} catch( Exception exp) {
						logger.log(Level.SEVERE, "CB_ERR --> LISTENER_NOT_FOUND Unable to load category = "+category+" listener = "+listener , exp);
						// Rethrown so that one unloadable listener class stops initialization
						// instead of skipping just that entry.
						throw exp;
					}
					int timeoutInSecs;
					try {
						timeoutInSecs = Integer.parseInt(valueSplit[3]);
					} catch(Exception e) {
						timeoutInSecs = 30;
					}
					int retryCount;
					try {
						retryCount = Integer.parseInt(valueSplit[4]);
					} catch(Exception e) {
						retryCount = 3;
					}
					
					NotificationExecutorService.startEngine(category, listener, maxCount, responseThreads, timeoutInSecs, retryCount, cbListener);
				}
				// Runs after all engines are started. An exception here also leaves isInitialized
				// false.
				intializeWCP();
				isInitialized = true;
			} catch( Exception e) {
				logger.log(Level.SEVERE, "CB_ERR -->  Unable to Initialize CallBackExecutorService", e);
				return false;
			}
		}
		return true;
	}
	public static void sendCBEvent(WMSServiceCBEvent event) {
		try {
			NotificationExecutorService.sendCBNotification(event);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "CB_ERR -->  Unable to send service cb category "+event.getCategory()+" listener = "+event.getListener()+" prd = "+event.getPrd(), e);
		}
	}
	
	private static void intializeWCP() throws Exception {
		WCPDispatcher.createWCPConnPool("servicecb", DC.getServertype(),"rserver","rserver-api","servicecb");
		WCPSessionManager.registerListener("scn/callback", new ServiceMessageListener());
	}
}
