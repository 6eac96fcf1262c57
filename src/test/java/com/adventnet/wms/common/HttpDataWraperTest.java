/*
 * Checks that HttpDataWraper.getString output, read back by getObject or getWMSServiceCBEvent,
 * gives back a table, a list and a callback event matching what was serialized.
 */
package com.adventnet.wms.common;

import static org.junit.Assert.assertEquals;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class HttpDataWraperTest
{
	@Test
	public void tablesListsAndEventsComeBackAsSent()
	{
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("uri", "test/echo");
		// A non-ASCII character checks that the text survives the round trip.
		table.put("data", "h\u00e9llo");
		assertEquals(table, HttpDataWraper.getObject(HttpDataWraper.getString(table)));

		ArrayList<String> rkeys = new ArrayList<String>(Arrays.asList("k1", "k2"));
		assertEquals(rkeys, HttpDataWraper.getObject(HttpDataWraper.getString(rkeys)));

		WMSServiceCBEvent event = new WMSServiceCBEvent("vs", "scannerlistener", "p1", "hello");
		event.setNfid("n1");
		event.setRetryCount("2");
		event.enableResponse();
		WMSServiceCBEvent back = HttpDataWraper.getWMSServiceCBEvent(HttpDataWraper.getString(event));
		// The event is compared through toString, plus its data and its response flag.
		assertEquals(event.toString(), back.toString());
		assertEquals("hello", back.getData());
		assertEquals(true, back.isResponseEnabled());
	}
}
