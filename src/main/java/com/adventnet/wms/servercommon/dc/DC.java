package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.servercommon.ServerUtil;

import java.util.Hashtable;
import java.util.Properties;

/**
 * This server's data centre, its DR data centre, server type and cluster (conf/dc.conf), and the
 * seeds of each cluster (conf/seeds.conf: cluster=ip@dcid,...).
 */
public class DC
{
	private static Properties dcConf = null;

	private static synchronized String get(String key)
	{
		if (dcConf == null)
		{
			dcConf = ServerUtil.getConfProperties("dc.conf");
		}
		return dcConf.getProperty(key);
	}

	public static String getDCId()
	{
		return get("dcid");
	}

	public static String getDrDCId()
	{
		return get("drdcid");
	}

	public static String getServertype()
	{
		return get("servertype");
	}

	public static String getCluster()
	{
		return get("cluster");
	}

	/**
	 * @return ip -> dc id of every seed of the cluster, empty when the cluster has none.
	 */
	public static Hashtable<String, String> getSeeds(String cluster)
	{
		Hashtable<String, String> seeds = new Hashtable<String, String>();
		String value = ServerUtil.getConfProperties("seeds.conf").getProperty(cluster);
		if (value != null)
		{
			for (String seed : value.split(","))
			{
				String[] ipdc = seed.trim().split("@");
				if (ipdc.length == 2)
				{
					seeds.put(ipdc[0].trim(), ipdc[1].trim());
				}
			}
		}
		return seeds;
	}
}
