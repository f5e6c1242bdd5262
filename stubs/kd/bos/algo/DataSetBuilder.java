/*
 * Stand-in for the platform class kd.bos.algo.DataSetBuilder: collects rows for a row meta and
 * builds an in-memory DataSet from them.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
	private final RowMeta meta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(RowMeta meta) {
		this.meta = meta;
	}

	/** Adds a copy of the row; its length must match the row meta. */
	public DataSetBuilder append(Object[] row) {
		int width = meta.getFields().length;
		if (row.length != width) {
			throw new IllegalArgumentException("Row has " + row.length + " values, row meta has " + width + " fields");
		}
		rows.add(row.clone());
		return this;
	}

	public DataSet build() {
		return new DataSet(meta, new ArrayList<>(rows));
	}
}
