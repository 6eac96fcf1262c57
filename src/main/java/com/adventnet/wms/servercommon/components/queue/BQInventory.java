/*
 * Moves the buffered-queue files under dataHome/newbqueue from this server to another over plain
 * sockets and tracks progress in static counters. The receiving side opens a listener with
 * createBQAckConnection and gives each accepted connection its own thread. The sending side,
 * through initiateAR, opens every connection first and then runs one sender thread per connection,
 * with all of them polling one shared queue of files. Each file is answered with a boolean, and
 * the last sender to end reports the result through finish.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The buffered-queue files of this server (everything under dataHome/newbqueue) and their
 * hand-over to another server. The sending side writes each file as (relative path, length,
 * bytes) on up to threadCount connections and deletes it once the receiving side acknowledges it;
 * the receiving side writes it at the same path under its own data home.
 */
public class BQInventory {

	private static Logger logger = Logger.getLogger(BQInventory.class.getName());

	/**
	 * One of idle, running, failed, completed or aborted; sender threads set the end state while
	 * other threads read it.
	 */
	private static volatile String state = "idle";
	private static volatile boolean aborted = false;
	/**
	 * Each initiateAR resets the file and byte counters except the received ones, which add up
	 * over every hand-over this server takes in.
	 */
	private static final AtomicLong totalFiles = new AtomicLong(), totalBytes = new AtomicLong();
	private static final AtomicLong sentFiles = new AtomicLong(), sentBytes = new AtomicLong();
	private static final AtomicLong ackedFiles = new AtomicLong(), ackedBytes = new AtomicLong();
	private static final AtomicLong failedFiles = new AtomicLong(), failedBytes = new AtomicLong();
	private static final AtomicLong receivedFiles = new AtomicLong(), receivedBytes = new AtomicLong();

	private static ServerSocket ackServer = null;
	private static final List<Socket> ackSockets = new CopyOnWriteArrayList<Socket>();
	private static final List<Thread> ackWriters = new CopyOnWriteArrayList<Thread>();

	/**
	 * Walks subdirectories depth first and collects plain files only; a directory that cannot be
	 * listed adds nothing.
	 */
	private static List<File> listFiles(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory()) {
					listFiles(f, out);
				} else {
					out.add(f);
				}
			}
		}
		return out;
	}

	private static List<File> getFiles() {
		return listFiles(new File(ServerUtil.dataHome + "newbqueue"), new ArrayList<File>());
	}

	public static long getTotalSize() {
		long size = 0;
		for (File f : getFiles()) {
			size += f.length();
		}
		return size;
	}

	public static long getTotalFilesCount() {
		return getFiles().size();
	}

	/**
	 * Receiving side: listens on this server's ip and the GAC port for the files of a hand-over.
	 */
	public static synchronized void createBQAckConnection() {
		// Calling this again while the listener is open does nothing, so one ServerSocket serves
		// every incoming hand-over.
		if (ackServer != null && !ackServer.isClosed()) {
			return;
		}
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(WCPConfManager.getServerIp(), ARManager.getGACPort()));
			ackServer = server;
			// The base is absolute and normalized so that write can compare resolved targets
			// against it with startsWith.
			Path base = Path.of(ServerUtil.dataHome).toAbsolutePath().normalize();
			Thread listener = new Thread(() -> accept(server, base), "BQAckListener");
			listener.setDaemon(true);
			listener.start();
			logger.info("BQ--> waiting for BQ files on " + server.getLocalSocketAddress());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "BQERR--> unable to open the BQ ack connection", e);
		}
	}

	private static void accept(ServerSocket server, Path base) {
		try {
			while (true) {
				// The loop ends only by an exception, which is how closing the server socket in
				// interruptBqAckWriterThreads stops it.
				Socket s = server.accept();
				ackSockets.add(s);
				Thread writer = new Thread(() -> receive(s, base), "BQAckWriter-" + s.getPort());
				writer.setDaemon(true);
				ackWriters.add(writer);
				writer.start();
			}
		} catch (IOException e) {
			logger.info("BQ--> BQ ack connection closed");
		}
	}

	private static void receive(Socket s, Path base) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			while (true) {
				String path;
				try {
					// An end of stream here, between files, means the sender closed its connection
					// and ends the thread quietly; an end inside a file falls to the IOException
					// catch.
					path = in.readUTF();
				} catch (EOFException e) {
					return;
				}
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// Each file is answered before the next one is read, so the sender waits for this
				// boolean after every file.
				out.writeBoolean(write(base, path, data));
				out.flush();
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "BQ--> BQ ack writer ended", e);
		} finally {
			ackSockets.remove(s);
			ackWriters.remove(Thread.currentThread());
		}
	}

	private static boolean write(Path base, String path, byte[] data) {
		// Example: the path newbqueue/q/a_3.bq resolves to base/newbqueue/q/a_3.bq and is
		// accepted; a path whose normalized form leaves base/newbqueue is refused and answered
		// with false.
		Path target = base.resolve(path).normalize();
		try {
			if (!target.startsWith(base.resolve("newbqueue"))) {
				throw new IOException("not a BQ file");
			}
			Files.createDirectories(target.getParent());
			// an existing file is never overwritten: the sender keeps its copy
			Files.write(target, data, StandardOpenOption.CREATE_NEW);
			receivedFiles.incrementAndGet();
			receivedBytes.addAndGet(data.length);
			return true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "BQERR--> unable to write received file " + path, e);
			return false;
		}
	}

	/**
	 * Sending side: connects to ipPort, then sends every BQ file in the background; the outcome
	 * is reported through ARManager.updateStatus. Throws when no connection can be made.
	 */
	public static synchronized void initiateAR(String ipPort, int threadCount, ARModule module) throws Exception {
		if ("running".equals(state)) {
			throw new IllegalStateException("BQ transfer already running");
		}
		// Splits at the last colon, so everything before it is the host and the rest must parse as
		// the port.
		int colon = ipPort.lastIndexOf(':');
		InetSocketAddress address = new InetSocketAddress(ipPort.substring(0, colon), Integer.parseInt(ipPort.substring(colon + 1)));
		List<File> files = getFiles();
		for (AtomicLong count : new AtomicLong[] {totalBytes, sentFiles, sentBytes, ackedFiles, ackedBytes, failedFiles, failedBytes}) {
			count.set(0);
		}
		totalFiles.set(files.size());
		for (File f : files) {
			totalBytes.addAndGet(f.length());
		}
		List<Socket> sockets = new ArrayList<Socket>();
		try {
			// One connection per thread but never more than there are files, and at least one:
			// threadCount 4 with 2 files opens 2, and with no files opens 1, whose sender ends at
			// once and reports Completed.
			for (int i = 0; i < Math.max(1, Math.min(threadCount, files.size())); i++) {
				Socket s = new Socket();
				sockets.add(s);
				s.connect(address, 5000);
			}
		} catch (IOException e) {
			for (Socket s : sockets) {
				s.close();
			}
			state = "failed";
			throw e;
		}
		state = "running";
		aborted = false;
		logger.info("BQ--> sending " + files.size() + " BQ files to " + ipPort + " on " + sockets.size() + " connections");
		ConcurrentLinkedQueue<File> pending = new ConcurrentLinkedQueue<File>(files);
		Path base = Path.of(ServerUtil.dataHome).toAbsolutePath().normalize();
		AtomicInteger running = new AtomicInteger(sockets.size());
		for (Socket s : sockets) {
			new Thread(() -> {
				send(s, pending, base);
				// Only the thread that brings the count to zero calls finish, once, after every
				// connection has ended; files still in pending then count as unsent.
				if (running.decrementAndGet() == 0) {
					finish(module, pending.size());
				}
			}, "BQSender-" + s.getLocalPort()).start();
		}
	}

	private static void send(Socket socket, ConcurrentLinkedQueue<File> pending, Path base) {
		File f = null;
		long length = 0;
		try (Socket s = socket) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The abort flag is checked before each file, so a file already on the wire is
			// finished and answered first.
			while (!aborted && (f = pending.poll()) != null) {
				byte[] data = Files.readAllBytes(f.toPath());
				length = data.length;
				// Sends the path relative to the data home with / separators, e.g.
				// dataHome/newbqueue/q/a_3.bq goes as newbqueue/q/a_3.bq, which the receiver
				// resolves against its own data home.
				out.writeUTF(base.relativize(f.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/'));
				out.writeInt(data.length);
				out.write(data);
				out.flush();
				sentFiles.incrementAndGet();
				sentBytes.addAndGet(length);
				// The local file is deleted only on a true answer; on false it stays here and
				// counts as failed.
				if (in.readBoolean()) {
					Files.delete(f.toPath());
					ackedFiles.incrementAndGet();
					ackedBytes.addAndGet(length);
				} else {
					failed(length);
				}
				// Clearing f means an exception on this connection is charged to a file only while
				// one is taken and not yet answered.
				f = null;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "BQERR--> BQ transfer connection failed at " + f, e);
			// The file that was in flight is not put back in pending, so no other connection
			// retries it; it stays on disk and counts as failed.
			if (f != null) {
				failed(length);
			}
		}
	}

	private static void failed(long length) {
		failedFiles.incrementAndGet();
		failedBytes.addAndGet(length);
	}

	/** Reports the outcome, then ends the running state. */
	private static void finish(ARModule module, int unsent) {
		int code = 201;
		String end, message;
		// Abort is checked first, so an aborted run reports aborted even if files also failed, and
		// its unsent files are not added to failedFiles.
		if (aborted) {
			end = "aborted";
			message = "BQ Transfer Aborted - " + ackedFiles + " of " + totalFiles + " files sent";
		} else if (failedFiles.get() + unsent == 0) {
			end = "completed";
			code = 200;
			message = "BQ Transfer Completed - " + ackedFiles + " files (" + WMSUtil.HumanReadable.getMemSize(ackedBytes.get()) + ")";
		} else {
			end = "failed";
			// Unsent files join the failed count here: with 10 files, 2 failed and 3 never taken,
			// the message says 5 of 10 not sent.
			failedFiles.addAndGet(unsent);
			message = "BQ Transfer Failed - " + failedFiles + " of " + totalFiles + " files not sent";
		}
		logger.info("BQ--> " + message);
		try {
			ARManager.updateStatus(module, code, message);
		} catch (Exception e) {
			logger.log(Level.FINE, "BQ--> Exception while calling updateStatus", e);
		}
		// The state leaves running only after the status call, so a new initiateAR is refused
		// until the outcome has been reported.
		state = end;
	}

	public static Map<String, String> getARProgress() {
		Map<String, String> progress = new LinkedHashMap<String, String>();
		long total = totalFiles.get();
		progress.put("Files", ackedFiles + "/" + total);
		progress.put("Size", WMSUtil.HumanReadable.getMemSize(ackedBytes.get()) + "/" + WMSUtil.HumanReadable.getMemSize(totalBytes.get()));
		// Integer division rounds down: 3 of 8 files gives 300 / 8 = 37%, and no files gives 0%
		// rather than dividing by zero.
		progress.put("Percentage", (total == 0 ? 0 : ackedFiles.get() * 100 / total) + "%");
		return progress;
	}

	public static Hashtable<String, Object> getARStatus() {
		Hashtable<String, Object> status = new Hashtable<String, Object>();
		status.put("State", state);
		status.put("Total Files", totalFiles.get());
		status.put("Sent Files", sentFiles.get());
		status.put("Acknowledged Files", ackedFiles.get());
		status.put("Failed Files", failedFiles.get());
		status.put("Received Files", receivedFiles.get());
		return status;
	}

	public static Hashtable<String, Object> getDetailedARStatus() {
		Hashtable<String, Object> status = getARStatus();
		status.put("Total Bytes", totalBytes.get());
		status.put("Sent Bytes", sentBytes.get());
		status.put("Acknowledged Bytes", ackedBytes.get());
		status.put("Failed Bytes", failedBytes.get());
		status.put("Received Bytes", receivedBytes.get());
		return status;
	}

	/**
	 * Stops a running hand-over after the file each connection is sending.
	 */
	public static void abortAR() {
		// Only the sending side reads this flag; each sender stops before its next file and finish
		// then reports aborted.
		aborted = true;
	}

	/**
	 * Stops the receiving side: no new connection is taken and the open ones are closed.
	 */
	public static synchronized void interruptBqAckWriterThreads() {
		try {
			if (ackServer != null) {
				// Closing the server socket ends the accept loop, and closing each open socket
				// ends its receive thread, which then removes itself from both lists.
				ackServer.close();
			}
			for (Socket s : ackSockets) {
				s.close();
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "BQ--> unable to close the BQ ack connection", e);
		}
		for (Thread t : ackWriters) {
			t.interrupt();
		}
	}
}
