/*
 * Stand-in for the hand-over (AR) orchestrator, another program that loads modules and drives
 * them on the sending and the receiving server. It keeps only what this project calls: the status
 * a module reports (printed, the last one kept) and the peer's ip and GAC port from conf/ar.conf.
 * ARRuntime, the runtime `ar`, drives the modules in its place.
 */
package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.servercommon.ServerUtil;

import java.util.Properties;

public class ARManager {

	private static volatile int statusCode = 0;
	private static volatile String statusMessage = "";

	public static void updateStatus(ARModule module, int code, String message) {
		statusCode = code;
		statusMessage = message;
		System.out.println("AR--> " + module.getModuleName() + " status " + code + " : " + message);
	}

	public static int getStatusCode() {
		return statusCode;
	}

	public static String getStatusMessage() {
		return statusMessage;
	}

	private static String getConf(String key) {
		try {
			Properties props = ServerUtil.getProperties(ServerUtil.getConfFile("ar.conf"));
			return props.getProperty(key).trim();
		} catch (Exception e) {
			throw new IllegalStateException("AR--> " + key + " not set in conf/ar.conf", e);
		}
	}

	public static String getARIp() {
		return getConf("arip");
	}

	public static int getGACPort() {
		return Integer.parseInt(getConf("gacport"));
	}
}
