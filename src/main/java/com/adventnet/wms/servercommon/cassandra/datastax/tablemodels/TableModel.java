package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;

import java.util.logging.Logger;

/**
 * One table of (row key, column1, value) columns under the names given. A model registers the
 * queries of its QueryIds with the DatastaxSession; each CQL takes every value as a ? parameter.
 */
public abstract class TableModel
{
	private static final Logger LOGGER = Logger.getLogger(TableModel.class.getName());

	protected final DatastaxSession dsession;
	protected final String table;
	protected final String name_rowkey;
	protected final String name_column1;
	protected final String name_value;

	protected TableModel(DatastaxSession dsession, String table, String name_rowkey, String name_column1, String name_value)
	{
		this.dsession = dsession;
		this.table = table;
		this.name_rowkey = name_rowkey;
		this.name_column1 = name_column1;
		this.name_value = name_value;
	}

	/** The CQL of one of this model's query ids. */
	protected abstract String getQuery(QueryId queryid);

	protected void registerQueries(int preparetype, QueryId... queriestoprepare) throws Exception
	{
		for (QueryId queryid : queriestoprepare)
		{
			dsession.registerPreparedQuery(table, queryid.getIdentifier(), getQuery(queryid), Integer.valueOf(preparetype));
		}
		LOGGER.info("Registered " + queriestoprepare.length + " queries for " + this);
	}

	@Override
	public String toString()
	{
		return "[" + getClass().getSimpleName() + " table: " + table + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + "]";
	}
}
