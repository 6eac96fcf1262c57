/*
 * Drives WMSThreadPoolExecutor over a BufferedQueue rooted in a temporary folder. It tracks which
 * items have run through done, and how many run at once, using items that block on a latch to keep
 * workers busy. It checks that nothing runs before start, that the pool grows to its maximum and
 * follows resizes, and how idle or ended workers behave.
 */
package com.adventnet.wms.servercommon.components.executor;

import static org.junit.Assert.*;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
			// Five blocking items are queued before start, so none may run and no worker exists
			// yet.
			e.execute("block" + i);
		}
		Thread.sleep(300);
		assertTrue(done.isEmpty());
		assertEquals(0, e.getActivePoolSize());

		e.start();
		// Three workers, the maximum, take three items, and two items wait in the queue.
		waitFor(() -> e.getActivePoolSize() == 3);
		assertEquals(3, e.getMaximumPoolSize());

		e.setMaximumPoolSize(4);
		// Raising the maximum gives one waiting item a fourth worker.
		waitFor(() -> e.getActivePoolSize() == 4);
		release.countDown();
		waitFor(() -> done.size() == 5);

		// After both sizes are lowered to 2, the pool must still drain twenty new items.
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
		// hold keeps one worker busy, so fail and ok went to a second worker; had fail ended that
		// worker, ok would have added a third name.
		assertEquals(2, threads.size());
		hold.countDown();
		// the worker above core ends after keepAlive; the next item needs no new thread
		Thread.sleep(2500);
		e.execute("again");
		waitFor(() -> done.contains("again"));
		assertEquals(2, threads.size());
		// Only one live thread has a name starting with f-.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("f-")).count());
	}

	/**
	 * Starts core/max with all core workers idle, resizes it, gives it count blocking items and
	 * answers how many ran at once. With slowTake a worker pauses after taking an item.
	 */
	private int mostAtOnce(int core, int max, int newCore, int newMax, int count, boolean slowTake) throws Exception {
		AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		// This subclass pauses 50 ms after taking an item, which delays the worker before it runs
		// that item.
		BufferedQueue q = new BufferedQueue(tmp.getRoot().getPath(), "m", 10, false) {
			public Object get(int timeoutSecs) {
				Object item = super.get(timeoutSecs);
				if (slowTake && item != null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
					}
				}
				return item;
			}
		};
		WMSThreadPoolExecutor e = new WMSThreadPoolExecutor("m", core, max, 60, TimeUnit.SECONDS, q, item -> {
			// most keeps the highest number of items seen running at the same time.
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				release.await();
			} catch (InterruptedException ex) {
			}
			running.decrementAndGet();
		});
		e.start();
		e.prestartAllCoreThreads();
		// Lets the core workers settle into waiting on the empty queue before the resize.
		Thread.sleep(100);
		e.setPoolSize(newCore, newMax);
		for (int i = 0; i < count; i++) {
			e.execute("block" + i);
		}
		Thread.sleep(600);
		int seen = most.get();
		release.countDown();
		return seen;
	}

	@Test
	public void loweredMaximumHoldsForIdleWorkers() throws Exception {
		// With four idle workers and the maximum lowered to 1, only one of the four items runs at
		// a time.
		assertEquals(1, mostAtOnce(4, 4, 1, 1, 4, false));
	}

	@Test
	public void waitingItemGetsWorkerBelowMaximum() throws Exception {
		// With three idle workers, core lowered to 1 and maximum raised to 5, all five slowly
		// taken items run together.
		assertEquals(5, mostAtOnce(3, 3, 1, 5, 5, true));
	}
}
