/*
 * Stand-in for the platform class kd.bos.entity.report.ReportBatchQueryInfo: which batch of a
 * report query is asked for and how big batches and the row cache are.
 */
package kd.bos.entity.report;

public class ReportBatchQueryInfo {

	private int currentBatchIndex;
	private int countPerBatch;
	private int maxRowCountCached;

	public int getCurrentBatchIndex() {
		return currentBatchIndex;
	}

	public void setCurrentBatchIndex(int currentBatchIndex) {
		this.currentBatchIndex = currentBatchIndex;
	}

	public void setCountPerBatch(int countPerBatch) {
		this.countPerBatch = countPerBatch;
	}

	public void setMaxRowCountCached(int maxRowCountCached) {
		this.maxRowCountCached = maxRowCountCached;
	}
}
