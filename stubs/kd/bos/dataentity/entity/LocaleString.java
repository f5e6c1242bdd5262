/*
 * Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text shown to users.
 * Here it holds a single value for the current locale.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
