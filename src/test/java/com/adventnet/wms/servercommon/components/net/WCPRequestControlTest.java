/*
 * Starts one server in this JVM and drives it through WCPDispatcher and WCPSessionManager. The
 * server gets a generated PKCS12 key store, echoing, failing and silent servlets, a redirecting
 * filter and a listener on context test/data. Requests leave through a pool and reach a servlet on
 * this same server. Their outcome comes back to a Calls listener, whose queue the test polls with
 * a five-second limit. Data packets sent to dc1 end up in the static queue received, which every
 * data test reads. Pool "main" is created only once the server is running.
 */
package com.adventnet.wms.servercommon.components.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TestServers;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.stub.ApiClient;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests, control, meta, API sessions and pool settings on one server in this JVM (127.0.0.1,
 * plain and SSL port) through its self connection; the API client stand-in connects from 127.0.0.3.
 */
public class WCPRequestControlTest
{
	/**
	 * Its four parts match the four keys, in the same order, that sessions walks in
	 * getDetailedStatus. A response id "sid&" plus this source therefore names pool main's
	 * sessions on 127.0.0.1.
	 */
	private static final String MAIN_SOURCE = "wcp|wms-cluster|127.0.0.1|main";
	/**
	 * Filled by the test/data listener with "source data" entries, or "error data reason" entries.
	 * It is static and never cleared, so a test that leaves packets unread would hand them to the
	 * next reader.
	 */
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * Plain port written into wcp.conf; apiSessions connects the client to it.
	 */
	private static int port;

	/**
	 * Replies 200 with the request data as the body and header x-echo set to yes; requests checks
	 * both.
	 */
	public static class Echo implements WCPServlet
	{
		public void wcpService(WCPRequest req, WCPResponse res) throws Exception
		{
			res.setResponseCode(200);
			res.setResponseStr(req.getData());
			res.addHeader("x-echo", "yes");
			res.sendResponse();
		}
	}

	/**
	 * The exception reaches the caller as "error 500 ServletException".
	 */
	public static class Fail implements WCPServlet
	{
		public void wcpService(WCPRequest req, WCPResponse res) throws Exception
		{
			throw new Exception("broken servlet");
		}
	}

	/**
	 * Never calls sendResponse, so the caller hears back only through its timeout (408) or a reply
	 * the test builds with answer.
	 */
	public static class Silent implements WCPServlet
	{
		public void wcpService(WCPRequest req, WCPResponse res)
		{
		}
	}

	/** Redirects a request with rkey "fwd" once, through pool main to 127.0.0.1. */
	public static class RedirectFilter extends WCPFilter
	{
		public boolean doFilterForData(String context, String source, int dataType, String data)
		{
			return true;
		}

		public boolean doFilterForRequest(WCPRequest request, WCPResponse response)
		{
			return true;
		}

		/**
		 * The count == 0 check means the redirected request is passed on as is, so it arrives with
		 * x-redirection-count 1.
		 */
		public WCPFilterResponse doRKeyFilterForRequest(String uri, String rkey, int count, String path)
		{
			return "fwd".equals(rkey) && count == 0 ? WCPFilterResponse.redirect("main", "127.0.0.1") : null;
		}
	}

	/**
	 * Each callback is turned into "ok|error code data". next returns null after five seconds
	 * without one, so a missing callback fails as a mismatch against null.
	 */
	private static class Calls implements WCPResponseCBListener
	{
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

		public void onResponse(WCPRequest req, WCPResponse res)
		{
			got.add("ok " + res.getResponseCode() + " " + res.getResponseData());
		}

		public void onError(WCPRequest req, WCPResponse res)
		{
			got.add("error " + res.getResponseCode() + " " + res.getResponseData());
		}

		String next() throws Exception
		{
			return got.poll(5, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// The key store file goes into a fresh temporary directory, so runs do not share it.
		String ks = new File(Files.createTempDirectory("wcpssl").toFile(), "ks.p12").getPath();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "wcp", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// One file serves as both key store and trust store, so the SSL pool in poolConnections
		// accepts the server's self-signed certificate.
		for (String store : new String[] { "keyStore", "trustStore" })
		{
			System.setProperty("javax.net.ssl." + store, ks);
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
		port = TestServers.freePort();
		File home = TestServers.home("dc1", "dc2", "127.0.0.1", port, "wms-cluster=127.0.0.1@dc1",
				"wcp.conf", "serverip=127.0.0.1\nport=" + port + "\nsslport=" + TestServers.freePort() + "\nsecret=test-secret\n",
				"wcpservlets.conf", "test/echo=" + Echo.class.getName() + "\ntest/fail=" + Fail.class.getName() + "\ntest/silent=" + Silent.class.getName() + "\n");
		// the program that loads WCP hands its filter in before the server starts
		ServerUtil.serverHome = home.getPath();
		// The trailing separator is part of the value.
		ServerUtil.dataHome = home.getPath() + File.separator + "data" + File.separator;
		WCPSessionManager.initialize(new RedirectFilter());
		WMSServer.start(home.getPath());
		// Pools "pause" and "reconnect" set context test/data, so their packets arrive here as
		// "remoteIp:sid data".
		WCPSessionManager.registerListener("test/data", new WCPListener()
		{
			public void onMessage(String source, int dataType, String data)
			{
				received.add(source + " " + data);
			}

			public void onError(String cluster, int dataType, String data, String reason)
			{
				received.add("error " + data + " " + reason);
			}

			public Hashtable handleForward(String source, Hashtable frwdinfo)
			{
				return null;
			}
		});
		// Uses the default self connection. poolConnections shows that a pool without it cannot
		// send.
		new WCPConnPoolConfig("main", "wms", "wms", "wms-cluster").create();
	}

	private static WCPRequest request(String uri, String data, long timeOutMillis)
	{
		WCPRequest req = new WCPRequest(uri);
		req.setData(data);
		// A value of 0 or less leaves the request's own timeout unset.
		if (timeOutMillis > 0)
		{
			req.setTimeOutInMillis(timeOutMillis);
		}
		return req;
	}

	private static String call(String pool, WCPRequest req) throws Exception
	{
		Calls calls = new Calls();
		WCPDispatcher.sendRequest(pool, req, calls);
		return calls.next();
	}

	/** Answers req as a servlet would, to the given response id. */
	private static void answer(String resId, WCPRequest req, String body) throws Exception
	{
		// The first argument ends with req's own id, which ties this reply to the pending request.
		// resId picks the route back, in the forms that responseIdForms tests.
		WCPResponse res = new WCPResponse("wms-cluster@127.0.0.1@x@" + req.getReqId(), resId);
		res.setResponseCode(200);
		res.setResponseStr(body);
		res.sendResponse();
	}

	private static void send(String pool, String data) throws Exception
	{
		// Sends data type 1 to dc1 and leaves the last two arguments null.
		WCPDispatcher.sendDataToDc(pool, 1, data, "dc1", null, null);
	}

	/** "ip:sid data" of the next data packet the listener got. */
	private static String[] next() throws Exception
	{
		String got = received.poll(5, TimeUnit.SECONDS);
		// A timeout (null) or a listener error entry fails here. A match then splits into
		// ["ip:sid", data], so data must contain no spaces.
		assertTrue(got != null && !got.startsWith("error"));
		return got.split(" ");
	}

	private static int sessions(String pool)
	{
		Integer n = WCPSessionManager.getDetailedStatus().get("wcp").get("wms-cluster").get("127.0.0.1").get(pool);
		return n == null ? 0 : n;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Checks up to 50 times, 100 ms apart, about five seconds. The last assert makes a
		// condition that never holds fail the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void requests() throws Exception
	{
		Calls calls = new Calls();
		// The callback fires as well as the future completing, so the same response is checked
		// both ways.
		WCPResponse res = WCPDispatcher.sendRequest("main", request("test/echo", "hi", 0), calls).get(5, TimeUnit.SECONDS);
		assertEquals("yes", res.getHeader("x-echo"));
		assertEquals("ok 200 hi", calls.next());
		assertEquals("error 404 ServletNotFound", call("main", request("test/none", "x", 0)));
		assertEquals("error 500 ServletException", call("main", request("test/fail", "x", 0)));
		// With 300 ms and Silent, the dispatcher's own timeout produces 408.
		assertEquals("error 408 request_timeout", call("main", request("test/silent", "x", 300)));
		WCPRequest req = request("test/echo", "moved", 0);
		// rkey "fwd" makes RedirectFilter send the request once more through pool main to
		// 127.0.0.1.
		req.addHeader("rkey", "fwd");
		// A null listener is accepted; the result is read only from the future.
		res = WCPDispatcher.sendRequest("main", req, null).get(5, TimeUnit.SECONDS);
		assertEquals("moved", res.getResponseData());
		assertEquals("1", res.getHeader("x-redirection-count"));
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		// An IP queue size of 2 is smaller than the five packets sent while paused.
		new WCPConnPoolConfig("pause", "wms", "wms", "wms-cluster").setURI("pausetest").setContext("test/data").setIpQueueSize(2).create();
		send("pause", "d0");
		String sid = next()[0].split(":")[1];
		// Returns 1 for the single pausetest session.
		assertEquals(1, WCPSessionManager.pauseDataStream("pausetest"));
		assertTrue(WCPSessionManager.isPaused("pausetest"));
		// Lets d0's acknowledgement finish before more data goes out on the paused session.
		waitFor(() -> !WCPARModule.isAckPending(sid));
		for (int i = 1; i <= 5; i++)
		{
			send("pause", "d" + i);
		}
		// None of d1 to d5 arrive within 300 ms while paused.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(1, WCPSessionManager.resumeDataStream("pausetest"));
		send("pause", "d6");
		// After resume, d1 to d6 all arrive in order, even though five packets were held against a
		// queue size of 2.
		for (int i = 1; i <= 6; i++)
		{
			assertEquals("d" + i, next()[1]);
		}
	}

	@Test
	public void apiSessions() throws Exception
	{
		BlockingQueue<String> printed = new LinkedBlockingQueue<String>();
		// The anonymous PrintStream catches each line the client prints and drops all other
		// output.
		ApiClient api = new ApiClient(new PrintStream(OutputStream.nullOutputStream())
		{
			public void println(String line)
			{
				printed.add(line);
			}
		});
		String sid = api.connect("127.0.0.3", "127.0.0.1", port, "myapi", "prd1");
		assertEquals(Arrays.asList("127.0.0.3"), WCPSessionManager.getStatus().get("api").get("myapi-prd1"));
		// Counts nest as prd, then client IP, then sessions.
		assertEquals("{prd1={127.0.0.3=1}}", WCPSessionManager.getAPISessionCount().toString());
		// The count for "api" is 0 here, yet isPaused still reports true afterwards.
		assertEquals(0, WCPSessionManager.pauseDataStream("api"));
		assertTrue(WCPSessionManager.isPaused("api"));
		WCPSessionManager.resumeDataStream("api");
		assertFalse(WCPSessionManager.isPaused("api"));
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("why", "test");
		WCPSessionManager.sendControlDataToApi("127.0.0.3", 1, headers);
		// Control type 1 reaches the client printed as PAUSE, with the headers it was sent.
		assertEquals("control PAUSE headers={why=test}", printed.poll(5, TimeUnit.SECONDS));
		waitFor(() -> !WCPARModule.isAckPending(sid));
		// the prd argument is matched against the session's source, apiName-prd
		assertEquals(1, WCPSessionManager.notifySeedsChangeToAPI("s1"));
		// Narrowing by source, then by source and IP, still reaches the same one session, so each
		// call returns 1.
		assertEquals(1, WCPSessionManager.notifySeedsChangeToAPI("s2", "myapi-prd1"));
		assertEquals(1, WCPSessionManager.notifySeedsChangeToAPI("s3", "myapi-prd1", "127.0.0.3"));
		for (String seeds : new String[] { "s1", "s2", "s3" })
		{
			assertEquals("meta type=1 data=" + seeds, printed.poll(5, TimeUnit.SECONDS));
		}
		// An unknown source or an empty IP throws instead of returning 0.
		assertThrows(Exception.class, () -> WCPSessionManager.notifySeedsChangeToAPI("s4", "prd9"));
		assertThrows(Exception.class, () -> WCPSessionManager.sendControlDataToApi("", 1, null));
		api.close();
		// Closing the client brings totalsessions for prd1 back to 0.
		waitFor(() -> WCPSessionManager.getAPISessionCount("prd1").get("totalsessions") == 0);
	}

	@Test
	public void poolSettings() throws Exception
	{
		// The response handler pool is set to core 1, max 1, shown in the info as "1-1".
		WCPConnPoolConfig config = new WCPConnPoolConfig("settings", "wms", "wms", "wms-cluster").setMinConnPerIp(2).setMaxConnPerIp(3)
				.forceCreateMinConnections(true).setResponseHandlerPoolSize(1, 1);
		assertEquals(1, config.create());
		Hashtable<String, String> info = config.getInfo();
		// LB_Tech reads roundrobin although none was set.
		assertEquals("settings|roundrobin|2|3|1-1", info.get("PoolName") + "|" + info.get("LB_Tech") + "|" + info.get("Min ConnectionPerIp") + "|"
				+ info.get("Max ConnectionPerIp") + "|" + info.get("ResponseHandler Core-Max PoolSize"));
		// A config without a cluster reports RemoteCluster as the string "null", not a missing
		// entry.
		assertEquals("null", new WCPConnPoolConfig("nocluster", "wms", "wms").getInfo().get("RemoteCluster"));
		// Forced minimum connections open two sessions without any traffic.
		waitFor(() -> sessions("settings") == 2);
		// Lowering the max per IP on a live pool closes sessions down to one.
		config.updateMaxConnPerIp(1);
		waitFor(() -> sessions("settings") == 1);
		config.updateLBTechnique("random");
		// the one response handler thread is held by a listener, so the second response waits
		// until the live pool may grow
		CountDownLatch release = new CountDownLatch(1);
		WCPDispatcher.sendRequest("settings", request("test/echo", "first", 0), new Calls()
		{
			public void onResponse(WCPRequest req, WCPResponse res)
			{
				try
				{
					release.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		Calls second = new Calls();
		WCPDispatcher.sendRequest("settings", request("test/echo", "second", 0), second);
		// The only handler thread is still blocked in the first listener, so nothing arrives
		// within 500 ms.
		assertNull(second.got.poll(500, TimeUnit.MILLISECONDS));
		// Raising the max to 2 lets the second response through.
		config.setResponseHandlerMaxPoolSize(2);
		assertEquals("ok 200 second", second.next());
		// Frees the first listener's thread so it does not outlive the test.
		release.countDown();
	}

	@Test
	public void poolConnections() throws Exception
	{
		new WCPConnPoolConfig("noself", "wms", "wms", "wms-cluster").disableSelfConnection().create();
		assertThrows(Exception.class, () -> WCPDispatcher.sendRequest("noself", request("test/echo", "x", 0), null));
		new WCPConnPoolConfig("ssl", "wms", "wms", "wms-cluster").enableSSL().create();
		// Goes over the SSL port using the key store set up in start.
		assertEquals("ok 200 over ssl", call("ssl", request("test/echo", "over ssl", 0)));
		// The provider hands out a foreign token and rejects every token, with one add retry.
		// Sending through this pool throws.
		new WCPConnPoolConfig("badsecret", "wms", "wms", "wms-cluster").setMaxDataAddRetryCount(1).registerAccessTokenProvider(new AccessTokenProvider()
		{
			public String getAccessToken(String serverType)
			{
				return "token-of-another-secret";
			}

			public boolean verifyAccessToken(String serverType, String token)
			{
				return false;
			}
		}).create();
		assertThrows(Exception.class, () -> WCPDispatcher.sendRequest("badsecret", request("test/echo", "x", 0), null));
	}

	@Test
	public void responseIdForms() throws Exception
	{
		// "sid&reqSource" with its session gone: another session of that reqSource gets it
		Calls calls = new Calls();
		WCPRequest req = request("test/silent", "x", 0);
		// Silent never replies, so the only answer is the one built below.
		WCPDispatcher.sendRequest("main", req, calls);
		answer("gone&" + MAIN_SOURCE, req, "fallback");
		assertEquals("ok 200 fallback", calls.next());
		// "remoteIp@sid" with its session gone: nothing is sent
		req = request("test/silent", "x", 1000);
		WCPDispatcher.sendRequest("main", req, calls);
		answer("127.0.0.1@gone", req, "lost");
		assertEquals("error 408 request_timeout", calls.next());
	}

	@Test
	public void timeouts() throws Exception
	{
		Calls calls = new Calls();
		WCPRequest req = request("test/silent", "x", 300);
		WCPDispatcher.sendRequest("main", req, calls);
		assertEquals("error 408 request_timeout", calls.next());
		// This answer comes after the 408 has already been delivered.
		answer("gone&" + MAIN_SOURCE, req, "late");
		WCPDispatcher.sendRequest("main", request("test/echo", "fast", 300), calls);
		assertEquals("ok 200 fast", calls.next());
		// Neither the late answer nor the 300 ms timer of the already answered "fast" request
		// causes a further callback.
		assertNull(calls.got.poll(600, TimeUnit.MILLISECONDS));
	}

	@Test
	public void reconnectControl() throws Exception
	{
		new WCPConnPoolConfig("reconnect", "wms", "wms", "wms-cluster").setURI("reconnecttest").setContext("test/data").create();
		send("reconnect", "r0");
		String sid = next()[0].split(":")[1];
		// Control type 5 goes to the one reconnecttest session.
		assertEquals(1, WCPSessionManager.sendControlPacketToAll(5, "reconnecttest", null));
		// Waits until the acknowledgement is done and the old session is gone.
		waitFor(() -> !WCPARModule.isAckPending(sid) && !WCPSessionManager.hasConnection(sid));
		send("reconnect", "r1");
		String[] got = next();
		assertEquals("r1", got[1]);
		// The next packet arrives over a new session with a different sid.
		assertNotEquals(sid, got[0].split(":")[1]);
	}

	@Test
	public void controlDataReachesEachMatchingPool() throws Exception
	{
		// sessions of the first registry (registerStream without a reqSource), one pool key a cluster
		List<String> written = Collections.synchronizedList(new ArrayList<String>());
		for (String pool : new String[] { "first_a", "second_b", "third_c" })
		{
			// The fake connection records its sid instead of writing. The assertion expects that
			// sid to equal the pool key.
			WCPSessionManager.registerStream("oldreg", pool, "127.0.0.8", pool, new WCPConnection(null, "127.0.0.8", 0, pool, null)
			{
				public boolean writeData(WCPPacket packet)
				{
					return written.add(sid);
				}
			});
		}
		for (String cluster : new String[] { "first", "second", "third" })
		{
			// Each cluster is the part of one pool key before the underscore, passed with control
			// type 2 and registry oldreg.
			WCPSessionManager.sendControlData(cluster, null, 2, null, "oldreg");
		}
		// Sorting makes the check independent of write order; the result shows each connection
		// written exactly once.
		Collections.sort(written);
		assertEquals(Arrays.asList("first_a", "second_b", "third_c"), written);
	}

	@Test
	public void settersGuardedAfterCreation() throws Exception
	{
		WCPConnPoolConfig c = new WCPConnPoolConfig("guard", "wms", "wms", "wms-cluster").setLbTech("roundrobin");
		c.create();
		// Every setter throws WMSException once create has run.
		List<Callable> setters = Arrays.asList(() -> c.setContext("x"), () -> c.setLbTech("random"), () -> c.setURI("x"), () -> c.enableAR(true),
				() -> c.handleAsBB(true), () -> c.forceCreateMinConnections(true), () -> c.setArOpCode(2), () -> c.setCorePoolSize(2),
				() -> c.setMaxPoolSize(2), () -> c.setPort(1), () -> c.setIpQueueSize(1), () -> c.setAckQueueSize(1), () -> c.setMinConnPerIp(5),
				() -> c.setMaxConnPerIp(1), () -> c.setMaxDataPerConn(1), () -> c.setMaxDataAddRetryCount(1),
				() -> c.setSeedsMap(new Hashtable<String, String>()), () -> c.setCVDependent(true), () -> c.setIDBCBListener(null));
		for (Callable setter : setters)
		{
			assertThrows(WMSException.class, setter::call);
		}
		Map<String, String> info = c.getInfo();
		// The info still shows the values from before creation: roundrobin, min 1 and context
		// "default".
		assertEquals("roundrobin 1 default", info.get("LB_Tech") + " " + info.get("Min ConnectionPerIp") + " " + info.get("Context"));
	}

	/**
	 * Unlike Runnable, call may return the setter's result and throw checked exceptions;
	 * setter::call adapts it for assertThrows.
	 */
	private interface Callable
	{
		Object call() throws Exception;
	}
}
