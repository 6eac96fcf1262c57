/*
 * Wraps a driver ResultSet together with the DatastaxSession that ran its query. Every ResultSet
 * method passes straight through to the wrapped set, so paging, iteration and exhaustion behave
 * exactly as the driver's do.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;

/**
 * The driver's ResultSet as QueryExecutor returns it, kept with the DatastaxSession that ran the
 * query. Every call goes to the driver's result set.
 */
public class WrappedResultSet implements ResultSet
{
	private final DatastaxSession dsession;
	private final ResultSet resultset;

	public WrappedResultSet(DatastaxSession dsession, ResultSet resultset)
	{
		this.dsession = dsession;
		this.resultset = resultset;
	}

	@Override
	public Row one()
	{
		// Consumes the row: the next call returns the following row, and null once the set is
		// exhausted.
		return resultset.one();
	}

	@Override
	public ColumnDefinitions getColumnDefinitions()
	{
		return resultset.getColumnDefinitions();
	}

	@Override
	public boolean wasApplied()
	{
		return resultset.wasApplied();
	}

	@Override
	public boolean isExhausted()
	{
		return resultset.isExhausted();
	}

	@Override
	public boolean isFullyFetched()
	{
		return resultset.isFullyFetched();
	}

	@Override
	public int getAvailableWithoutFetching()
	{
		return resultset.getAvailableWithoutFetching();
	}

	@Override
	public ListenableFuture<ResultSet> fetchMoreResults()
	{
		// The future completes with the driver's own result set, not with a wrapper.
		return resultset.fetchMoreResults();
	}

	@Override
	public List<Row> all()
	{
		// Drains all remaining rows, fetching further pages as needed, so one() and iterator()
		// find nothing left afterwards.
		return resultset.all();
	}

	@Override
	public Iterator<Row> iterator()
	{
		// Shares its position with one() and all(); a row consumed through one of them is not
		// returned again.
		return resultset.iterator();
	}

	@Override
	public ExecutionInfo getExecutionInfo()
	{
		return resultset.getExecutionInfo();
	}

	@Override
	public List<ExecutionInfo> getAllExecutionInfo()
	{
		return resultset.getAllExecutionInfo();
	}
}
