/*
 * Runs SalaryDetailQueryRpt against the example data and against generated persons. Detail rows
 * carry running numbers, a subtotal row closes each person, and the last row is the total. Columns
 * are built from column infos into groups nested by their parent headers. queryBatchBy splits the
 * result into cached batches and records the batch count and the loaded flag in the page cache,
 * under keys built from the page id and the last search flag.
 */
package kd.swc.hsas.report.web;

import static kd.swc.hsas.report.ReportTestData.decimal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.report.ReportTestData;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.example.SalaryRptExample;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class SalaryDetailQueryRptTest {

	@Test
	public void detailReportPrintsRowsSubtotalsAndTotalOfTheExample() throws Throwable {
		List<AbstractReportColumn> columns = Lists.newArrayList();
		// queryDetail fills the given list with the report columns and returns every row of every
		// page.
		List<Row> rows = SalaryRptExample.queryDetail(ReportTestData.exampleQuery(), columns);

		// Five detail rows for four persons: person 001 has two records, so its subtotal follows
		// row 2. Subtotal rows repeat their person's number, while the total row shows the person
		// count, "4人数".
		assertEquals(Lists.newArrayList("1", "2", "小计", "3", "小计", "4", "小计", "5", "小计", "总计"),
				rows.stream().map(row -> row.getString("seq")).collect(Collectors.toList()));
		assertEquals(Lists.newArrayList("001", "001", "001", "002", "002", "003", "003", "004", "004", "4人数"),
				rows.stream().map(row -> row.getString("empnumber")).collect(Collectors.toList()));
		// Row 2 is person 001's subtotal; assertEquals on BigDecimal also compares scale, so these
		// sums must keep two decimals.
		assertEquals(decimal("16000.00"), rows.get(2).getBigDecimal("salaryitem_1001"));
		assertEquals(decimal("34700.50"), rows.get(9).getBigDecimal("salaryitem_1001"));
		assertEquals(decimal("5.50"), rows.get(9).getBigDecimal("salaryitem_1002"));

		// The item columns sit under one column group and keep their items' field types, amount
		// for 1001 and decimal for 1002.
		ReportColumnGroup group = (ReportColumnGroup) columns.stream().filter(column -> column instanceof ReportColumnGroup)
				.findFirst().get();
		assertEquals("应发工资", group.getCaption().toString());
		assertEquals(Lists.newArrayList("salaryitem_1001:amount", "salaryitem_1002:decimal"), group.getChildren().stream()
				.map(column -> ((ReportColumn) column).getFieldKey() + ":" + ((ReportColumn) column).getFieldType())
				.collect(Collectors.toList()));
	}

	@Test
	public void columnsSharingAnInnerHeaderStayUnderTheirOwnOuterHeader() {
		SalaryDetailQueryRpt rpt = new SalaryDetailQueryRpt();
		// queryInfo is set directly, so getColumns runs without any query.
		rpt.queryInfo = new SalaryRptQueryInfo();
		List<SalaryRptColumnInfo> columnInfos = Lists.newArrayList();
		for (String outerHeader : new String[] {"应发工资", "实发工资"}) {
			// The first constructor argument becomes the field key, which is why each expected
			// path ends with the outer header again.
			SalaryRptColumnInfo columnInfo = new SalaryRptColumnInfo(outerHeader, "本期", 100, "amount", false, false);
			columnInfo.setParentHeaders(Lists.newArrayList(outerHeader, "基本工资 "));
			columnInfos.add(columnInfo);
		}
		rpt.queryInfo.setSalaryRptColumnInfoList(columnInfos);

		List<AbstractReportColumn> columns = rpt.getColumns(Lists.newArrayList());

		// The shared inner header "基本工资 " is not merged across outer headers: each outer group
		// gets an inner group of its own.
		assertEquals(Lists.newArrayList("应发工资/基本工资 /应发工资", "实发工资/基本工资 /实发工资"), columns.stream().map(column -> {
			ReportColumnGroup group = (ReportColumnGroup) column;
			ReportColumnGroup inner = (ReportColumnGroup) group.getChildren().get(0);
			return group.getCaption() + "/" + inner.getCaption() + "/" + ((ReportColumn) inner.getChildren().get(0)).getFieldKey();
		}).collect(Collectors.toList()));
	}

	@Test
	public void searchCachesItsBatchesAndMarksTheQueryLoaded() throws Throwable {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		// 1250 persons with 2 records each make 2500 detail rows and 1250 subtotals.
		ReportTestData.generatePersons(1250, 2, "2");
		String pageId = (String) queryParam.getCustomParam().get("pageid");
		SWCPageCache pageCache = new SWCPageCache(pageId);
		// The search flag must be in the page cache before queryBatchBy, since the batch, load-all
		// and batch count keys are built from it.
		pageCache.put("last_click_search_flag", "search-1");

		DataSet batches = new SalaryDetailQueryRpt().queryBatchBy(queryParam);

		// persons stay whole: 500 persons (1000 records) a batch
		assertEquals(3, Lists.newArrayList(batches).size());
		assertEquals(Boolean.TRUE, pageCache.get(SalaryRptService.getLoadAllCacheKey("search-1"), Boolean.class));
		assertEquals(3, pageCache.get(SalaryRptService.getTotalBatchCacheKey("search-1"), Integer.class));
		String batchKeyPre = SalaryRptService.getBatchIdCaCheKeyPre(pageId, "search-1");
		// A batch key is the prefix plus a batch index counted from 0, so index 2 is the last and
		// shortest batch.
		assertEquals(1000, Algo.getCacheDataSet(batchKeyPre + 0).getRowCount());
		assertEquals(500, Algo.getCacheDataSet(batchKeyPre + 2).getRowCount());
	}

	@Test
	public void pagesNumberRowsAcrossBatchesAndTotalOnTheLast() throws Throwable {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		ReportTestData.generatePersons(1250, 2, "2");

		List<Row> rows = SalaryRptExample.queryDetail(queryParam, Lists.newArrayList());

		// Row type 1 marks detail rows; their numbers run on from one batch to the next instead of
		// restarting.
		List<Row> details = rows.stream().filter(row -> row.getInteger("rowtype") == 1).collect(Collectors.toList());
		for (int i = 0; i < details.size(); i++) {
			assertEquals(String.valueOf(i + 1), details.get(i).getString("seq"));
		}
		assertEquals(2500, details.size());
		assertEquals(1250, rows.stream().filter(row -> "小计".equals(row.getString("seq"))).count());
		Row total = rows.get(rows.size() - 1);
		assertEquals("1250人数", total.getString("empnumber"));
		// The total is 2500 records times 100.00, which is 250000; compareTo ignores the scale
		// that assertEquals would check.
		assertEquals(0, decimal("250000").compareTo(total.getBigDecimal("salaryitem_1001")));
		// Only the last row is a total, so no batch ends with a total of its own.
		assertTrue(rows.stream().limit(rows.size() - 1).noneMatch(row -> "总计".equals(row.getString("seq"))));
	}

	@Test
	public void filterPanelConditionsReachTheQuery() throws Throwable {
		ReportQueryParam queryParam = ReportTestData.exampleQuery();
		queryParam.getFilter().addFilterItem("personfield", "张三;003;004");
		// Several ";"-separated values match exactly, and the status pick "2" applies instead of
		// the default "4"; the remaining rows are renumbered from 1 and the total counts 2
		// persons.
		queryParam.getFilter().addFilterItem("calstatus", "2");

		List<Row> rows = SalaryRptExample.queryDetail(queryParam, Lists.newArrayList());

		// 赵六 (004) is only audited, 张三's January record too; 钱七, 孙八 and the row without number never show
		assertEquals(Lists.newArrayList("1:001", "小计:001", "2:003", "小计:003", "总计:2人数"), rows.stream()
				.map(row -> row.getString("seq") + ":" + row.getString("empnumber")).collect(Collectors.toList()));
	}
}
