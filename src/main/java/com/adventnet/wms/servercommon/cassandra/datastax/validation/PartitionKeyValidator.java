package com.adventnet.wms.servercommon.cassandra.datastax.validation;

/**
 * The partition key validator kept in a table's TableProps; DEFAULT is used where a table gives
 * none.
 */
public class PartitionKeyValidator
{
	public static final PartitionKeyValidator DEFAULT = new PartitionKeyValidator("DEFAULT");	// No I18N

	private final String name;

	public PartitionKeyValidator(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
