/*
 * Runs idbloadtest batches from dc1, started in this JVM, to dc2, which runs as a separate
 * process, and checks the figures on both sides. Methods run in name order, so the test that stops
 * dc2 comes last. Each batch is followed through status commands until its sender reports Total
 * RTT.
 */
package com.adventnet.wms.servercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The load test between two servers: dc1 in this JVM, dc2 in its own, both on loopback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IDBLoadTestServersTest
{
	private static TestServers.Remote dc2;

	@BeforeClass
	public static void startServers() throws Exception
	{
		int port = TestServers.freePort();
		String seeds = "wms-cluster=127.0.0.1@dc1,127.0.0.2@dc2";
		// dc2 names dc1 as its DR and dc1 names dc2, so data batches without dc_name are sent to
		// dc2.
		dc2 = new TestServers.Remote(TestServers.home("dc2", "dc1", "127.0.0.2", port, seeds));
		// Waiting for dc2 to answer one command ensures it is up before dc1 starts; with no
		// batches yet, the answer is an empty table.
		assertEquals("{}", dc2.run("idbloadtest"));
		WMSServer.start(TestServers.home("dc1", "dc2", "127.0.0.1", port, seeds).getPath());
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		dc2.stop();
	}

	private static String start(String command)
	{
		Hashtable answer = WMSServer.execute(command);
		// The batch id is the value stored under this message text as its key.
		String batchId = (String) answer.get("Request has been started. Check with batch id : ");
		assertTrue(String.valueOf(answer), batchId != null);
		return batchId;
	}

	/**
	 * Waits until the sending side's batch has ended and returns its figures.
	 */
	private static Hashtable sent(String dc, String batchId) throws Exception
	{
		Hashtable details = null;
		// Polls up to 100 times, 100 ms apart, which is about ten seconds; if Total RTT never
		// shows, the last details, possibly null, are returned.
		for (int i = 0; i < 100; i++)
		{
			details = (Hashtable) WMSServer.execute("idbloadtest operation=status batchid=" + batchId).get(dc);
			if (details != null && details.containsKey("Total RTT"))
			{
				return details;
			}
			Thread.sleep(100);
		}
		return details;
	}

	private static void checkBatch(String type, String command) throws Exception
	{
		String batchId = start(command);
		Hashtable details = sent("dc2", batchId);
		assertEquals(String.valueOf(details), "20", details.get(type + " sent"));
		assertEquals("20", details.get("Response received"));
		assertEquals("0.0", details.get("% of data loss"));
		assertEquals("wms-cluster", details.get("Destination cluster"));
		// dc2 lists the batch by id, and its status line shows what it received, keyed by the
		// sending dc.
		assertTrue(dc2.run("idbloadtest").contains(batchId + "={"));
		String received = dc2.run("idbloadtest operation=status batchid=" + batchId);
		assertTrue(received, received.contains(type + " received=20"));
		assertTrue(received, received.contains("Response sent=20"));
		assertTrue(received, received.contains("% of response sent=100.0"));
		assertTrue(received, received.contains("dc1={"));
	}

	@Test
	public void a_dataToDr() throws Exception
	{
		checkBatch("data", "idbloadtest operation=data count=20");
	}

	@Test
	public void b_requestsToDc() throws Exception
	{
		checkBatch("req", "idbloadtest operation=req count=20");
		checkBatch("data", "idbloadtest operation=data count=20 dc_name=dc2");
	}

	@Test
	public void c_mistakes() throws Exception
	{
		assertTrue(WMSServer.execute("idbloadtest operation=foo").containsKey("Invalid opr"));
		assertTrue(WMSServer.execute("idbloadtest operation=status batchid=nosuch").containsKey("invalid batchid"));
	}

	@Test
	public void d_peerStopped() throws Exception
	{
		// With dc2 gone, a batch still starts and is listed, but after two seconds no response has
		// come back.
		dc2.stop();
		Thread.sleep(500);
		String batchId = start("idbloadtest operation=data count=3");
		Thread.sleep(2000);
		Hashtable details = (Hashtable) WMSServer.execute("idbloadtest operation=status batchid=" + batchId).get("dc2");
		assertEquals(String.valueOf(details), "0", details.get("Response received"));
		assertTrue(WMSServer.execute("idbloadtest").containsKey(batchId));
	}
}
