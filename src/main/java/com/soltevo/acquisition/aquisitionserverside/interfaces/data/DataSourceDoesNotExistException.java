/*
 * Exception that reports data source IDs that were not found, keeping them both in its message and
 * in a list that getMissingIds returns.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The exception is thrown when client tries to communicate with a data source
 * which doesn't exist.
 * 
 */
public class DataSourceDoesNotExistException extends AcquisitionServerException
{
	private static final long	serialVersionUID	= 1L;
	private final List<Long> missingIds = new ArrayList<>();

	/**
	 * Leaves missingIds empty and passes no message of its own.
	 */
	public DataSourceDoesNotExistException()
	{

	}

	public DataSourceDoesNotExistException(Long dataSourceId)
	{
		// Wraps the single ID in a one-element list so that the message and missingIds come from
		// the same list.
		this(Collections.singletonList(dataSourceId));
	}

	private DataSourceDoesNotExistException(List<Long> dataSourceIds)
	{
		super(buildString(dataSourceIds));
		this.missingIds.addAll(dataSourceIds);
	}

	public List<Long> getMissingIds()
	{
		return this.missingIds;
	}

	public static String buildString(List<Long> dataSourceIds)
	{
		StringBuilder missingStr = new StringBuilder("DataSource Ids ");
		missingStr.append("{");
		int size = dataSourceIds.size();
		int count = 0;
		for(Long id: dataSourceIds)
		{
			missingStr.append(id);
			// A separator goes after every ID but the last, so {3, 7} gives "DataSource Ids {3, 7}
			// not found." and an empty list gives "DataSource Ids {} not found.".
			if(count < size - 1)
			{
				missingStr.append(", ");
			}
			count++;
		}
		missingStr.append("} not found.");
		return missingStr.toString();
	}
}
