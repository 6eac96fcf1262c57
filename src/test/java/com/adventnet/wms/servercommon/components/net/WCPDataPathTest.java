package com.adventnet.wms.servercommon.components.net;

import static org.junit.Assert.*;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TestServers;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPMetaListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Data paths of WCP on one server (127.0.0.1) talking to itself, and a second server for sessions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WCPDataPathTest
{
	private static final String IP = "127.0.0.1";
	private static final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
	private static final BlockingQueue<String> stats = new LinkedBlockingQueue<String>();
	private static int port;
	private static boolean registeredEarly;
	private static Exception cbEarly;

	static class Listener implements WCPListener
	{
		public void onMessage(String source, int dataType, String data)
		{
			// Records the data type, the payload, whether an rkey filter passed this item, and the
			// source, whose part after the last colon is the session id.
			got.add("msg " + dataType + " " + data + " " + WCPThreadLocal.getRKeyFilterPassed() + " " + source);
		}

		public void onError(String cluster, int dataType, String data, String reason)
		{
			got.add("err " + data + " " + reason);
		}

		public Hashtable handleForward(String source, Hashtable frwdinfo)
		{
			String mode = (String) frwdinfo.get("mode");
			got.add("fwd " + mode);
			// Returning null handles the data here; any other answer forwards it again to dp-pool
			// on this IP.
			if ("local".equals(mode))
			{
				return null;
			}
			Hashtable next = new Hashtable();
			next.put("poolName", "dp-pool");
			next.put("ip", IP);
			// once becomes local, so the second hop is handled here, while loop stays loop and
			// keeps forwarding.
			next.put("mode", "once".equals(mode) ? "local" : mode);
			return next;
		}
	}

	static class Filter extends WCPFilter
	{
		public boolean doFilterForData(String context, String source, int dataType, String data) throws Exception
		{
			// boom throws, which b_ then finds recorded as EXCEPTION_IN_DATA_FILTER; olddrop
			// returns false and never reaches the listener.
			if ("boom".equals(data))
			{
				throw new Exception("boom");
			}
			return !"olddrop".equals(data);
		}

		public boolean doFilterForRequest(WCPRequest request, WCPResponse response)
		{
			return true;
		}

		public WCPFilterResponse doRKeyFilterForData(String context, String rkey, int count, String rpath)
		{
			got.add("filter " + rkey + " " + count + " " + rpath);
			if ("drop".equals(rkey))
			{
				return WCPFilterResponse.drop();
			}
			// count is the number of redirects so far and rpath the IPs passed through,
			// comma-joined; redirect is redirected at counts 0 and 1 and passes at 2.
			return "redirect".equals(rkey) && count < 2 ? WCPFilterResponse.redirect("dp-pool", IP) : WCPFilterResponse.pass();
		}

		public WCPFilterResponse doRKeyFilterForData(String context, ArrayList<String> rkeys, int count, String rpath)
		{
			got.add("filter " + rkeys + " " + count + " " + rpath);
			Hashtable<String, Set<String>> ips = new Hashtable<String, Set<String>>();
			ips.put("dp-pool", Collections.singleton(IP));
			// The list form redirects on the first pass only, naming the IPs per pool.
			return count == 0 ? WCPFilterResponse.redirect(ips) : WCPFilterResponse.pass();
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Registering before initialize returns false and the CB listener call throws; a_ checks
		// both results.
		registeredEarly = WCPSessionManager.registerListener("dp", new Listener());
		try
		{
			WCPSessionManager.registerCBListener("dp", null);
		}
		catch (Exception e)
		{
			cbEarly = e;
		}
		port = TestServers.freePort();
		File home = TestServers.home("dc1", "dc2", IP, port, "wms-cluster=127.0.0.1@dc1");
		// serverHome and dataHome are set to the new home before the manager and the server start.
		ServerUtil.serverHome = home.getPath();
		ServerUtil.dataHome = home.getPath() + File.separator + "data" + File.separator;
		assertTrue(WCPSessionManager.initialize(new Filter()));
		WMSServer.start(home.getPath());
		Logger.getLogger(StatsDB.class.getName()).addHandler(new Handler()
		{
			public void publish(LogRecord r)
			{
				stats.add(r.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		// Registered again now that the manager is initialized.
		WCPSessionManager.registerListener("dp", new Listener());
		WCPSessionManager.registerCBListener("dp", new WCPCBListener()
		{
			public void onNotify(String source, String ip, String data)
			{
				got.add("notify " + source + " " + ip + " " + data);
			}

			public void onError(String cluster, int dataType, String data, String reason)
			{
			}
		});
		// dp-pool sends to cluster wms-cluster and to context dp, where Listener receives.
		WCPDispatcher.createWCPConnPool("dp-pool", "wms", "wms", "wms-cluster", "dp");
	}

	private static String next() throws Exception
	{
		// Fails the test if nothing is queued within five seconds.
		String s = got.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", s);
		return s;
	}

	private static void awaitStat(String error) throws Exception
	{
		for (String s; (s = stats.poll(5, TimeUnit.SECONDS)) != null;)
		{
			// StatsDB writes error=NAME(code), so the opening bracket ends the match.
			if (s.contains("error=" + error + "("))
			{
				return;
			}
		}
		fail("not recorded: " + error);
	}

	private static void send(String data, String... headers) throws Exception
	{
		Hashtable<String, String> h = new Hashtable<String, String>();
		for (int i = 0; i + 1 < headers.length; i += 2)
		{
			h.put(headers[i], headers[i + 1]);
		}
		// Every send forwards data type 5 to dp-pool at this IP, with headers given as name, value
		// pairs.
		WCPDispatcher.frwdData("dp-pool", IP, 5, data.getBytes("UTF-8"), h);
	}

	@Test
	public void a_listenerGetsDataOfItsContext() throws Exception
	{
		assertFalse(registeredEarly);
		assertEquals("WCPSessionManager Not Initialized", cbEarly.getMessage());
		WCPDispatcher.sendDataToDc("dp-pool", 5, "hello", "dc1", null, null);
		String msg = next();
		// false because without an rkey header no rkey filter ran.
		assertTrue(msg, msg.startsWith("msg 5 hello false " + IP + ":"));
		// The session id after the last colon names a live connection.
		assertTrue(WCPSessionManager.hasConnection(msg.substring(msg.lastIndexOf(':') + 1)));
	}

	@Test
	public void b_filterDropsPassesAndRedirects() throws Exception
	{
		// The filter drops d1; that after arrives as the next message shows nothing of d1 came
		// through.
		send("d1", "rkey", "drop");
		send("after");
		assertEquals("filter drop 0 null", next());
		assertTrue(next().startsWith("msg 5 after false"));

		send("p1", "rkey", "pass");
		assertEquals("filter pass 0 null", next());
		assertTrue(next().startsWith("msg 5 p1 true"));

		// When both headers are given, the rkeys list is filtered and the single rkey is never
		// seen.
		send("t1", "rkeys", HttpDataWraper.getString(new ArrayList<String>(Arrays.asList("a", "b"))), "rkey", "ignored");
		assertEquals("filter [a, b] 0 null", next());
		// The redirected copy comes back with count 1 and this IP as its path, then passes.
		assertEquals("filter [a, b] 1 " + IP, next());
		assertTrue(next().startsWith("msg 5 t1 true"));

		stats.clear();
		send("olddrop");
		send("boom");
		send("after");
		// olddrop and boom never reach the listener, so after is the next message.
		assertTrue(next().startsWith("msg 5 after false"));
		awaitStat("EXCEPTION_IN_DATA_FILTER");
	}

	@Test
	public void c_forwardGoesOnThenIsHandledHere() throws Exception
	{
		Hashtable frwdinfo = new Hashtable();
		frwdinfo.put("mode", "once");
		// once is forwarded one hop, comes back as local, and is then delivered to the listener.
		WCPDispatcher.frwdData("dp-pool", IP, 5, "f1".getBytes("UTF-8"), frwdinfo, null);
		assertEquals("fwd once", next());
		assertEquals("fwd local", next());
		assertTrue(next().startsWith("msg 5 f1 false"));
	}

	@Test
	public void d_callbackNotifyReachesSendingPool() throws Exception
	{
		WCPDispatcher.sendDataToDc("dp-pool", 5, "ping", "dc1", null, null);
		String msg = next();
		// The source of the received message, IP and session id, addresses the notify back to the
		// sending pool's CB listener.
		WCPDispatcher.sendCBNotifyData(msg.substring(msg.lastIndexOf(' ') + 1), 6, "pong");
		assertEquals("notify dp-pool " + IP + " pong", next());
		try
		{
			// An unknown session id is refused with an exception.
			WCPDispatcher.sendCBNotifyData(IP + ":nosuchsid", 6, "x");
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("No Valid Session Present"));
		}
	}

	@Test
	public void e_idbCallbackReachesPoolListener() throws Exception
	{
		// A pool with uri idb and context idbctx whose IDB callback listener records the context,
		// the IPs and the payload.
		new WCPConnPoolConfig("idbconnpool", "wms", "wms", "wms-cluster").setURI("idb").setContext("idbctx").forceCreateMinConnections(true)
				.setIDBCBListener(new WCPIDBCBListener()
				{
					public void onNotify(String context, String ip, String sourceIp, byte[] data)
					{
						got.add("idb " + context + " " + ip + " " + sourceIp + " " + new String(WCPPacketizer.getPacket(data).getPayLoadData()));
					}
				}).create();
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("x-req-source-ip", IP);
		h.put("x-req-source-cluster", "wms-cluster");
		// The source IP and cluster come from the packet headers; the listener sees the source as
		// IP:idbcbnotify.
		WCPSessionManager.sendIDBCBPacket(WCPPacketizer.getPacketFromData(-1, 13, 0, h, 3, "idbdata"));
		assertEquals("idb idbctx " + IP + " " + IP + ":idbcbnotify idbdata", next());
	}

	@Test
	public void f_sessionsShownAndGoneWhenSenderCloses() throws Exception
	{
		TestServers.Remote dc2 = new TestServers.Remote(TestServers.home("dc2", "dc1", "127.0.0.2", port, "wms-cluster=127.0.0.1@dc1"));
		try
		{
			assertTrue(dc2.run("idbloadtest operation=data count=1").contains("batch id"));
			for (int i = 0; i < 50 && !WCPSessionManager.getStatus().get("wcp").get("wms-cluster").contains("127.0.0.2"); i++)
			{
				Thread.sleep(100);
			}
			// The detailed status counts sessions per cluster, IP and pool, here one session from
			// idb-load-test-pool.
			assertEquals(Integer.valueOf(1), WCPSessionManager.getDetailedStatus().get("wcp").get("wms-cluster").get("127.0.0.2").get("idb-load-test-pool"));
		}
		finally
		{
			dc2.stop();
		}
		// Once the sender's process ends, its IP leaves the status and only this server remains.
		for (int i = 0; i < 50 && WCPSessionManager.getStatus().get("wcp").get("wms-cluster").contains("127.0.0.2"); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(IP), WCPSessionManager.getStatus().get("wcp").get("wms-cluster"));
	}

	@Test
	public void g_redirectGrowsPathAndCount() throws Exception
	{
		send("r1", "rkey", "redirect");
		assertEquals("filter redirect 0 null", next());
		assertEquals("filter redirect 1 " + IP, next());
		// Each redirect adds this IP to the path, going from null to IP to IP,IP; count 2 passes.
		assertEquals("filter redirect 2 " + IP + "," + IP, next());
		assertTrue(next().startsWith("msg 5 r1 true"));
	}

	@Test
	public void h_fifthHopIsRefused() throws Exception
	{
		Hashtable frwdinfo = new Hashtable();
		frwdinfo.put("mode", "loop");
		// loop mode keeps forwarding, so handleForward runs five times and then onError reports
		// the limit.
		WCPDispatcher.frwdData("dp-pool", IP, 5, "h1".getBytes("UTF-8"), frwdinfo, null);
		for (int i = 0; i < 5; i++)
		{
			assertEquals("fwd loop", next());
		}
		assertEquals("err h1 Forward count exceeds", next());
		// No further forward or delivery follows.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void i_noListenerFallsBackToDefault() throws Exception
	{
		stats.clear();
		// Context nolistener has no listener, so its data falls to the default listener and is
		// seen only as a stat.
		WCPDispatcher.createWCPConnPool("nl-pool", "wms", "wms", "wms-cluster", "nolistener");
		WCPDispatcher.sendDataToDc("nl-pool", 5, "lost", "dc1", null, null);
		awaitStat("DEFAULT_LISTENER_ON_MESSAGE");
		Hashtable<String, String> seeds = new Hashtable<String, String>();
		seeds.put("127.0.0.3", "dc1");
		new WCPConnPoolConfig("dead-pool", "wms", "wms", "dead").setContext("nolistener").setSeedsMap(seeds).create();
		WCPDispatcher.sendDataToDc("dead-pool", 5, "x", "dc1", null, null);
		awaitStat("DEFAULT_LISTENER_ON_ERROR");
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void j_lastSessionOfIpRemovesIt() throws Exception
	{
		String ip = "127.0.0.9", rs = "wcp|t-src|" + ip + "|t-pool";
		// Two sessions, t-1 and t-2, are registered directly under one stream key built as
		// wcp|source|ip|pool.
		WCPSessionManager.registerStream(rs, "wcp", "t-src", ip, "t-pool", "ctx", "t-1", new WCPConnection(null, ip, 0, "t-1", null));
		WCPSessionManager.registerStream(rs, "wcp", "t-src", ip, "t-pool", "ctx", "t-2", new WCPConnection(null, ip, 0, "t-2", null));
		try
		{
			// A session id that is already registered is refused.
			WCPSessionManager.registerStream(rs, "wcp", "t-src", ip, "t-pool", "ctx", "t-1", new WCPConnection(null, ip, 0, "t-1", null));
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("already registered"));
		}
		assertEquals(Integer.valueOf(2), WCPSessionManager.getDetailedStatus().get("wcp").get("t-src").get(ip).get("t-pool"));
		assertTrue(WCPSessionManager.unRegisterStream(rs, "wcp", "t-src", ip, "t-pool", "ctx", "t-1"));
		assertEquals(Integer.valueOf(1), WCPSessionManager.getDetailedStatus().get("wcp").get("t-src").get(ip).get("t-pool"));
		assertTrue(WCPSessionManager.unRegisterStream(rs, "wcp", "t-src", ip, "t-pool", "ctx", "t-2"));
		// Removing the last session of the IP removes the source entry and the connection.
		assertFalse(WCPSessionManager.getStatus().get("wcp").containsKey("t-src"));
		assertFalse(WCPSessionManager.hasConnection("t-2"));
	}

	@Test
	public void k_metaPacketReachesEachPool() throws Exception
	{
		WCPMetaListener meta = (context, source, dataType, data) -> got.add("meta " + context + " " + source + " " + dataType + " " + data);
		// Null is refused, the first listener is kept and a second is refused, so the second
		// listener's text never arrives.
		assertFalse(WCPSessionManager.registerMetaListener(null));
		assertTrue(WCPSessionManager.registerMetaListener(meta));
		assertFalse(WCPSessionManager.registerMetaListener((context, source, dataType, data) -> got.add("second listener")));
		for (String data : new String[] {"seeds-v2", "seeds-v3"})
		{
			// The returned count says how many deliveries to wait for; here there is one per
			// context, dp and nolistener, the latter from the pool made in i_.
			int told = WCPSessionManager.sendMetaPacketToAll(5, data, "wcp");
			ArrayList<String> metas = new ArrayList<String>();
			for (int i = 0; i < told; i++)
			{
				metas.add(next());
			}
			// Sorted because the two contexts may be told in either order.
			Collections.sort(metas);
			assertEquals(Arrays.asList("meta dp " + IP + " 5 " + data, "meta nolistener " + IP + " 5 " + data), metas);
		}
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}
}
