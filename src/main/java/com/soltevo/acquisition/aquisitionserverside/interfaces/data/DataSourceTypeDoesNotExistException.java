package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

/**
 * The exception is thrown when client tries to communicate with a data source
 * type which doesn't exist.
 * 
 */
public class DataSourceTypeDoesNotExistException extends AcquisitionServerException
{

	private static final long	serialVersionUID	= 1L;

	/**
	 * For id 5 the message is "Missing data source type with ID 5".
	 */
	public DataSourceTypeDoesNotExistException(long dataSourceTypeId)
	{
		super("Missing data source type with ID " + dataSourceTypeId);
	}

	

}
