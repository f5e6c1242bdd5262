/*
 * Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: a plain list of
 * DynamicObject rows.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	public DynamicObjectCollection() {
	}
}
