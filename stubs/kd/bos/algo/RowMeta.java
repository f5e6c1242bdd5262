/*
 * Stand-in for the platform class kd.bos.algo.RowMeta: the ordered columns of a data set, with a
 * case-insensitive lookup of a field's position.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Field[] fields;
	/** Lower-cased field name to its first position. */
	private final Map<String, Integer> positions = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
		for (int i = 0; i < this.fields.length; i++) {
			positions.putIfAbsent(key(this.fields[i].getName()), i);
		}
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	/** Position of the field, ignoring case, or -1 when absent. */
	public int getFieldIndex(String name) {
		Integer index = name == null ? null : positions.get(key(name));
		return index == null ? -1 : index;
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}
}
