package com.adventnet.wms.servercommon.components.queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A FIFO queue that keeps up to queueSize items in memory. Items beyond that are serialized, one
 * a file named fileName_seq.bq, into dir and read back oldest first. A persistent queue takes up
 * the files it finds in dir when made; any other queue deletes them.
 */
public class BufferedQueue {

	private static Logger logger = Logger.getLogger(BufferedQueue.class.getName());

	private final File dir;
	private final String fileName;
	private final int queueSize;
	private final LinkedList<Object> memory = new LinkedList<Object>();
	/** seq -> file, oldest first. Once a file exists every newer item goes to a file too. */
	private final TreeMap<Long, File> files = new TreeMap<Long, File>();
	private long nextSeq = 1;

	public BufferedQueue(String dir, String fileName, int queueSize, boolean persistent) {
		this.dir = new File(dir);
		this.fileName = fileName;
		this.queueSize = queueSize;
		File[] list = this.dir.listFiles();
		if (list == null) {
			return;
		}
		String prefix = fileName + "_";
		for (File f : list) {
			String name = f.getName();
			if (!name.startsWith(prefix) || !name.endsWith(".bq")) {
				continue;
			}
			String seq = name.substring(prefix.length(), name.length() - 3);
			if (!seq.matches("\\d+")) {
				continue;
			}
			if (persistent) {
				files.put(Long.parseLong(seq), f);
				nextSeq = Math.max(nextSeq, Long.parseLong(seq) + 1);
			} else if (!f.delete()) {
				logger.warning("BQERR--> unable to delete old queue file " + f);
			}
		}
		if (!files.isEmpty()) {
			logger.info("BQ--> " + dir + " " + fileName + " took up " + files.size() + " queue files");
		}
	}

	public synchronized void add(Object item) {
		if (files.isEmpty() && memory.size() < queueSize) {
			memory.add(item);
		} else {
			File f = new File(dir, fileName + "_" + nextSeq + ".bq");
			try {
				dir.mkdirs();
				try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
					out.writeObject(item);
				}
				files.put(nextSeq++, f);
			} catch (Exception e) {
				f.delete();
				logger.log(Level.SEVERE, "BQERR--> item dropped, failed to save to file " + f, e);
				return;
			}
		}
		notifyAll();
	}

	/**
	 * Waits up to timeoutSecs for an item; null when nothing came.
	 */
	public synchronized Object get(int timeoutSecs) {
		long end = System.currentTimeMillis() + timeoutSecs * 1000L;
		while (true) {
			if (!memory.isEmpty()) {
				return memory.removeFirst();
			}
			while (!files.isEmpty()) {
				File f = files.pollFirstEntry().getValue();
				try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)))) {
					return in.readObject();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "BQERR--> unable to read queue file " + f, e);
				} finally {
					f.delete();
				}
			}
			long wait = end - System.currentTimeMillis();
			if (wait <= 0) {
				return null;
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public synchronized boolean isEmpty() {
		return memory.isEmpty() && files.isEmpty();
	}

	public synchronized long size() {
		return memory.size() + files.size();
	}
}
