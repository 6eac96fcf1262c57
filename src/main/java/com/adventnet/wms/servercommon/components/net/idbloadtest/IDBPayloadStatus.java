/*
 * Tracks one load-test batch with lock-free counters. The receiving side ends the batch when
 * received data reaches count; the sending side ends it when responses plus errors reach count.
 * Whichever thread first crosses the threshold sets the end time, and it is set only once. Total
 * time and the loss percentages are derived from these counters.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one load-test batch, on the sending side (data sent, responses and errors
 * received) or on the receiving side (data received, responses sent).
 */
public class IDBPayloadStatus
{
	private String batchID;
	private long count;
	private long startTime;
	private String type;
	private volatile String dc;
	private volatile String cluster;
	private AtomicLong dataSent = new AtomicLong();
	private AtomicLong dataReceived = new AtomicLong();
	private AtomicLong responseSent = new AtomicLong();
	private AtomicLong responseReceived = new AtomicLong();
	private AtomicLong errorReceived = new AtomicLong();
	/**
	 * -1 means not ended; compareAndSet in markEnd keeps the first end time.
	 */
	private AtomicLong endTime = new AtomicLong(-1);

	public IDBPayloadStatus(String batchID,long count,long startTime,String type)
	{
		this.batchID = batchID;
		this.count = count;
		this.startTime = startTime;
		this.type = type;
	}

	public void dataSent()
	{
		dataSent.incrementAndGet();
	}

	public void dataRecieved()
	{
		// With >= the batch ends even if more messages arrive than expected, and count 0 ends it
		// at the first message.
		if ( dataReceived.incrementAndGet() >= count )
		{
			markEnd();
		}
	}

	public void responseSent()
	{
		responseSent.incrementAndGet();
	}

	public void responseRecieved()
	{
		responseReceived.incrementAndGet();
		checkSenderEnd();
	}

	public void errorReceived()
	{
		errorReceived.incrementAndGet();
		checkSenderEnd();
	}

	private void checkSenderEnd()
	{
		// Errors count toward completion: count 100 with 95 responses and 5 errors ends the batch.
		if ( responseReceived.get() + errorReceived.get() >= count )
		{
			markEnd();
		}
	}

	private void markEnd()
	{
		endTime.compareAndSet(-1,System.currentTimeMillis());
	}

	public boolean isEnded()
	{
		return endTime.get() != -1;
	}

	/**
	 * -1 until the batch has ended, then the time from its start to its end.
	 */
	public long getTotalTime()
	{
		long end = endTime.get();
		return end == -1 ? -1 : end - startTime;
	}

	/**
	 * a as a percentage of b.
	 */
	public double calcPercentange(long a,long b)
	{
		// With b zero the double division gives NaN or infinity instead of throwing.
		return a * 100.0 / b;
	}

	public double getResponseReceivedPercentageLoss()
	{
		// Example: count 200 with 150 responses gives (50 * 100.0) / 200 = 25.0.
		return calcPercentange(count - responseReceived.get(),count);
	}

	public double getDataReceivedPercentageLoss()
	{
		return calcPercentange(count - dataReceived.get(),count);
	}

	public long getDataSent()
	{
		return dataSent.get();
	}

	public long getDataReceived()
	{
		return dataReceived.get();
	}

	public long getResponseSent()
	{
		return responseSent.get();
	}

	public long getResponseReceived()
	{
		return responseReceived.get();
	}

	public long getErrorReceived()
	{
		return errorReceived.get();
	}

	public String getBatchID()
	{
		return batchID;
	}

	public long getCount()
	{
		return count;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public String getType()
	{
		return type;
	}

	public String getDC()
	{
		return dc;
	}

	public void setDC(String dc)
	{
		this.dc = dc;
	}

	public String getCluster()
	{
		return cluster;
	}

	public void setCluster(String cluster)
	{
		this.cluster = cluster;
	}
}
