/*
 * Stand-in for the platform class kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper:
 * tells which organisations the user may see. Here they are the org values of the rows of the
 * stand-in entity perm_org; with no rows every organisation is allowed.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.StandInDatabase;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

	public static HasPermOrgResult getPermOrgs(String appId, String entityCode) {
		List<DynamicObject> rows = StandInDatabase.rows("perm_org");
		if (rows.isEmpty()) {
			return new HasPermOrgResult(true, new ArrayList<Long>());
		}
		List<Long> orgs = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			orgs.add(row.getLong("org"));
		}
		return new HasPermOrgResult(false, orgs);
	}
}
