/*
 * Checks CallBackExecutorService's rules inside one JVM. Recorder logs each callback into a shared
 * list. Unanswered is the callback endpoint, so no answer ever comes back on its own: each test
 * hands in the outcome itself, either a WCP error through CallBackWCPListener.onError or a 200
 * through ServiceMessageListener. All tests share one engine configuration set up once, so each
 * test uses its own prd and data to keep its records apart.
 */
package com.adventnet.wms.servercommon.components.scn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TestServers;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.scn.listener.ServiceMessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's rules, in this JVM: engines from servicecb.conf whose sends reach a callback
 * server (this server) that answers nothing, with responses handed in as the WCP side would.
 */
public class ScnRulesTest {
	/**
	 * Holds what initialize returned while servicecb.conf named only a listener class that cannot
	 * be loaded.
	 */
	private static boolean unloadable;
	/**
	 * Each callback is stored as "call category/prd data". This list is also the lock for
	 * preProcessed, because callbacks and tests reach both lists from different threads.
	 */
	private static final List<String> calls = new ArrayList<String>();
	private static final List<WMSServiceCBEvent> preProcessed = new ArrayList<WMSServiceCBEvent>();

	public static class Recorder implements CallBackListener {
		public boolean preProcess(WMSServiceCBEvent event) {
			record("preProcess", event);
			synchronized (calls) {
				preProcessed.add(event);
			}
			// Data starting with nopre makes preProcess refuse the event.
			return !event.getData().startsWith("nopre");
		}
		public void onSuccess(WMSServiceCBEvent event, String responseData) { record("onSuccess", event); }
		public void onFailure(WMSServiceCBEvent event) { record("onFailure", event); }
		public void onTimeout(WMSServiceCBEvent event) { record("onTimeout", event); }
		public void onNoCBRegistered(WMSServiceCBEvent event) { record("onNoCBRegistered", event); }
	}

	private static void record(String call, WMSServiceCBEvent event) {
		synchronized (calls) {
			calls.add(call + " " + event.getCategory() + "/" + event.getPrd() + " " + event.getData());
		}
	}

	/**
	 * Its empty body never answers, so no outcome arises unless a test hands one in.
	 */
	public static class Unanswered implements WCPServlet {
		public void wcpService(WCPRequest req, WCPResponse res) {
		}
	}

	@BeforeClass
	public static void engines() throws Exception {
		File home = TestServers.home("dc1", "dc2", "127.0.0.1", TestServers.freePort(), "rserver-api=127.0.0.1@dc1",
				"wcpservlets.conf", "scn/sendcbtoals=" + Unanswered.class.getName() + "\n", "servicecb/servicecb.conf", "bad,x=1,3,com.example.NoSuchListener,10,3\n");
		ServerUtil.serverHome = home.getPath();
		// initialize runs against the bad line alone; the file is rewritten before
		// WMSServer.start.
		unloadable = CallBackExecutorService.initialize();
		String recorder = Recorder.class.getName();
		// timeouts longer than the tests, so that only the responses handed in free a slot
		TestServers.write(home, "servicecb/servicecb.conf", "slots,l=2,3," + recorder + ",30,2\nplain,l=1,none," + recorder + "\ndflt,l=1,3," + recorder + "\n");
		WMSServer.start(home.getPath());
	}

	private static void send(String category, String prd, String data) {
		CallBackExecutorService.sendCBEvent(new WMSServiceCBEvent(category, "l", prd, data));
	}

	private static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls) {
				if (call.startsWith(prefix)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	/** The calls starting with prefix, a moment after count of them came (or 5 s passed). */
	private static List<String> await(String prefix, int count) throws Exception {
		// Polls every 100 ms for up to 5 s, then waits 300 ms more so that calls beyond the
		// expected count would show up too; with count 0, only that pause remains.
		for (int i = 0; i < 50 && calls(prefix).size() < count; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		return calls(prefix);
	}

	/** The event as the engine sent it (dispatch done), found by its data. */
	private static WMSServiceCBEvent sent(String data, String retry) throws Exception {
		for (int i = 0; i < 50; i++) {
			synchronized (calls) {
				for (WMSServiceCBEvent event : preProcessed) {
					// Data and retry count together pick out one particular send of an event.
					if (event.getData().equals(data) && retry.equals(event.getRetryCount())) {
						return event;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not sent: " + data + " retry " + retry);
	}

	/** What the WCP side hands the engine's CallBackWCPListener for a non-200 answer. */
	private static void answer(WMSServiceCBEvent event, String code, boolean responseEnabled) {
		// Rebuilds the request the engine sent, with the event's nfid, category and listener as
		// headers and the serialised event as data.
		WCPRequest req = new WCPRequest("scn/sendcbtoals");
		req.addHeader("nfid", event.getNfid());
		req.addHeader("category", event.getCategory());
		req.addHeader("listener", event.getListener());
		req.setData(HttpDataWraper.getString(event));
		WCPResponse res = new WCPResponse(null, null);
		res.setResponseCode(code);
		new CallBackWCPListener(responseEnabled).onError(req, res);
	}

	@Test
	public void unloadableListenerLeavesInitializeFalse() {
		assertFalse(unloadable);
	}

	@Test
	public void slotsArePerPrdAndFreedByTheCallbackResponse() throws Exception {
		send("slots", "a", "a1");
		send("slots", "a", "a2");
		send("slots", "a", "a3");
		send("slots", "b", "b1");
		// Two slots per prd: a3 has to wait, while b1 goes ahead on its own prd.
		assertEquals(2, await("preProcess slots/a", 2).size());
		assertEquals(1, await("preProcess slots/b", 1).size());
		WMSServiceCBEvent first = sent("a1", "1");
		first.setResponseCode("200");
		// The 200 arrives the way the callback server would send it, and freeing a1's slot lets a3
		// through to preProcess.
		new ServiceMessageListener().onMessage("127.0.0.1", 1, HttpDataWraper.getString(first));
		assertEquals(3, await("preProcess slots/a", 3).size());
		assertEquals("[onSuccess slots/a a1]", await("onSuccess slots/a", 1).toString());
	}

	@Test
	public void aSlotIsFreedWhenPreProcessSaysNo() throws Exception {
		send("slots", "n", "nopre1");
		send("slots", "n", "nopre2");
		send("slots", "n", "n3");
		assertEquals(2, await("preProcess slots/n", 2).size());
		// After the two nopre events take both slots, answering nopre1 with 500 lets n3 through.
		answer(sent("nopre1", "1"), "500", true);
		assertEquals(3, await("preProcess slots/n", 3).size());
	}

	@Test
	public void responseCodeChoosesTheOutcome() throws Exception {
		// 500 leads to onFailure, 501 to onNoCBRegistered, and 404 to no callback at all.
		String[] codes = {"500", "501", "404"};
		for (String code : codes) {
			send("slots", "c" + code, code);
			answer(sent(code, "1"), code, true);
		}
		assertEquals("[onFailure slots/c500 500]", await("onFailure", 1).toString());
		assertEquals("[onNoCBRegistered slots/c501 501]", await("onNoCBRegistered", 1).toString());
		assertEquals(0, await("on", 0).stream().filter(c -> c.contains("404")).count());
	}

	@Test
	public void timeoutsRetryUpToTheRetryCountWithNewNfids() throws Exception {
		send("slots", "r", "r");
		WMSServiceCBEvent event = sent("r", "1");
		String nfid = event.getNfid();
		for (String retry : new String[] {"1", "2", "3"}) {
			event = sent("r", retry);
			// 408 counts as a timeout: each one causes a resend with the next retry count and a
			// new nfid, and after the third send slots ends in onTimeout.
			answer(event, "408", true);
		}
		assertEquals(3, await("preProcess slots/r", 3).size());
		assertNotEquals(nfid, event.getNfid());
		assertEquals("[onTimeout slots/r r]", await("onTimeout slots/r", 1).toString());
		// dflt gives no retry count: 3 retries by default, so the fourth timeout is the last.
		send("dflt", "r", "d");
		for (String retry : new String[] {"1", "2", "3", "4"}) {
			answer(sent("d", retry), "408", true);
		}
		assertEquals(4, await("preProcess dflt/r", 4).size());
		assertEquals(1, await("onTimeout dflt/r", 1).size());
	}

	@Test
	public void withoutResponseThreadsOnlyTheSlotIsFreed() throws Exception {
		send("plain", "p", "p1");
		send("plain", "p", "p2");
		WMSServiceCBEvent event = sent("p1", "1");
		// The plain engine has no response threads, so its event goes out without responses
		// enabled.
		assertFalse(event.isResponseEnabled());
		assertEquals(1, await("preProcess plain/p", 1).size());
		answer(event, "408", false);
		// The 408 frees p1's only slot, so p2 goes out, but no onTimeout follows.
		assertEquals("[preProcess plain/p p1, preProcess plain/p p2]", await("preProcess plain/p", 2).toString());
		assertEquals(0, await("onTimeout plain", 0).size());
	}
}
