package com.adventnet.wms.servercommon.components.executor;

import static org.junit.Assert.*;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WMSThreadPoolExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Set<Object> done = ConcurrentHashMap.newKeySet();
	private final CountDownLatch release = new CountDownLatch(1);

	/** Records each item; "block" items wait until release. */
	private WMSThreadPoolExecutor executor(int core, int max, long keepAlive) {
		BufferedQueue q = new BufferedQueue(tmp.getRoot().getPath(), "tpe", 3, false);
		return new WMSThreadPoolExecutor("test", core, max, keepAlive, TimeUnit.SECONDS, q, item -> {
			if (item.toString().startsWith("block")) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
			done.add(item);
		});
	}

	private static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	@Test
	public void runsItemsAfterStartAndGrowsToMaximum() throws Exception {
		WMSThreadPoolExecutor e = executor(1, 3, 5);
		for (int i = 0; i < 5; i++) {
			e.execute("block" + i);
		}
		Thread.sleep(300);
		assertTrue(done.isEmpty());
		assertEquals(0, e.getActivePoolSize());

		e.start();
		waitFor(() -> e.getActivePoolSize() == 3);
		assertEquals(3, e.getMaximumPoolSize());

		e.setMaximumPoolSize(4);
		waitFor(() -> e.getActivePoolSize() == 4);
		release.countDown();
		waitFor(() -> done.size() == 5);

		e.setPoolSize(2, 2);
		assertEquals(2, e.getMaximumPoolSize());
		for (int i = 0; i < 20; i++) {
			e.execute(i);
		}
		waitFor(() -> done.size() == 25);
	}

	@Test
	public void failingTaskKeepsWorkerAndIdleExtraWorkersEnd() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		Set<String> threads = ConcurrentHashMap.newKeySet();
		BufferedQueue q = new BufferedQueue(tmp.getRoot().getPath(), "f", 10, false);
		WMSThreadPoolExecutor e = new WMSThreadPoolExecutor("f", 1, 2, 1, TimeUnit.SECONDS, q, item -> {
			threads.add(Thread.currentThread().getName());
			if ("fail".equals(item)) {
				throw new IllegalStateException("fail");
			}
			if ("hold".equals(item)) {
				try {
					hold.await();
				} catch (InterruptedException ex) {
				}
			}
			done.add(item);
		});
		e.start();
		e.execute("hold");
		e.execute("fail");
		e.execute("ok");
		waitFor(() -> done.contains("ok"));
		assertEquals(2, threads.size());
		hold.countDown();
		// the worker above core ends after keepAlive; the next item needs no new thread
		Thread.sleep(2500);
		e.execute("again");
		waitFor(() -> done.contains("again"));
		assertEquals(2, threads.size());
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("f-")).count());
	}
}
