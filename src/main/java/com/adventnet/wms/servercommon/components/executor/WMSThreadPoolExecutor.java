package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a WmsTask over the items of a BufferedQueue. execute only queues the item; after start()
 * worker threads named name-n take items and hand them to the task. Workers are added up to the
 * maximum while items wait for an idle worker; a worker above the core size ends after keepAlive
 * without an item, and one above a lowered maximum ends before it takes another. The pool's counts
 * are kept under the queue's lock, where workers wait and take an item.
 */
public class WMSThreadPoolExecutor {

	private static Logger logger = Logger.getLogger(WMSThreadPoolExecutor.class.getName());

	private final String name;
	private volatile int corePoolSize;
	private volatile int maximumPoolSize;
	private final int keepAliveSecs;
	private final BufferedQueue queue;
	private final WmsTask task;
	private boolean started = false;
	private int poolSize = 0;
	private int threadCount = 0;
	private final AtomicInteger activeCount = new AtomicInteger();

	public WMSThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BufferedQueue queue, WmsTask task) {
		this.name = name;
		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		this.keepAliveSecs = (int) Math.max(1, unit.toSeconds(keepAliveTime));
		this.queue = queue;
		this.task = task;
	}

	public void execute(Object item) {
		queue.add(item);
		addWorkers(false);
	}

	public void start() {
		synchronized (queue) {
			started = true;
		}
		addWorkers(false);
	}

	public void prestartAllCoreThreads() {
		addWorkers(true);
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
		addWorkers(false);
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		addWorkers(false);
	}

	public void setPoolSize(int corePoolSize, int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		setCorePoolSize(corePoolSize);
	}

	/** Workers running a task now. */
	public int getActivePoolSize() {
		return activeCount.get();
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	/** Also wakes the waiting workers, so that those above a lowered maximum end. */
	private void addWorkers(boolean allCore) {
		synchronized (queue) {
			queue.notifyAll();
			while (started && ((allCore && poolSize < corePoolSize)
					|| (poolSize < maximumPoolSize && queue.size() > poolSize - activeCount.get()))) {
				poolSize++;
				Thread t = new Thread(new Worker(), name + "-" + (++threadCount));
				t.setDaemon(true);
				t.start();
			}
		}
	}

	/**
	 * A worker leaves when the pool holds more than size workers; an idle one also needs an empty
	 * queue. Called under the queue's lock.
	 */
	private boolean leave(int size, boolean idle) {
		if (poolSize > size && (!idle || queue.isEmpty())) {
			poolSize--;
			return true;
		}
		return false;
	}

	private class Worker implements Runnable {
		public void run() {
			while (true) {
				Object item;
				synchronized (queue) {
					long end = System.currentTimeMillis() + keepAliveSecs * 1000L;
					for (long wait; queue.isEmpty() && poolSize <= maximumPoolSize && (wait = end - System.currentTimeMillis()) > 0;) {
						try {
							queue.wait(wait);
						} catch (InterruptedException e) {
						}
					}
					if (leave(maximumPoolSize, false) || leave(corePoolSize, true)) {
						return;
					}
					Thread.interrupted();
					item = queue.get(0);
					if (item == null) {
						continue;
					}
					activeCount.incrementAndGet();
				}
				try {
					task.handle(item);
				} catch (Throwable t) {
					logger.log(Level.SEVERE, "WMSTPE--> " + name + " task failed", t);
				} finally {
					activeCount.decrementAndGet();
				}
			}
		}
	}
}
