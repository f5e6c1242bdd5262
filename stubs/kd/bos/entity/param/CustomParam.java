/*
 * Stand-in for the platform class kd.bos.entity.param.CustomParam: names the custom system
 * parameters to load. Here it is only the set of keys to search for.
 */
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class CustomParam {

	private final Set<String> searchKeySet = new LinkedHashSet<>();

	public Set<String> getSearchKeySet() {
		return searchKeySet;
	}
}
