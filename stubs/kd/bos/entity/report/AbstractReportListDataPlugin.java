/*
 * Stand-in for the platform class kd.bos.entity.report.AbstractReportListDataPlugin: the base of
 * report data plugins; the platform calls query (or queryBatchBy) and getColumns on it.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

	/** Batch query; the base has none and returns null. */
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		return null;
	}

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

	/** Lets a plugin adjust the columns; the base keeps them as they are. */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		return columns;
	}
}
