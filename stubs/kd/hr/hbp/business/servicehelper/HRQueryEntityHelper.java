/*
 * Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRQueryEntityHelper: queries a query entity.
 * Here it filters, sorts, pages and projects the rows of the in-memory StandInDatabase.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.StandInDatabase;
import kd.bos.orm.query.QFilter;

public final class HRQueryEntityHelper {

	private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

	private HRQueryEntityHelper() {
	}

	public static HRQueryEntityHelper getInstance() {
		return INSTANCE;
	}

	public DynamicObjectCollection getQueryDyoColl(QueryEntityType type, String selectFields, QFilter[] filters,
			String orderBy) {
		return getQueryDyoColl(type, selectFields, filters, orderBy, 0, 0);
	}

	/**
	 * Rows passing every filter, stably sorted by orderBy ("a ASC,b DESC,c"), rows start..start+limit-1 of them
	 * (limit <= 0: all from start), each projected to exactly the select fields.
	 */
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType type, String selectFields, QFilter[] filters,
			String orderBy, int start, int limit) {
		List<DynamicObject> matched = new ArrayList<>();
		for (DynamicObject row : StandInDatabase.rows(type.getName())) {
			if (passes(row, filters)) {
				matched.add(row);
			}
		}
		Comparator<DynamicObject> order = comparator(orderBy);
		if (order != null) {
			matched.sort(order);
		}
		List<String> fields = new ArrayList<>();
		if (selectFields != null) {
			for (String field : selectFields.split(",")) {
				if (!field.trim().isEmpty()) {
					fields.add(field.trim());
				}
			}
		}
		int from = Math.max(start, 0);
		int to = limit <= 0 ? matched.size() : (int) Math.min((long) from + limit, matched.size());
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (int i = from; i < to; i++) {
			DynamicObject row = matched.get(i);
			DynamicObject projected = new DynamicObject();
			for (String field : fields) {
				projected.set(field, row.get(field));
			}
			result.add(projected);
		}
		return result;
	}

	private static boolean passes(DynamicObject row, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(row)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Comparator for "a ASC,b DESC,c", or null when there is nothing to sort by. */
	private static Comparator<DynamicObject> comparator(String orderBy) {
		if (orderBy == null) {
			return null;
		}
		Comparator<DynamicObject> result = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			String field = words[0];
			boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
			Comparator<DynamicObject> next = (a, b) -> QFilter.compareValues(a.get(field), b.get(field));
			if (desc) {
				next = next.reversed();
			}
			result = result == null ? next : result.thenComparing(next);
		}
		return result;
	}
}
