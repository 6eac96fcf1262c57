package com.adventnet.wms.servercommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper: temporary server homes, and a second server run as its own process (one JVM
 * holds one server), driven through its standard input like a user would.
 */
public class TestServers
{
	public static int freePort() throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			int port;
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
			{
				port = s.getLocalPort();
			}
			try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.2")))
			{
				return port;
			}
			catch (Exception e)
			{
			}
		}
		throw new IllegalStateException("no free port");
	}

	/**
	 * A home with dc.conf, seeds.conf, wcp.conf and runtime.conf; extra files as name, content pairs.
	 */
	public static File home(String dcid, String drdcid, String ip, int port, String seeds, String... files) throws Exception
	{
		File home = Files.createTempDirectory("wms-" + dcid).toFile();
		write(home, "dc.conf", "dcid=" + dcid + "\ndrdcid=" + drdcid + "\nservertype=wms\ncluster=wms-cluster\n");
		write(home, "seeds.conf", seeds + "\n");
		write(home, "wcp.conf", "serverip=" + ip + "\nport=" + port + "\nsecret=test-secret\n");
		write(home, "runtime.conf", "idbloadtest=com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTest\n");
		write(home, "wcpservlets.conf", "");
		for (int i = 0; i + 1 < files.length; i += 2)
		{
			write(home, files[i], files[i + 1]);
		}
		return home;
	}

	public static void write(File home, String name, String content) throws Exception
	{
		File file = new File(home, "conf" + File.separator + name);
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file))
		{
			w.write(content);
		}
	}

	/**
	 * WMSServer in its own JVM.
	 */
	public static class Remote
	{
		private Process process;
		private PrintWriter in;
		private BufferedReader out;

		public Remote(File home) throws Exception
		{
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), WMSServer.class.getName(), home.getPath());
			pb.redirectError(new File(home, "stderr.log"));
			process = pb.start();
			in = new PrintWriter(process.getOutputStream(), true);
			out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		}

		/**
		 * Types one command and returns the printed answer.
		 */
		public synchronized String run(String command) throws Exception
		{
			in.println(command);
			return out.readLine();
		}

		public void stop() throws Exception
		{
			process.destroy();
			process.waitFor();
		}
	}
}
