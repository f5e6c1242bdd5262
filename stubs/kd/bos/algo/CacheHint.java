/*
 * Stand-in for the platform class kd.bos.algo.CacheHint: the id and lifetime under which
 * DataSet.cache stores a snapshot. A null id means a random one; a timeout <= 0 means no expiry.
 */
package kd.bos.algo;

public class CacheHint {
	private long timeout;
	private String cacheId;

	private CacheHint() {
	}

	/** A new hint: no id (a random one is chosen) and no expiry. */
	public static CacheHint getDefault() {
		return new CacheHint();
	}

	/** Lifetime in milliseconds; <= 0 never expires. */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public String getCacheId() {
		return cacheId;
	}
}
