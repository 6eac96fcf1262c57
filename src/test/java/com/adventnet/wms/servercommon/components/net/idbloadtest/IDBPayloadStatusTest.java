/*
 * Checks IDBPayloadStatus counters for a batch of a given count, started one second earlier. The
 * sending side ends once responses plus errors reach the count. The receiving side ends once data
 * received does. Total time is -1 until the end.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDBPayloadStatusTest
{
	@Test
	public void sendingSideEndsWhenResponsesAndErrorsReachCount()
	{
		IDBPayloadStatus st = new IDBPayloadStatus("b1",4,System.currentTimeMillis() - 1000,"data");
		for(int i = 0;i<4;i++)
		{
			st.dataSent();
		}
		st.responseRecieved();
		st.responseRecieved();
		assertFalse(st.isEnded());
		assertEquals(-1,st.getTotalTime());
		assertEquals(100.0,st.calcPercentange(st.getDataSent(),st.getCount()),0.001);
		// Two of four responses means 50% loss. After one more response and an error, loss is 25%,
		// so the error is not counted as a response.
		assertEquals(50.0,st.getResponseReceivedPercentageLoss(),0.001);
		st.responseRecieved();
		st.errorReceived();
		assertTrue(st.isEnded());
		long total = st.getTotalTime();
		assertTrue(total >= 1000 && total < 60000);
		assertEquals(25.0,st.getResponseReceivedPercentageLoss(),0.001);
		assertEquals(1,st.getErrorReceived());
	}

	@Test
	public void receivingSideEndsWhenDataReceivedReachesCount()
	{
		IDBPayloadStatus st = new IDBPayloadStatus("b2",2,System.currentTimeMillis() - 1000,"req");
		st.dataRecieved();
		st.responseSent();
		st.responseSent();
		assertFalse(st.isEnded());
		assertEquals(-1,st.getTotalTime());
		// One of two data packets means 50% loss. Responses sent do not end this side.
		assertEquals(50.0,st.getDataReceivedPercentageLoss(),0.001);
		st.dataRecieved();
		assertTrue(st.isEnded());
		assertTrue(st.getTotalTime() >= 1000);
		assertEquals(0.0,st.getDataReceivedPercentageLoss(),0.001);
		assertEquals(100.0,st.calcPercentange(st.getResponseSent(),st.getCount()),0.001);
		assertEquals(0,st.getDataSent());
	}
}
