package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the server lives: serverHome (no trailing separator) and dataHome (with one), set by
 * WMSServer at start.
 */
public class ServerUtil
{
	public static String serverHome = System.getProperty("server.home", ".");

	public static String dataHome = serverHome + File.separator;

	public static Properties getProperties(String path) throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path))
		{
			props.load(in);
		}
		return props;
	}

	public static String getConfFile(String name)
	{
		return serverHome + File.separator + "conf" + File.separator + name;
	}
}
