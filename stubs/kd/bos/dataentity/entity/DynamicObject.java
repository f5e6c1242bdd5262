/*
 * Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a bag of named properties kept in
 * insertion order, with names matched without regard to case and dotted names resolved through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {

	/** Property values keyed by lower-cased name, in insertion order. */
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject() {
	}

	/**
	 * The property of that whole name if present; otherwise, for a dotted name, the rest of the name resolved on
	 * the first leading part that names a referenced DynamicObject; null when missing.
	 */
	public Object get(String name) {
		String key = key(name);
		if (values.containsKey(key)) {
			return values.get(key);
		}
		for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.', dot + 1)) {
			Object head = values.get(key.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(key.substring(dot + 1));
			}
		}
		return null;
	}

	public void set(String name, Object value) {
		values.put(key(name), value);
	}

	public String getString(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = textOf(name, value);
		return text == null ? 0L : Long.parseLong(text);
	}

	public int getInt(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getInt("id");
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = textOf(name, value);
		return text == null ? 0 : Integer.parseInt(text);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			return "true".equalsIgnoreCase(text) || "1".equals(text);
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).signum() != 0;
		}
		return false;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** The stored collection, or a new empty one (not stored) when the property is absent or null. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
	}

	public Object getPkValue() {
		return get("id");
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/** Trimmed text of a String value (null when null or blank); other types cannot be converted. */
	private static String textOf(String name, Object value) {
		if (value == null) {
			return null;
		}
		if (!(value instanceof String)) {
			throw new ClassCastException("Property " + name + " holds a " + value.getClass().getName()
					+ ", not a number");
		}
		String text = ((String) value).trim();
		return text.isEmpty() ? null : text;
	}
}
