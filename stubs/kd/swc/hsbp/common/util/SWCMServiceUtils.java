/*
 * Stand-in for the platform class kd.swc.hsbp.common.util.SWCMServiceUtils: calls services of other
 * apps. Here only the entity release lookup is answered, from the stand-in entity hrcs_entityrelease.
 */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDatabase;

public class SWCMServiceUtils {

	public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
		if (!"getEntityReleaseInfoByName".equals(methodName)) {
			throw new UnsupportedOperationException(
					"Service not available here: " + appId + "/" + serviceName + "." + methodName);
		}
		Object name = params == null || params.length == 0 ? null : params[0];
		if (name == null) {
			return null;
		}
		String wanted = String.valueOf(name);
		for (DynamicObject row : StandInDatabase.rows("hrcs_entityrelease")) {
			if (wanted.equals(row.getString("name"))) {
				return row;
			}
		}
		return null;
	}
}
