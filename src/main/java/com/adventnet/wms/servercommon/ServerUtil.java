package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where the server lives: serverHome (no trailing separator) and dataHome (with one), set by
 * WMSServer at start.
 */
public class ServerUtil
{
	private static Logger logger = Logger.getLogger(ServerUtil.class.getName());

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

	/**
	 * conf/name of this server, or no properties (logged) when it can't be read.
	 */
	public static Properties getConfProperties(String name)
	{
		try
		{
			return getProperties(getConfFile(name));
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "unable to read " + name, e);
			return new Properties();
		}
	}
}
