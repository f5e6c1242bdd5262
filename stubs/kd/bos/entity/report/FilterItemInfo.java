/*
 * Stand-in for the platform class kd.bos.entity.report.FilterItemInfo: one filter field of a
 * report page with its value.
 */
package kd.bos.entity.report;

public class FilterItemInfo {

	private final String propName;
	private final Object value;

	public FilterItemInfo(String propName, Object value) {
		this.propName = propName;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
