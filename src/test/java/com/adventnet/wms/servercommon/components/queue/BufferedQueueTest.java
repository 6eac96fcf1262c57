/*
 * Tests BufferedQueue, which holds up to its capacity in memory and writes further items into its
 * folder as files named after the queue. A persistent queue takes up the existing files of its
 * name in order. A non-persistent queue starts empty, and the first test expects the folder to be
 * left with no files.
 */
package com.adventnet.wms.servercommon.components.queue;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferedQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void overflowsToFilesAndPersistentQueueTakesThemUp() throws Exception {
		String dir = tmp.getRoot() + File.separator + "q";
		BufferedQueue q = new BufferedQueue(dir, "items", 10, false);
		for (int i = 0; i < 25; i++) {
			q.add("item" + i);
		}
		assertEquals(25, q.size());
		// Capacity 10 keeps item0 to item9 in memory, and each of the other 15 becomes a file.
		assertEquals(15, new File(dir).list().length);
		for (int i = 0; i < 10; i++) {
			assertEquals("item" + i, q.get(1));
		}

		// the 15 files left in the folder are taken up, in order, by a persistent queue
		BufferedQueue p = new BufferedQueue(dir, "items", 10, true);
		assertEquals(15, p.size());
		p.add("last");
		for (int i = 10; i < 25; i++) {
			assertEquals("item" + i, p.get(1));
		}
		assertEquals("last", p.get(1));
		assertTrue(p.isEmpty());

		q.add("x");
		q.add("y");
		q = new BufferedQueue(dir, "items", 0, false);
		assertTrue(q.isEmpty());
		assertEquals(0, new File(dir).list().length);
	}

	@Test
	public void itemAddedWhileFilesWaitKeepsOrder() {
		BufferedQueue q = new BufferedQueue(tmp.getRoot().getPath(), "o", 2, false);
		for (int i = 1; i <= 4; i++) {
			q.add(i);
		}
		assertEquals(1, q.get(1));
		// 3 and 4 still wait in files, so 5 must come out after them rather than straight from
		// memory.
		q.add(5);
		for (int i = 2; i <= 5; i++) {
			assertEquals(i, q.get(1));
		}
	}

	@Test
	public void getWaitsForAnItemOrTimesOut() throws Exception {
		BufferedQueue q = new BufferedQueue(tmp.getRoot().getPath(), "w", 5, false);
		long start = System.currentTimeMillis();
		// get's argument is a wait in seconds: one second with nothing queued gives null, and 900
		// ms leaves room for timer slack.
		assertNull(q.get(1));
		assertTrue(System.currentTimeMillis() - start >= 900);
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			q.add("late");
		}).start();
		assertEquals("late", q.get(5));
	}

	@Test
	public void otherQueuesFilesInSameFolderAreLeftAlone() {
		String dir = tmp.getRoot().getPath();
		BufferedQueue a = new BufferedQueue(dir, "a", 0, false);
		a.add("a1");
		// a's file is named a_1.bq, so a queue named a_1 must neither treat it as its own nor
		// delete it.
		new BufferedQueue(dir, "a_1", 0, false);
		assertEquals("a1", new BufferedQueue(dir, "a", 0, true).get(1));
	}
}
