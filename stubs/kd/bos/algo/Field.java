/*
 * Stand-in for the platform class kd.bos.algo.Field: one named, typed column of a row meta.
 */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}
}
