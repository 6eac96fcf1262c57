/*
 * Tests write runtime commands to dc1's standard input and grep the kept output of both processes
 * for the lines the stubs print: CBSERVER--> on dc2 and SCN--> on dc1. Methods run in name order
 * because later ones change shared state: c stops dc2 and then resumes it, e stops dc2 for good,
 * and the AfterClass method stops both.
 */
package com.adventnet.wms.servercommon.components.scn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.servercommon.TestServers;
import com.adventnet.wms.servercommon.WMSServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NotificationEngine sending events through CallBackExecutorService: dc1 runs the engine, dc2 plays
 * the callback server, each in its own JVM driven through standard input. Covers the answered
 * event (preProcess then onSuccess), one event at a time per prd, retries ending in onTimeout, an
 * unknown category or listener, and sends that fail with the callback server gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScnServersTest {
	/**
	 * Package prefix of the stub classes named in the servers' conf files.
	 */
	private static final String STUB = "com.adventnet.wms.servercommon.components.scn.stub.";
	private static Server dc1, dc2;

	/** A server process whose output (log included) is kept line by line. */
	static class Server {
		final Process process;
		final PrintWriter in;
		/**
		 * The reader thread fills this list and the tests read it, so both lock on it.
		 */
		final List<String> lines = new ArrayList<String>();

		Server(File home) throws Exception {
			// The child uses this JVM's java binary and classpath, with the server home as its
			// only argument.
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), WMSServer.class.getName(), home.getPath());
			// stderr is merged into stdout, so log lines land in lines too.
			process = pb.redirectErrorStream(true).start();
			in = new PrintWriter(process.getOutputStream(), true);
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			// The constructor returns only after the started line appears within 20 s; otherwise
			// await's assert fails.
			await("[WMSServer][started]", 1, 20);
		}

		List<String> grep(String text) {
			List<String> found = new ArrayList<String>();
			synchronized (lines) {
				for (String line : lines) {
					if (line.contains(text)) {
						found.add(line);
					}
				}
			}
			return found;
		}

		List<String> await(String text, int count, int secs) throws Exception {
			for (int i = 0; i < secs * 10 && grep(text).size() < count; i++) {
				Thread.sleep(100);
			}
			// The count must match exactly, so extra matches fail too; the lines found become the
			// failure message.
			assertEquals(String.valueOf(grep(text)), count, grep(text).size());
			return grep(text);
		}

		/** Sends a signal (STOP, CONT) to the process. */
		void signal(String name) throws Exception {
			new ProcessBuilder("kill", "-" + name, Long.toString(process.pid())).start().waitFor();
		}

		void stop() throws Exception {
			// The process is resumed first, so one that a test left stopped can act on destroy.
			signal("CONT");
			process.destroy();
			process.waitFor();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		int port = TestServers.freePort();
		String seeds = "wms-cluster=127.0.0.1@dc1,127.0.0.2@dc2\nrserver-api=127.0.0.2@dc1";
		dc2 = new Server(TestServers.home("dc2", "dc1", "127.0.0.2", port, seeds, "wcpservlets.conf", "scn/sendcbtoals=" + STUB + "CallBackServerServlet\n"));
		dc1 = new Server(TestServers.home("dc1", "dc2", "127.0.0.1", port, seeds, "runtime.conf", "servicecb=" + STUB + "ServiceCBRuntime\n",
				"servicecb/servicecb.conf", "vs,scannerlistener=1,3," + STUB + "ScannerListener,1,2\n"));
	}

	@AfterClass
	public static void stop() throws Exception {
		dc1.stop();
		dc2.stop();
	}

	private static void send(String prd, String data) {
		dc1.in.println("servicecb category=vs listener=scannerlistener prd=" + prd + " data=" + data);
	}

	private static String nfid(String line) {
		// Takes the text between the first nfid= and the next ], so [nfid=abc][retry=1] gives abc.
		return line.split("nfid=")[1].split("]")[0];
	}

	@Test
	public void a_eachEventPreProcessedThenAnswered() throws Exception {
		for (int i = 0; i < 3; i++) {
			send("p1", "hello" + i);
		}
		dc2.await("CBSERVER--> delivered [category=vs][listener=scannerlistener][prd=p1]", 3, 10);
		dc1.await("onSuccess [category=vs][listener=scannerlistener][prd=p1]", 3, 10);
		for (int i = 0; i < 3; i++) {
			String success = dc1.grep("[code=200] response=delivered hello" + i).get(0);
			List<String> outcomes = dc1.grep("SCN--> ");
			// Only the SCN lines with this event's nfid remain, and they must be its preProcess
			// first and then its onSuccess.
			outcomes.removeIf(line -> !line.contains(nfid(success)));
			assertEquals(2, outcomes.size());
			assertTrue(outcomes.get(0), outcomes.get(0).contains("SCN--> preProcess"));
			assertEquals(success, outcomes.get(1));
		}
	}

	@Test
	public void b_oneSlotPerPrd() throws Exception {
		for (int i = 0; i < 10; i++) {
			send("p2", "e" + i);
		}
		send("p3", "other");
		List<String> delivered = dc2.await("[prd=p2]", 10, 20);
		for (int i = 0; i < 10; i++) {
			// With one event in flight per prd, dc2 must see the p2 events in the order they were
			// sent.
			assertTrue(delivered.get(i), delivered.get(i).contains("data=e" + i + " "));
		}
		dc1.await("onSuccess [category=vs][listener=scannerlistener][prd=p2]", 10, 10);
		List<String> lines = dc1.grep("SCN--> ");
		int other = -1, last = -1;
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).contains("onSuccess [category=vs][listener=scannerlistener][prd=p3]")) {
				other = i;
			}
			if (lines.get(i).contains("preProcess [category=vs][listener=scannerlistener][prd=p2]")) {
				last = i;
			}
		}
		// other is the index of p3's onSuccess and last is the index of the final p2 preProcess;
		// p3 must finish before p2's last event is preProcessed.
		assertTrue("p3 waited behind p2", other >= 0 && other < last);
	}

	@Test
	public void c_retriedThenTimedOut() throws Exception {
		// A stopped (not killed) callback server keeps its connection but answers nothing.
		dc2.signal("STOP");
		send("p4", "lost");
		List<String> timeout = dc1.await("onTimeout [category=vs][listener=scannerlistener][prd=p4]", 1, 30);
		// Three preProcess calls with three distinct nfids show that each retry is a fresh send,
		// and the onTimeout line carries retry 3 and code 408.
		assertTrue(timeout.get(0), timeout.get(0).contains("[retry=3][code=408]"));
		List<String> tries = dc1.grep("preProcess [category=vs][listener=scannerlistener][prd=p4]");
		assertEquals(3, tries.size());
		assertEquals(3, tries.stream().map(ScnServersTest::nfid).distinct().count());
		dc2.signal("CONT");
	}

	@Test
	public void d_mistakesAreLogged() throws Exception {
		dc1.in.println("servicecb category=nosuch listener=scannerlistener prd=p5 data=x");
		dc1.in.println("servicecb category=vs listener=nosuch prd=p5 data=x");
		dc1.await("not registered", 2, 10);
		// Both unknown names log "not registered" and never reach the listener, so no [prd=p5]
		// line appears.
		assertEquals(0, dc1.grep("[prd=p5]").size());
	}

	@Test
	public void e_failedSendsFreeTheirSlot() throws Exception {
		dc2.stop();
		Thread.sleep(500);
		for (int i = 0; i < 3; i++) {
			send("p6", "down" + i);
		}
		// With dc2 gone, each send fails; since p6 has one slot, seeing all three preProcessed
		// within 5 s means each failure freed that slot.
		dc1.await("preProcess [category=vs][listener=scannerlistener][prd=p6]", 3, 5);
	}
}
