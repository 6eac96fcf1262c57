/*
 * Default listener that logs each message or error at info level and counts it once in StatsDB
 * under the WCP module code, with one code per callback kind. The message data itself is not
 * logged.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;
import java.util.logging.Logger;

public class WCPDefaultListener implements WCPListener
{	 
	 private static Logger logger = Logger.getLogger(WCPDefaultListener.class.getName());

	@Override
	public void onMessage(String source, int dataType, String data)
	{
		logger.info("HB--> source="+source+ " dataType=" + dataType );
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.DEFAULT_LISTENER_ON_MESSAGE.getErrorCode(), 1L);
	}

	@Override
	public void onError(String poolName, int dataType, String data, String reason)
	{
		logger.info("HB--> poolName="+poolName+ " dataType=" + dataType + " reason="+reason);
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.DEFAULT_LISTENER_ON_ERROR.getErrorCode(), 1L);
	}

	@Override
	public Hashtable handleForward(String dataForwarderserver, Hashtable ht)
	{
		// Always returns null, so this listener supplies no forwarded table.
		return null;
	}

}
