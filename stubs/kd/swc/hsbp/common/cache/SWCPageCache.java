/*
 * Stand-in for the platform class kd.swc.hsbp.common.cache.SWCPageCache: values kept for one report
 * page. Here each page id has an in-memory map shared by all threads; writes take effect at once.
 */
package kd.swc.hsbp.common.cache;

import java.util.concurrent.ConcurrentHashMap;

public class SWCPageCache {

	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> PAGES =
			new ConcurrentHashMap<>();

	private final ConcurrentHashMap<String, Object> values;

	public SWCPageCache(String pageId) {
		String id = pageId == null ? "" : pageId;
		this.values = PAGES.computeIfAbsent(id, k -> new ConcurrentHashMap<String, Object>());
	}

	/** Unchecked cast rather than type.cast, so a primitive class such as boolean.class works too. */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> type) {
		return (T) values.get(key);
	}

	/** Stores the value; a null value removes the key. */
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void remove(String key) {
		values.remove(key);
	}

	/** Nothing to do: writes are immediate. */
	public void saveChanges() {
	}
}
