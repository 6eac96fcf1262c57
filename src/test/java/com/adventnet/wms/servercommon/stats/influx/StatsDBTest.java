/*
 * Checks that ComponentConstants' maps turn WCP_ENUM's module and error codes into their names and
 * message. It then checks that StatsDB.recordError logs exactly one message naming both, each with
 * its code. A handler on the StatsDB logger collects the messages and is removed in finally, so it
 * does not stay on the shared logger for later tests.
 */
package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.Assert.*;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants.WCP_ENUM;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class StatsDBTest
{
	@Test
	public void recordErrorNamesModuleAndError()
	{
		int module = WCP_ENUM.getModuleCode();
		int code = WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode();
		assertEquals("WCP", ComponentConstants.getModuleCodeMap().get(module));
		assertEquals("SESSION_MANAGER_NOT_INITIALIZED", ComponentConstants.getErrorCodeMap().get(module).get(code));
		assertEquals(WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorMessage(), ComponentConstants.getErrorMessageMap().get(module).get(code));

		final List<String> lines = new ArrayList<String>();
		Handler h = new Handler()
		{
			public void publish(LogRecord r) { lines.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger logger = Logger.getLogger(StatsDB.class.getName());
		logger.addHandler(h);
		try
		{
			StatsDB.recordError(module, code, 1);
		}
		finally
		{
			logger.removeHandler(h);
		}
		assertEquals(1, lines.size());
		String line = lines.get(0);
		// Module and error each appear as name(code), and the WCP module code is expected to be
		// 103.
		assertTrue(line, line.contains("module=WCP(103)"));
		assertTrue(line, line.contains("error=SESSION_MANAGER_NOT_INITIALIZED(" + code + ")"));
		assertTrue(line, line.contains(WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorMessage()));
	}
}
