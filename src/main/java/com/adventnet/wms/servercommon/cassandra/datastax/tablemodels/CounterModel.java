/*
 * Builds CQL for a counter table (increment by a bound amount, read one cell, delete one cell) and
 * registers the chosen queries with a session. The constructor is private, so a model exists only
 * through build, which registers its queries straight after constructing it.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;

/**
 * A table whose value column is a counter, for each (row key, column1). INCREMENT binds the
 * amount first, then the row key and column1.
 */
public class CounterModel extends TableModel
{
	public static enum QueryIds implements QueryId
	{
		/**
		 * These strings are the names the queries are registered under for the table; renaming one
		 * changes the name the query is registered under.
		 */
		INCREMENT("increment"), GET("get"), DELETE("delete");	// No I18N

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
			// Every id here may be prepared, which is why allPreparableIds can return all of
			// values().
			return true;
		}
	}

	private CounterModel(DatastaxSession dsession, String table, String name_rowkey, String name_column1, String name_value)
	{
		super(dsession, table, name_rowkey, name_column1, name_value);
	}

	public static QueryId[] allPreparableIds()
	{
		return QueryIds.values();
	}

	/**
	 * Registers only the ids passed in; with none passed, nothing is registered. If registration
	 * throws, no model is returned.
	 */
	public static CounterModel build(DatastaxSession dsession, String table, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId... queriestoprepare) throws Exception
	{
		CounterModel model = new CounterModel(dsession, table, name_rowkey, name_column1, name_value);
		model.registerQueries(preparetype, queriestoprepare);
		return model;
	}

	@Override
	protected String getQuery(QueryId queryid)
	{
		// Throws ClassCastException for a QueryId of another model, such as
		// UniqueKeyModel.QueryIds.PUT.
		switch (( QueryIds ) queryid)
		{
			case INCREMENT:
				// Example: table hits with columns rk, col1 and cnt gives "UPDATE hits SET cnt =
				// cnt + ? WHERE rk = ? AND col1 = ?". A negative amount decrements.
				return "UPDATE " + table + " SET " + name_value + " = " + name_value + " + ? WHERE " + name_rowkey + " = ? AND " + name_column1 + " = ?";	// No I18N
			case GET:
				return "SELECT " + name_value + " FROM " + table + " WHERE " + name_rowkey + " = ? AND " + name_column1 + " = ?";	// No I18N
			// Only DELETE is left to reach this branch.
			default:
				return "DELETE FROM " + table + " WHERE " + name_rowkey + " = ? AND " + name_column1 + " = ?";	// No I18N
		}
	}
}
