/*
 * Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: reads
 * custom system parameters. Here they come from Java system properties of the same name.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

	public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
		Map<String, String> result = new HashMap<>();
		for (String key : param.getSearchKeySet()) {
			String value = key == null ? null : System.getProperty(key);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}
}
