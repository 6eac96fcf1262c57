package com.adventnet.wms.servercommon.components.net.servlet;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * uri -> WCPServlet class mappings, with one servlet instance per class.
 */
public class WCPServletMapper
{
	private static Logger logger = Logger.getLogger(WCPServletMapper.class.getName());

	private static final Hashtable<String, String> uriClassMap = new Hashtable<String, String>();
	private static final Hashtable<String, WCPServlet> servlets = new Hashtable<String, WCPServlet>();

	/**
	 * Adds the given uri=class mappings to those already there.
	 */
	public static void initialize(Properties props)
	{
		if (props == null)
		{
			return;
		}
		for (Map.Entry<Object, Object> e : props.entrySet())
		{
			uriClassMap.put(String.valueOf(e.getKey()).trim(), String.valueOf(e.getValue()).trim());
		}
		logger.info("[WCPServletMapper][mappings][" + uriClassMap + "]");
	}

	/**
	 * The servlet of this uri, or null when the uri is not mapped or its class can't be made.
	 */
	public static WCPServlet getServlet(String uri)
	{
		String cls = uri == null ? null : uriClassMap.get(uri);
		if (cls == null)
		{
			return null;
		}
		synchronized (servlets)
		{
			WCPServlet servlet = servlets.get(cls);
			if (servlet == null)
			{
				try
				{
					servlet = (WCPServlet) Class.forName(cls).getDeclaredConstructor().newInstance();
					servlets.put(cls, servlet);
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "WCPERR--> unable to create servlet. uri=" + uri + " class=" + cls, e);
				}
			}
			return servlet;
		}
	}
}
