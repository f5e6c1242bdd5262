/*
 * Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads a stored business object
 * by primary key, here from the in-memory StandInDatabase.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDatabase;

public final class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	/** The stored row (not a copy) of the entity whose id equals pk numerically, or null. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		BigDecimal wanted = number(pk);
		if (wanted == null) {
			return null;
		}
		for (DynamicObject row : StandInDatabase.rows(entityName)) {
			BigDecimal id = number(row.getPkValue());
			if (id != null && id.compareTo(wanted) == 0) {
				return row;
			}
		}
		return null;
	}

	/** A primary key as a number: Numbers and numeric Strings convert, a DynamicObject gives its own key. */
	private static BigDecimal number(Object pk) {
		if (pk instanceof DynamicObject) {
			return number(((DynamicObject) pk).getPkValue());
		}
		if (pk instanceof BigDecimal) {
			return (BigDecimal) pk;
		}
		if (pk instanceof Number || pk instanceof String) {
			try {
				return new BigDecimal(pk.toString().trim());
			} catch (NumberFormatException notNumeric) {
				return null;
			}
		}
		return null;
	}
}
