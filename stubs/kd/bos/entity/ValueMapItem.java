/*
 * Stand-in for the platform class kd.bos.entity.ValueMapItem: one choice of a combo field,
 * holding the stored value and the name shown for it.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;
	private final LocaleString name;

	public ValueMapItem(String imageKey, String value, LocaleString name) {
		this.value = value;
		this.name = name;
	}
}
