/*
 * Boots one server from a home folder, then acts as a console. Each non-blank line on standard
 * input is split into a runtime name and key=value pairs and answered by a WmsRuntime. That
 * runtime is loaded by class name from conf/runtime.conf and cached by name for later lines.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPServer;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.CallBackExecutorService;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts one server from its home folder: WCP session manager, dispatcher and listener, the
 * service callbacks when configured, then runs the runtime commands typed on standard input
 * ("<name> key=value ...", names from conf/runtime.conf) until "exit" or end of input.
 */
public class WMSServer
{
	private static Logger logger = Logger.getLogger(WMSServer.class.getName());

	/**
	 * Runtimes made so far, keyed by a command's first word; each is created once and reused by
	 * later commands with the same name.
	 */
	private static Hashtable<String, WmsRuntime> runtimes = new Hashtable<String, WmsRuntime>();

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: WMSServer <server home>");
			// Exits before start, so a wrong argument count starts no component.
			System.exit(1);
		}
		start(args[0]);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Ends at end of input, where readLine returns null, or at a line that trims to exactly
		// "exit"; blank lines are skipped below.
		while ((line = reader.readLine()) != null && !"exit".equals(line.trim()))
		{
			if (line.trim().length() > 0)
			{
				// Prints the Hashtable's toString, for example {error=unknown runtime foo}.
				System.out.println(execute(line));
			}
		}
		System.exit(0);
	}

	public static void start(String home) throws Exception
	{
		// The paths are set first because getConfFile at the servicecb check builds on serverHome.
		// Example: home "srv" run from /opt gives serverHome /opt/srv and dataHome /opt/srv/data/.
		ServerUtil.serverHome = new File(home).getAbsolutePath();
		ServerUtil.dataHome = ServerUtil.serverHome + File.separator + "data" + File.separator;
		WCPDispatcher.initialize();
		WCPSessionManager.initialize();
		WCPServer.start();
		// Service callbacks start only when conf/servicecb/servicecb.conf exists under the home.
		if (new File(ServerUtil.getConfFile("servicecb" + File.separator + "servicecb.conf")).exists())
		{
			CallBackExecutorService.initialize();
		}
		logger.info("[WMSServer][started][" + ServerUtil.serverHome + "]");
	}

	/**
	 * Runs one command line and returns what its runtime answered.
	 */
	public static Hashtable execute(String line)
	{
		// Example: "stats  name=a x=1=2 =z foo" gives params name->a and x->1=2. "=z" has '=' at 0
		// and "foo" has none, so both are skipped. A repeated key keeps its last value.
		String[] words = line.trim().split("\\s+");
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (int i = 1; i < words.length; i++)
		{
			int eq = words[i].indexOf('=');
			if (eq > 0)
			{
				params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
			}
		}
		Hashtable<String, String> result = new Hashtable<String, String>();
		try
		{
			WmsRuntime runtime = runtimes.get(words[0]);
			if (runtime == null)
			{
				// runtime.conf is re-read for every name not yet cached. A read failure lands in
				// the catch and comes back as an error entry.
				Properties conf = ServerUtil.getProperties(ServerUtil.getConfFile("runtime.conf"));
				String className = conf.getProperty(words[0]);
				if (className == null)
				{
					result.put("error", "unknown runtime " + words[0]);
					return result;
				}
				// Needs a no-arg constructor. A class that is missing, or that does not implement
				// WmsRuntime, throws and is reported as an error without being cached.
				runtime = (WmsRuntime) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
				runtimes.put(words[0], runtime);
			}
			return runtime.getInfo(params);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "error in runtime " + words[0], e);
			// String.valueOf(e) gives the exception class name plus its message.
			result.put("error", String.valueOf(e));
			return result;
		}
	}
}
