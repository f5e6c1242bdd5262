/*
 * Checks how SalaryDiffRptParamHandler turns the example difference scheme and filter into column
 * infos. For each salary item it emits a current column ("_tar"), a previous one ("_src"), the
 * difference under the item's own code and, only when the scheme has an advance setting, a growth
 * rate column ("_diffRate"), all under the item's header. describe flattens each column to code,
 * caption, parent headers and visibility, so the whole layout is compared as one list.
 */
package kd.swc.hsas.report.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.StandInDatabase;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.example.SalaryRptExample;

public class SalaryDiffRptParamHandlerTest {

	private static SalaryRptQueryInfo handleExampleScheme(boolean withAdvanceSetting) throws Exception {
		StandInDatabase.load(Paths.get("example/data"));
		if (!withAdvanceSetting) {
			// Clearing advancesetting on the first scheme row drops the growth rate columns, as
			// the second test checks.
			StandInDatabase.rows("hsas_sadiffrptdipschm").get(0).set("advancesetting", null);
		}
		ReportQueryParam queryParam = SalaryRptExample.buildQueryParam(Paths.get("example/filter-diff.json"), "hsas_salarydiffrpt");
		// A period range type is picked on every run, so both tests handle a filter with a period
		// set.
		queryParam.getFilter().addFilterItem("period", "B");
		return new SalaryDiffRptParamHandler().handleRptQueryParam(queryParam);
	}

	private static List<String> describe(List<SalaryRptColumnInfo> columnInfos) {
		// Parent headers print through the list's toString, so "[基本工资 ]" keeps the header's
		// trailing space and a missing list prints "null".
		return columnInfos.stream().map(column -> column.getFieldCode() + "|" + column.getCaption() + "|"
				+ column.getParentHeaders() + "|" + (column.isHide() ? "hide" : "show")).collect(Collectors.toList());
	}

	@Test
	public void itemsSplitIntoCurrentPreviousDifferenceAndGrowthRate() throws Exception {
		SalaryRptQueryInfo queryInfo = handleExampleScheme(true);
		List<SalaryRptColumnInfo> columnInfos = queryInfo.getSalaryRptColumnInfoList();

		// Fixed columns come first, then four per item in the order 1001, 1002, then the hidden
		// currency and change flag code columns, whose captions are their own codes.
		assertEquals(Lists.newArrayList("seq|序号|null|show", "org|组织|null|show", "changeflag|变动标识|null|show",
				"salaryitem_1001_tar|本期|[基本工资 ]|show", "salaryitem_1001_src|往期|[基本工资 ]|show",
				"salaryitem_1001|差额|[基本工资 ]|show", "salaryitem_1001_diffRate|增长率|[基本工资 ]|show",
				"salaryitem_1002_tar|本期|[绩效系数 ]|show", "salaryitem_1002_src|往期|[绩效系数 ]|show",
				"salaryitem_1002|差额|[绩效系数 ]|show", "salaryitem_1002_diffRate|增长率|[绩效系数 ]|show",
				"hsas_calpayrolltask.payrollgroupv.currency|hsas_calpayrolltask.payrollgroupv.currency|null|hide",
				"changeFlagCode|changeFlagCode|null|hide"), describe(columnInfos));
		// Index 0 is seq, 2 is changeflag and 3 is item 1001's current column.
		assertTrue(columnInfos.get(0).isFreeze());
		assertFalse(columnInfos.get(2).isQuery());
		assertNotNull(columnInfos.get(2).getTip());
		assertFalse(columnInfos.get(3).isQuery());
		// the period picked in the panel adds no time condition
		assertTrue(queryInfo.getFilters().stream().noneMatch(filter -> filter.toString().contains("belongperiod")));
	}

	@Test
	public void schemeWithoutAdvanceSettingShowsDifferenceWithoutGrowthRate() throws Exception {
		List<String> columns = describe(handleExampleScheme(false).getSalaryRptColumnInfoList());

		// Without an advance setting the difference column keeps its code, but its caption changes
		// from "差额" to "差值".
		assertTrue(columns.contains("salaryitem_1001|差值|[基本工资 ]|show"));
		assertTrue(columns.stream().noneMatch(column -> column.contains("_diffRate")));
	}
}
