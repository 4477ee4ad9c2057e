package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import com.onaro.commons.util.Pair;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Include the mapping between the package and the conclusion in the context of a specific data source baseline which identified by the data source ID.
 * 
 */
public class DataSourceStatusConclusion implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Enum which represent the conclusion of the status diff for a specific package that is part of the baseline package
	 */
	public static enum StatusConclusion
	{
		/** No status diff is needed and no conclusion has been made */
		NA,
		/** no change in the packages status and success */
		NO_CHANGE_SUCCESS,
		/** no change in the packages status but error */
		NO_CHANGE_ERROR,
		/** package in status polling */
		POLLING,
		/** status changed from error to success */
		BEFORE_FAIL_NOW_SUCCESS,
		/** status changed from success to error */
		BEFORE_SUCCESS_NOW_ERROR,
		/** status diff file parsing error */
		DIFF_ERROR;

	}

	/**
	 * Enum which represent the final conclusion of all the packages of data source
	 */
	public static enum AggregatedConclusion
	{
		/** baseline aggregated conclusion can't be made */
		NA,
		/** baseline conclusion is better because all the packages are at least not worse or they are in the conclusion of error before but success now */
		BETTER,
		/** baseline conclusion is worse because at least one of the packages status in error or diff is not worked */
		WORSE;
	}

	/**Holds the source ID of the data source that the current conclusion refers to it*/
	private long		dataSourceId;
	/**
	 * Maps between a package and its status and conclusion in the when the status collection happened before applying patch exiting the baseline test process and
	 * also holds the current status conclusion
	 * <PRE>
	 * Entries in this map: 
	 * 		Key = the package name of the current conclusion map, the package is applicable only if it contains data, and it is a package that supported at the moment. 
	 * 		Value = Pair<status, statusConclusion>
	 * 			<BR>&lt;&gt; status = {@link com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceBaselineDetails.Status}
	 * 			<BR>&lt;&gt; statusConclusion = {@link StatusConclusion}
	 * </PRE>
	 */
	private Map<DataSourceAudit.Package, Pair<DataSourceBaselineDetails.Status, StatusConclusion>>	packageToStatusBeforePatchAndConclusion;

	/** Aggregated conclusion across all package of the data source */
	private AggregatedConclusion													aggregatedConclusion;

	/** Contains list of the state that considered as a success state for data source conclusion */
	public static final EnumSet<StatusConclusion>						SUCCESS	= EnumSet.of(StatusConclusion.BEFORE_FAIL_NOW_SUCCESS,
																																			StatusConclusion.NO_CHANGE_SUCCESS);

	/**
	 * Creates {@link DataSourceStatusConclusion} instance and initialise related members
	 * @param dataSourceId
	 */
	public DataSourceStatusConclusion(long dataSourceId)
	{
		this.dataSourceId = dataSourceId;
		this.packageToStatusBeforePatchAndConclusion = new HashMap<>();

		// The data source status doesn't contains any package with status so the aggregated conclusion should be NA,
		this.aggregatedConclusion = null;
	}

	/**
	 * Leaves the map and the conclusion null; getAggregatedConclusion still reports NA.
	 */
	private DataSourceStatusConclusion()
	{
	}

	public long getDataSourceId()
	{
		return dataSourceId;
	}

	public Map<DataSourceAudit.Package, Pair<DataSourceBaselineDetails.Status, StatusConclusion>> getPackageToStatusBeforePatchAndConclusion()
	{
		return packageToStatusBeforePatchAndConclusion;
	}

	/**
	 * Null means no package has been added yet, and it is reported as NA.
	 */
	public AggregatedConclusion getAggregatedConclusion()
	{
		return (aggregatedConclusion != null) ? aggregatedConclusion : AggregatedConclusion.NA;
	}

	/**
	 * Registers the given package status and its conclusion and calculate the data source status conclusion based on it.
	 * @param packageName package that identified by the status and related to the baseline results
	 * @param statusBeforePatchAndConclusion pair (status, the conclusion based on the current status and the status in the baseline results)
	 */
	public void addStatusAndConclusion(DataSourceAudit.Package packageName, Pair<DataSourceBaselineDetails.Status, StatusConclusion> statusBeforePatchAndConclusion)
	{
		// A repeated package replaces its map entry, but the aggregate is folded again without
		// undoing the earlier entry's effect, so the result depends on the order of calls.
		packageToStatusBeforePatchAndConclusion.put(packageName, statusBeforePatchAndConclusion);

		// A null pair, or a null conclusion in it, throws NullPointerException here, after the map
		// entry has already been stored.
		switch(statusBeforePatchAndConclusion.y)
		{
			case NA:
				// WORSE is kept; any other state, BETTER included, becomes NA.
				this.aggregatedConclusion = (this.aggregatedConclusion == AggregatedConclusion.WORSE) ? AggregatedConclusion.WORSE : AggregatedConclusion.NA;
				break;
			case NO_CHANGE_SUCCESS:
				// Only the first package can set BETTER; after NA or WORSE the state is unchanged.
				// Example: NA then NO_CHANGE_SUCCESS stays NA.
				this.aggregatedConclusion = (this.aggregatedConclusion == null) ? AggregatedConclusion.BETTER : this.aggregatedConclusion;
				break;
			case NO_CHANGE_ERROR:
				// do nothing
				// data source status conclusion still be the same
				this.aggregatedConclusion = this.aggregatedConclusion;
				break;
			case POLLING:
				// Both arms give NA for a null state, so only WORSE survives polling.
				this.aggregatedConclusion = (this.aggregatedConclusion == null) ? AggregatedConclusion.NA : (this.aggregatedConclusion == AggregatedConclusion.WORSE) ? AggregatedConclusion.WORSE : AggregatedConclusion.NA;
				break;
			case BEFORE_FAIL_NOW_SUCCESS:
				// WORSE turns into NA, while null, NA and BETTER all become BETTER. Example:
				// BEFORE_SUCCESS_NOW_ERROR then this gives WORSE, then NA.
				this.aggregatedConclusion = (this.aggregatedConclusion == AggregatedConclusion.WORSE) ? AggregatedConclusion.NA : AggregatedConclusion.BETTER;
				break;
			case BEFORE_SUCCESS_NOW_ERROR:
				// BETTER turns into NA; every other state becomes WORSE.
				this.aggregatedConclusion = (this.aggregatedConclusion == AggregatedConclusion.BETTER) ? AggregatedConclusion.NA : AggregatedConclusion.WORSE;
				break;
			case DIFF_ERROR:
				// Forces WORSE whatever the earlier packages were.
				this.aggregatedConclusion = AggregatedConclusion.WORSE;
				break;
		}
	}

}
