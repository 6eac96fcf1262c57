package com.adventnet.wms.common;

import java.util.Map;

/**
 * Small checks shared by the WMS modules.
 */
public class CommonUtil
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmpty(Map map)
	{
		return map == null || map.isEmpty();
	}
}
