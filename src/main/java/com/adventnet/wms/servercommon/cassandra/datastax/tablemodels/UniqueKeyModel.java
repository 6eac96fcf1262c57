/*
 * Builds CQL for a table with one value per (row key, column1): insert, read one cell, read a
 * whole row, and delete one cell. build registers the chosen queries with the session. Cassandra
 * INSERT is an upsert, so a PUT on an existing key replaces its value.
 */
package com.adventnet.wms.servercommon.cassandra.datastax.tablemodels;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryId;

/**
 * A table holding one value for each (row key, column1).
 */
public class UniqueKeyModel extends TableModel
{
	public static enum QueryIds implements QueryId
	{
		/**
		 * These strings are the names the queries are registered under for the table, so renaming
		 * one changes the name the query is registered under.
		 */
		PUT("put"), GET("get"), GET_ROW("getrow"), DELETE("delete");	// No I18N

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

	private UniqueKeyModel(DatastaxSession dsession, String table, String name_rowkey, String name_column1, String name_value)
	{
		super(dsession, table, name_rowkey, name_column1, name_value);
	}

	public static QueryId[] allPreparableIds()
	{
		return QueryIds.values();
	}

	/**
	 * Registers only the ids passed in. allPreparableIds() registers all four; a failing
	 * registration throws and no model is returned.
	 */
	public static UniqueKeyModel build(DatastaxSession dsession, String table, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId... queriestoprepare) throws Exception
	{
		UniqueKeyModel model = new UniqueKeyModel(dsession, table, name_rowkey, name_column1, name_value);
		model.registerQueries(preparetype, queriestoprepare);
		return model;
	}

	@Override
	protected String getQuery(QueryId queryid)
	{
		// Throws ClassCastException for a QueryId of another model, such as
		// CounterModel.QueryIds.INCREMENT.
		switch (( QueryIds ) queryid)
		{
			case PUT:
				// Example: table t with columns rk, col1 and val gives "INSERT INTO t (rk, col1,
				// val) VALUES (?, ?, ?)", bound as row key, column1, value.
				return "INSERT INTO " + table + " (" + name_rowkey + ", " + name_column1 + ", " + name_value + ") VALUES (?, ?, ?)";	// No I18N
			case GET:
				return "SELECT " + name_value + " FROM " + table + " WHERE " + name_rowkey + " = ? AND " + name_column1 + " = ?";	// No I18N
			case GET_ROW:
				// Binds only the row key and returns column1 and value for every cell in that row.
				return "SELECT " + name_column1 + ", " + name_value + " FROM " + table + " WHERE " + name_rowkey + " = ?";	// No I18N
			default:
				// Only DELETE is left to reach this branch.
				return "DELETE FROM " + table + " WHERE " + name_rowkey + " = ? AND " + name_column1 + " = ?";	// No I18N
		}
	}
}
