/*
 * Stand-in for the platform class kd.bos.algo.Algo: the entry point that hands out data set
 * builders and reads data sets back from the in-memory cache.
 */
package kd.bos.algo;

public class Algo {
	private Algo() {
	}

	/** The name only labels the caller here; every instance behaves the same. */
	public static Algo create(String name) {
		return new Algo();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new DataSetBuilder(rowMeta);
	}

	/** The cached set of that id; throws when the id is unknown, closed or expired. */
	public static CachedDataSet getCacheDataSet(String cacheId) {
		return CachedDataSet.get(cacheId);
	}
}
