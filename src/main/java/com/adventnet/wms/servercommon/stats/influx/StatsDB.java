package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Error counters of the modules listed in ComponentConstants. There is no stats server: each
 * record is a log line naming the module, the error constant and its message.
 */
public class StatsDB
{
	private static Logger logger = Logger.getLogger(StatsDB.class.getName());

	public static void recordError(int moduleCode, int errorCode, long count)
	{
		String module = ComponentConstants.getModuleCodeMap().get(moduleCode);
		String error = lookup(ComponentConstants.getErrorCodeMap(), moduleCode, errorCode);
		String message = lookup(ComponentConstants.getErrorMessageMap(), moduleCode, errorCode);
		logger.info("STATSERR--> module=" + module + "(" + moduleCode + ") error=" + error + "(" + errorCode + ") message=" + message + " count=" + count);
	}

	private static String lookup(Map<Integer, ? extends Map<Integer, String>> map, int moduleCode, int errorCode)
	{
		Map<Integer, String> codes = map.get(moduleCode);
		return codes == null ? null : codes.get(errorCode);
	}
}
