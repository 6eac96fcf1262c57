/*
 * Drives BQARModule through a hand-over of overflowed BufferedQueue files between two server homes
 * in temporary folders, and checks ARManager's status and which files remain on each side. The
 * module acts on whichever home ServerUtil's static serverHome and dataHome name, so the order of
 * calls matters: init(2) runs with dc2 current, then prepare and perform run with dc1 current, and
 * the files land in dc2's pool. In these tests 201 follows each failed or aborted run and 200
 * follows a complete one.
 */
package com.adventnet.wms.servercommon.components.queue;

import static org.junit.Assert.*;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.grid.ar.ARManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BQARModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are read when the instance is built, before any test switches homes, so restore can
	 * put them back.
	 */
	private final String home = ServerUtil.serverHome, data = ServerUtil.dataHome;

	@After
	public void restore() {
		ServerUtil.serverHome = home;
		ServerUtil.dataHome = data;
	}

	/** A server home whose ar.conf points at this machine and port; made the current one. */
	private File server(String name, int port) throws Exception {
		File dir = tmp.newFolder(name, "conf").getParentFile();
		try (FileWriter w = new FileWriter(new File(dir, "conf/ar.conf"))) {
			w.write("arip=" + WCPConfManager.getServerIp() + "\ngacport=" + port + "\n");
		}
		use(dir);
		return dir;
	}

	private static void use(File dir) {
		ServerUtil.serverHome = dir.getPath();
		ServerUtil.dataHome = dir.getPath() + File.separator;
	}

	private static ServerSocket loopback() throws Exception {
		// Port 0 picks a free port, and binding to the server ip matches the address that ar.conf
		// names.
		return new ServerSocket(0, 50, InetAddress.getByName(WCPConfManager.getServerIp()));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = loopback()) {
			return s.getLocalPort();
		}
	}

	/** Leaves count overflowed queue files in dc1's newbqueue/wcp/pool folder. */
	private static String overflow(File dc1, int count) {
		String dir = dc1 + "/newbqueue/wcp/pool";
		BufferedQueue q = new BufferedQueue(dir, "127.0.0.2", 0, false);
		for (int i = 0; i < count; i++) {
			q.add("data" + i);
		}
		return dir;
	}

	private static void waitForEnd() throws Exception {
		// Polls for about 5 s; if the state is still running it returns anyway, and the asserts
		// after it fail.
		for (int i = 0; i < 100 && "running".equals(BQInventory.getARStatus().get("State")); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void handsOverQueueFilesThenFailsWhenPeerIsGone() throws Exception {
		int port = freePort();
		BQARModule module = new BQARModule();
		File dc2 = server("dc2", port);
		module.init(2);
		File dc1 = server("dc1", port);
		String dir = overflow(dc1, 3);

		module.prepare();
		assertEquals(100, ARManager.getStatusCode());
		// The three items are equal in length, so one file's length times three is the estimated
		// total.
		assertEquals("Est Files - 3 (" + new File(dir).listFiles()[0].length() * 3 + " B)", ARManager.getStatusMessage());
		module.perform();
		waitForEnd();
		assertEquals(200, ARManager.getStatusCode());
		assertEquals("3/3", module.getProgress().get("Files"));
		assertEquals(0, new File(dir).list().length);
		BufferedQueue moved = new BufferedQueue(dc2 + "/newbqueue/wcp/pool", "127.0.0.2", 0, true);
		for (int i = 0; i < 3; i++) {
			assertEquals("data" + i, moved.get(1));
		}

		// an existing file at dc2 is not overwritten: dc1 keeps its copy
		new File(dc2 + "/newbqueue/wcp/pool/127.0.0.2_1.bq").createNewFile();
		use(dc1);
		overflow(dc1, 2);
		module.perform();
		waitForEnd();
		assertEquals(201, ARManager.getStatusCode());
		// _2 moves but _1 stays, because dc2 already has a file by that name; that clash is enough
		// to give 201.
		assertArrayEquals(new String[] {"127.0.0.2_1.bq"}, new File(dir).list());

		module.onComplete(2);
		module.perform();
		assertEquals(201, ARManager.getStatusCode());
		assertTrue(ARManager.getStatusMessage().startsWith(" BQ Transfer Failed"));
		assertEquals(1, new File(dir).list().length);
	}

	@Test
	public void abortStopsAfterTheFileBeingSent() throws Exception {
		try (ServerSocket peer = loopback()) {
			File dc1 = server("dc1", peer.getLocalPort());
			String dir = overflow(dc1, 3);
			BQInventory.initiateAR(WCPConfManager.getServerIp() + ":" + peer.getLocalPort(), 1, new BQARModule());
			try (Socket s = peer.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The test plays the peer: each file comes as a UTF path, then an int length, then
				// that many bytes, and it is answered by one boolean.
				assertEquals("newbqueue/wcp/pool/127.0.0.2_1.bq", in.readUTF());
				in.readFully(new byte[in.readInt()]);
				// Aborting while the first file waits for its answer lets that file finish (1/3)
				// and leaves the other two in dc1's folder.
				BQInventory.abortAR();
				new DataOutputStream(s.getOutputStream()).writeBoolean(true);
				waitForEnd();
			}
			assertEquals("aborted", BQInventory.getARStatus().get("State"));
			assertEquals(201, ARManager.getStatusCode());
			assertEquals("1/3", BQInventory.getARProgress().get("Files"));
			assertEquals(2, new File(dir).list().length);
		}
	}
}
