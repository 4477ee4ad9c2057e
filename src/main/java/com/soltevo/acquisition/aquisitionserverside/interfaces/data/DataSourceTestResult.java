/*
 * Serializable value that records one test-connection outcome: the package tested, its result and
 * a message, all fixed at construction and read through getters.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.io.Serializable;

/**
 * Represents Data Source test connection result for a specific data source package.
 * 
 */
public class DataSourceTestResult implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private final Package				packge;
	private final Result				result;
	private final String				message;

	/**
	 * The fields are final, so this no-argument constructor must assign each one, and it sets them
	 * all to null.
	 */
	@SuppressWarnings("unused")
	private DataSourceTestResult()
	{
		this.packge = null;
		this.result = null;
		this.message = null;
	}

	public DataSourceTestResult(Package packge, Result result, String message)
	{
		this.packge = packge;
		this.result = result;
		this.message = message;
	}

	public Package getPackage()
	{
		return packge;
	}

	public Result getResult()
	{
		return result;
	}

	public String getMessage()
	{
		return message;
	}

	public static enum Result implements Serializable
	{
		WARNING, PASSED, FAILED;
	}

	public static enum Package implements Serializable
	{
		/**
		 * Each constant carries a display name that toString returns, so CLOUD prints as "Cloud"
		 * while name() still returns "CLOUD".
		 */
		NONE("None"), CONFIGURATION("Configuration"), PERFORMANCE("Performance"), CLOUD("Cloud"), INTEGRATION("Integration");

		private final String	name;

		private Package(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
