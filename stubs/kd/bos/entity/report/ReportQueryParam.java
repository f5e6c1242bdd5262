/*
 * Stand-in for the platform class kd.bos.entity.report.ReportQueryParam: what a report page
 * passes to its data plugin (filters, custom parameters and batch information).
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

	private FilterInfo filter = new FilterInfo();
	private final Map<String, Object> customParam = new HashMap<>();
	private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public ReportBatchQueryInfo byBatchInfo() {
		return batchInfo;
	}
}
