/*
 * Stand-in for the platform class kd.bos.algo.GroupbyDataSet: groups a data set's rows by key
 * fields (in order of first appearance) and computes sum and maxP aggregates per group.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
	private final DataSet source;
	private final int[] keys;
	private final List<Field> aggFields = new ArrayList<>();
	private final List<Function<List<Object[]>, Object>> aggs = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keyNames) {
		this.source = source;
		this.keys = new int[keyNames.length];
		for (int i = 0; i < keyNames.length; i++) {
			keys[i] = source.index(keyNames[i]);
		}
	}

	/** Sum of a field, named as the field: nulls skipped, Long when all values are whole. */
	public GroupbyDataSet sum(String field) {
		final int col = source.index(field);
		Field f = source.meta.getFields()[col];
		boolean whole = f.getDataType() == DataType.IntegerType || f.getDataType() == DataType.LongType;
		aggFields.add(new Field(f.getName(), whole ? DataType.LongType : DataType.BigDecimalType));
		aggs.add(group -> {
			Object total = null;
			for (Object[] r : group) {
				Object v = r[col];
				if (v != null) {
					Object start = Row.isWhole(v) ? (Object) ((Number) v).longValue() : Row.toBigDecimal(v);
					total = total == null ? start : Row.add(total, v);
				}
			}
			return total;
		});
		return this;
	}

	/** valueField of the first row with the greatest non-null compareField. */
	public GroupbyDataSet maxP(String compareField, String valueField, String alias) {
		final int cmp = source.index(compareField);
		final int val = source.index(valueField);
		aggFields.add(new Field(alias, source.meta.getFields()[val].getDataType()));
		aggs.add(group -> {
			Object[] best = null;
			for (Object[] r : group) {
				if (r[cmp] != null && (best == null || QFilter.compareValues(r[cmp], best[cmp]) > 0)) {
					best = r;
				}
			}
			return best == null ? null : best[val];
		});
		return this;
	}

	/** One row per key combination: key columns, then aggregates in call order. */
	public DataSet finish() {
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		if (keys.length == 0) {
			groups.put(Collections.emptyList(), source.rows);
		} else {
			for (Object[] r : source.rows) {
				List<Object> key = new ArrayList<>(keys.length);
				for (int k : keys) {
					key.add(r[k]);
				}
				groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
			}
		}
		Field[] srcFields = source.meta.getFields();
		Field[] fields = new Field[keys.length + aggFields.size()];
		for (int i = 0; i < keys.length; i++) {
			fields[i] = srcFields[keys[i]];
		}
		for (int j = 0; j < aggFields.size(); j++) {
			fields[keys.length + j] = aggFields.get(j);
		}
		List<Object[]> out = new ArrayList<>(groups.size());
		for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
			Object[] row = new Object[fields.length];
			for (int i = 0; i < keys.length; i++) {
				row[i] = g.getKey().get(i);
			}
			for (int j = 0; j < aggs.size(); j++) {
				row[keys.length + j] = aggs.get(j).apply(g.getValue());
			}
			out.add(row);
		}
		return new DataSet(new RowMeta(fields), out);
	}
}
