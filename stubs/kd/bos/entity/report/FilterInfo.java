/*
 * Stand-in for the platform class kd.bos.entity.report.FilterInfo: the filter values of a report
 * page, kept in memory by field name, with typed getters.
 */
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

	private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

	/** Adds the item; a later item with the same name replaces the earlier one. */
	public void addFilterItem(String propName, Object value) {
		items.put(propName, new FilterItemInfo(propName, value));
	}

	public FilterItemInfo getFilterItem(String propName) {
		return items.get(propName);
	}

	public String getString(String propName) {
		Object value = valueOf(propName);
		if (value == null) {
			return null;
		}
		return value instanceof String ? (String) value : String.valueOf(value);
	}

	public long getLong(String propName) {
		Object value = valueOf(propName);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && !((String) value).trim().isEmpty()) {
			return Long.parseLong(((String) value).trim());
		}
		return 0L;
	}

	public Date getDate(String propName) {
		Object value = valueOf(propName);
		return value instanceof Date ? (Date) value : null;
	}

	private Object valueOf(String propName) {
		FilterItemInfo item = items.get(propName);
		return item == null ? null : item.getValue();
	}
}
