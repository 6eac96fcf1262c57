package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;

/**
 * A table of values by time: column1 holds the time. GET_RANGE binds the row key, then the first
 * and last time of the range (both included), and returns the newest first when reversed.
 */
public class TimeSeriesModel extends TableModel
{
	public static enum QueryIds implements QueryId
	{
		PUT("put"), GET_RANGE("getrange");	// No I18N

		private final String identifier;

		QueryIds(String identifier)
		{
			this.identifier = identifier;
		}

		@Override
		public String getIdentifier()
		{
			return identifier;
		}

		@Override
		public boolean isPreparable()
		{
			return true;
		}
	}

	private final boolean reversed;

	private TimeSeriesModel(DatastaxSession dsession, String table, boolean reversed, String name_rowkey, String name_column1, String name_value)
	{
		super(dsession, table, name_rowkey, name_column1, name_value);
		this.reversed = reversed;
	}

	public static QueryId[] allPreparableIds()
	{
		return QueryIds.values();
	}

	public static TimeSeriesModel build(DatastaxSession dsession, String table, boolean reversed, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId... queriestoprepare) throws Exception
	{
		TimeSeriesModel model = new TimeSeriesModel(dsession, table, reversed, name_rowkey, name_column1, name_value);
		model.registerQueries(preparetype, queriestoprepare);
		return model;
	}

	@Override
	protected String getQuery(QueryId queryid)
	{
		if (queryid == QueryIds.PUT)
		{
			return "INSERT INTO " + table + " (" + name_rowkey + ", " + name_column1 + ", " + name_value + ") VALUES (?, ?, ?)";	// No I18N
		}
		return "SELECT " + name_column1 + ", " + name_value + " FROM " + table + " WHERE " + name_rowkey + " = ? AND " + name_column1 + " >= ? AND " + name_column1 + " <= ? ORDER BY " + name_column1 + ( reversed ? " DESC" : " ASC" );	// No I18N
	}
}
