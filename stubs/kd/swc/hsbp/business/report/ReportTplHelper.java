/*
 * Stand-in for the platform class kd.swc.hsbp.business.report.ReportTplHelper: maps a report field
 * to the key to sort by. The stand-in database sorts every field by its own value.
 */
package kd.swc.hsbp.business.report;

import java.util.Map;

import kd.bos.entity.MainEntityType;

public class ReportTplHelper {

	public static String getOrderByKey(String fieldCode, Map<String, MainEntityType> entityTypeMap) {
		return fieldCode;
	}
}
