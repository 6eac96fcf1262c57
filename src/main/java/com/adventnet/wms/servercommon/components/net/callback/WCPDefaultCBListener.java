/*
 * Default callback listener that logs each notify or error callback at info level and counts it
 * once in StatsDB under the WCP module code. It uses one code for notifies and another for errors.
 * Notify lines include the data, error lines include data and reason, and nothing else is done
 * with them.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Logger;

public class WCPDefaultCBListener implements WCPCBListener
{
	 private static Logger logger = Logger.getLogger(WCPDefaultCBListener.class.getName());
	 
	@Override
	public void onNotify(String source, String ip, String data)
	{
		logger.info("HB--> SUCCESS source="+source+ " remoteIp="+ip+ " data=" + data);
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.DEFAULT_CB_LISTENER_ON_MESSAGE.getErrorCode(), 1L);
	}

	@Override
	public void onError(String poolName, int dataType, String data, String reason)
	{
		logger.info("HB--> ERROR poolName="+poolName+ " dataType=" + dataType + " data=" + data +" reason="+reason);
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.DEFAULT_CB_LISTENER_ON_ERROR.getErrorCode(), 1L);
	}

}
