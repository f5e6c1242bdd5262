/*
 * Stand-in for the platform class kd.bos.algo.CachedDataSet: a snapshot of a data set's rows kept
 * in a process-wide, thread-safe cache under an id until it expires or is closed.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {
	private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

	private final String cacheId;
	private final RowMeta meta;
	private final List<Object[]> rows;
	/** Absolute expiry time in ms, Long.MAX_VALUE for never. */
	private final long expiresAt;

	private CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows, long expiresAt) {
		this.cacheId = cacheId;
		this.meta = meta;
		this.rows = rows;
		this.expiresAt = expiresAt;
	}

	/** Stores a snapshot (replacing any entry of that id) and drops expired entries. */
	static CachedDataSet put(String id, RowMeta meta, List<Object[]> rows, long timeout) {
		long now = System.currentTimeMillis();
		long expiresAt = timeout <= 0 || timeout > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeout;
		CACHE.values().removeIf(c -> c.expiresAt <= now);
		CachedDataSet cached = new CachedDataSet(id, meta, rows, expiresAt);
		CACHE.put(id, cached);
		return cached;
	}

	static CachedDataSet get(String id) {
		CachedDataSet cached = id == null ? null : CACHE.get(id);
		if (cached != null && cached.expiresAt <= System.currentTimeMillis()) {
			CACHE.remove(id, cached);
			throw new IllegalStateException("Cached data set has expired: " + id);
		}
		if (cached == null) {
			throw new IllegalStateException("No cached data set with id: " + id);
		}
		return cached;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Up to limit rows starting at index start (both clamped to the rows held). */
	public List<Row> getList(int start, int limit) {
		int from = Math.max(0, Math.min(start, rows.size()));
		int to = (int) Math.min(rows.size(), (long) from + Math.max(0, limit));
		List<Row> list = new ArrayList<>(to - from);
		for (int i = from; i < to; i++) {
			list.add(new Row(meta, rows.get(i)));
		}
		return list;
	}

	/** Drops this set from the cache. */
	public void close() {
		CACHE.remove(cacheId, this);
	}
}
