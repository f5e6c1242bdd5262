/*
 * Stand-in for the platform class kd.hr.hbp.business.service.diff.HRPlugInProxyFactory: builds
 * the proxy for an extension point around its default plugin.
 */
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

	public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
		return new HRPluginProxy<>(defaultPlugin);
	}
}
