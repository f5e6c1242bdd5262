/*
 * Stand-in for the platform class kd.bos.algo.Row: a read-only view of one data set row with typed
 * getters. It also holds the small value helpers (number conversion, addition) that the other
 * classes of this package share.
 */
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String field) {
		int index = meta.getFieldIndex(field);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown field: " + field);
		}
		return values[index];
	}

	public String getString(String field) {
		return toStr(get(field));
	}

	public Long getLong(String field) {
		Object v = get(field);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			return Long.valueOf(((String) v).trim());
		}
		throw wrongType(field, v, "Long");
	}

	public Integer getInteger(String field) {
		Object v = get(field);
		if (v == null || v instanceof Integer) {
			return (Integer) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			return Integer.valueOf(((String) v).trim());
		}
		throw wrongType(field, v, "Integer");
	}

	public BigDecimal getBigDecimal(String field) {
		return toBigDecimal(get(field));
	}

	private static IllegalArgumentException wrongType(String field, Object v, String type) {
		return new IllegalArgumentException("Field " + field + " holds a " + v.getClass().getName()
				+ ", not convertible to " + type);
	}

	// ---- value helpers shared by the package ----

	/** Text form: null stays null, BigDecimal without exponent, anything else String.valueOf. */
	static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	static boolean isWhole(Object v) {
		return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
	}

	static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number || v instanceof String) {
			return new BigDecimal(v.toString().trim());
		}
		throw new IllegalArgumentException("Not a number: " + v);
	}

	/** Sum of two values: null if either is null, Long if both are whole, else BigDecimal. */
	static Object add(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (isWhole(a) && isWhole(b)) {
			return ((Number) a).longValue() + ((Number) b).longValue();
		}
		return toBigDecimal(a).add(toBigDecimal(b));
	}
}
