/*
 * Stand-in for the platform class kd.hr.hbp.business.service.diff.HRPluginProxy: calls an
 * extension point. No extension can be registered here, so the default plugin is always used.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

	private final T defaultPlugin;

	HRPluginProxy(T defaultPlugin) {
		this.defaultPlugin = defaultPlugin;
	}

	/** Applies call to the default plugin and returns its result (which may be null) as a one-item list. */
	public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
		List<R> results = new ArrayList<>(1);
		results.add(call.apply(defaultPlugin));
		return results;
	}
}
