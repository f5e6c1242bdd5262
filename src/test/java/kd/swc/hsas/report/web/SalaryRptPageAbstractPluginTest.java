/*
 * Pushes SalaryDetailQueryRpt past a single query page with generated persons, then disturbs its
 * state to reach each path and message. search records a click flag in the page cache and runs
 * queryBatchBy. It returns the prefix that the tests add batch indexes to, so they can read or
 * close cached batches. assertMessage expects a KDBizException with exactly the given message.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.StandInDatabase;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.report.ReportTestData;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.example.SalaryRptExample;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Results past one query page (5000 rows): background loading, waiting pages, replayed searches and their messages.
 */
public class SalaryRptPageAbstractPluginTest {

	private static void assertMessage(String message, Executable executable) {
		assertEquals(message, assertThrows(KDBizException.class, executable).getMessage());
	}

	private static String search(ReportQueryParam queryParam, String clickSearchFlag) {
		// The flag goes into the page cache first, because queryBatchBy builds its cache keys from
		// it.
		new SWCPageCache((String) queryParam.getCustomParam().get("pageid")).put("last_click_search_flag", clickSearchFlag);
		new SalaryDetailQueryRpt().queryBatchBy(queryParam);
		return SalaryRptService.getBatchIdCaCheKeyPre((String) queryParam.getCustomParam().get("pageid"), clickSearchFlag);
	}

	@Test
	public void largeResultIsLoadedInBackgroundAndReadBackWhole() throws Throwable {
		// persons, records each, sumtype; 5000 rows fill the first query page exactly, leaving the background load nothing
		for (int[] size : new int[][] {{2600, 2, 2}, {2600, 2, 1}, {5000, 1, 1}}) {
			// 2600 persons with 2 records make 5200 rows, 200 past the first page, run once with
			// and once without subtotals.
			String sumType = String.valueOf(size[2]);
			ReportQueryParam queryParam = ReportTestData.exampleQuery();
			ReportTestData.generatePersons(size[0], size[1], sumType);

			List<Row> rows = SalaryRptExample.queryDetail(queryParam, Lists.newArrayList());

			List<String> seqs = rows.stream().filter(row -> row.getInteger("rowtype") == 1).map(row -> row.getString("seq"))
					.collect(Collectors.toList());
			// Every generated record comes back once, including those loaded in the background,
			// numbered from 1 without gaps.
			assertEquals(size[0] * size[1], seqs.size());
			for (int i = 0; i < seqs.size(); i++) {
				assertEquals(String.valueOf(i + 1), seqs.get(i));
			}
			// Subtotal rows, type 2, appear one per person only under sum type "2".
			assertEquals("2".equals(sumType) ? size[0] : 0, rows.stream().filter(row -> row.getInteger("rowtype") == 2).count());
			Row total = rows.get(rows.size() - 1);
			assertEquals(3, (int) total.getInteger("rowtype"));
			assertEquals(size[0] + "人数", total.getString("empnumber"));
			// The total amount is persons times records times 100: 2600 * 2 * 100 = 520000 for the
			// first size.
			assertEquals(0, new BigDecimal(size[0] * size[1] * 100).compareTo(total.getBigDecimal("salaryitem_1001")));
		}
	}

	@Test
	public void sameSearchAgainIsReplayedFromCacheUntilItsBatchesExpire() throws Exception {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		ReportTestData.generatePersons(1250, 2, "2");
		String batchKeyPre = search(queryParam, "search-1");
		// Emptying the person table shows that the second call replays the cached batches rather
		// than querying again.
		StandInDatabase.put("hsas_calpersonquery", Lists.newArrayList());

		DataSet replayed = new SalaryDetailQueryRpt().queryBatchBy(queryParam);
		// The replay yields three rows, the batch count the first search cached for 2500 records.
		assertEquals(Lists.newArrayList(0L, 0L, 0L), Lists.newArrayList(replayed).stream().map(row -> row.getLong("id"))
				.collect(Collectors.toList()));

		// Closing a single cached batch is enough for the replay to report the result as expired.
		Algo.getCacheDataSet(batchKeyPre + 0).close();
		assertMessage("查询结果已过期，请重新查询或刷新数据。", () -> new SalaryDetailQueryRpt().queryBatchBy(queryParam));
	}

	@Test
	public void replacedSearchIsExpiredAndItsBackgroundLoadClearsItsBatches() throws Exception {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		ReportTestData.generatePersons(2600, 2, "2");
		String batchKeyPre = search(queryParam, "search-1");
		// A newer search flag makes search-1's state stale: querying now fails, and search-1's
		// background load, running because 5200 rows pass one page, clears its batches.
		new SWCPageCache((String) queryParam.getCustomParam().get("pageid")).put("last_click_search_flag", "search-2");

		assertMessage("本次查询结果已过期，请重新查询。", () -> new SalaryDetailQueryRpt().query(queryParam, null));
		// The batches are cleared in the background, so the test polls every 20 ms for up to 10
		// seconds until reading batch 0 throws IllegalStateException.
		long deadline = System.currentTimeMillis() + 10000;
		boolean cleared = false;
		while (!cleared && System.currentTimeMillis() < deadline) {
			try {
				Algo.getCacheDataSet(batchKeyPre + 0);
				Thread.sleep(20);
			} catch (IllegalStateException e) {
				cleared = true;
			}
		}
		assertTrue(cleared);
	}

	@Test
	public void missingPageStateAndExportTimeoutGiveTheirMessages() throws Exception {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		// No search has run yet, so there is no page state for this page id.
		assertMessage("缓存已失效，请重新查询或刷新数据。", () -> new SalaryDetailQueryRpt().queryBatchBy(queryParam));

		search(queryParam, "search-1");
		// The export wait flag is tested only after a search has left page state behind.
		queryParam.getCustomParam().put("export_wait_time_out", true);
		assertMessage("查询数据量太大，等待查询结果超时，请稍后再试。", () -> new SalaryDetailQueryRpt().query(queryParam, null));

		queryParam.getCustomParam().remove("pageid");
		// The expected message ends with a space and must match exactly.
		assertMessage("pageid can not null when query data ", () -> new SalaryDetailQueryRpt().query(queryParam, null));
	}

	@Test
	public void pagePastTheLoadedBatchesWaitsForTheBackgroundLoadOrGivesUp() throws Exception {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		ReportTestData.generatePersons(1250, 2, "2");
		search(queryParam, "search-1");
		String pageId = (String) queryParam.getCustomParam().get("pageid");
		SalaryDetailQueryRpt rpt = new SalaryDetailQueryRpt();
		SalaryRptQueryInfo staleInfo = rpt.getCacheQueryInfo(pageId);
		// The cached info now says only 2 batches exist, loading is unfinished and no waiting is
		// allowed; index 2 asks for the third batch.
		staleInfo.setLoadAll(false);
		staleInfo.setTotalBatch(2);
		staleInfo.setPageWaitTime(0);
		queryParam.byBatchInfo().setCurrentBatchIndex(2);

		// the page cache already knows everything is loaded: one poll later the last batch comes with the total
		List<Row> rows = Lists.newArrayList(rpt.query(queryParam, null, staleInfo));
		assertEquals("总计", rows.get(rows.size() - 1).getString("seq"));

		// nothing loads any more: once the wait time is used up the page gives up
		rpt.cacheQueryInfo(staleInfo);
		// With the load-all flag gone, both the cached info and the page cache say loading is
		// unfinished; the message names the batch by its index, 2.
		new SWCPageCache(pageId).remove(SalaryRptService.getLoadAllCacheKey("search-1"));
		assertMessage("获取第2批数据失败，后台仍在查询，请稍后再试。", () -> rpt.query(queryParam, null, staleInfo));
	}
}
