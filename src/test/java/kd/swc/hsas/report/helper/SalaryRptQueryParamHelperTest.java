/*
 * Checks the static filter builders of SalaryRptQueryParamHelper by running each returned
 * QFilter's test against rows built with object. Each test fills a FilterInfo, builds one filter
 * and asserts which rows pass. A null filter means the builder adds no condition. clearDatabase
 * runs after every test so the permitted-org rows put here do not reach other tests.
 */
package kd.swc.hsas.report.helper;

import static kd.swc.hsas.report.ReportTestData.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.StandInDatabase;
import kd.bos.orm.query.QFilter;

public class SalaryRptQueryParamHelperTest {

	@AfterEach
	public void clearDatabase() {
		StandInDatabase.clear();
	}

	@Test
	public void emptyPicksAddNoConditionButStatusesFallBackToDefaults() {
		FilterInfo filterInfo = new FilterInfo();
		filterInfo.addFilterItem("org", new DynamicObjectCollection());
		// An empty org pick and an absent labor relation type, payroll group or person text each
		// give null, not a filter that matches everything.
		assertNull(SalaryRptQueryParamHelper.buildOrgFilter(filterInfo, "hsas_salarydetailrpt"));
		assertNull(SalaryRptQueryParamHelper.buildLaborRelTypeFilter(filterInfo));
		assertNull(SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "payrollgroup", "hsas_calpayrolltask.payrollgroup"));
		assertNull(SalaryRptQueryParamHelper.buildPersonFilter(filterInfo));

		// With no status picked the calculation status filter still exists: "4" passes and "1"
		// does not.
		QFilter calStatus = SalaryRptQueryParamHelper.buildCalStatusFilter(filterInfo);
		assertTrue(calStatus.test(object("calstatus", "4")));
		assertFalse(calStatus.test(object("calstatus", "1")));
		QFilter onhold = SalaryRptQueryParamHelper.buildOnholdStatusFilter(filterInfo);
		// With no on-hold pick every value passes, null and blank included.
		assertTrue(onhold.test(object("onholdstatus", null)) && onhold.test(object("onholdstatus", " "))
				&& onhold.test(object("onholdstatus", "0")) && onhold.test(object("onholdstatus", "1")));
	}

	@Test
	public void orgPicksAreCutToPermittedOrgs() {
		FilterInfo filterInfo = new FilterInfo();
		filterInfo.addFilterItem("org", orgs(100L, 200L));
		// The picks 100 and 200 are intersected with the permitted orgs, here only 100.
		StandInDatabase.put("perm_org", Lists.newArrayList(object("org", 100L)));
		QFilter permitted = SalaryRptQueryParamHelper.buildOrgFilter(filterInfo, "hsas_salarydetailrpt");
		assertTrue(permitted.test(object("hsas_calpayrolltask.org", 100L)));
		assertFalse(permitted.test(object("hsas_calpayrolltask.org", 200L)));

		// none of the picked orgs is permitted: nothing matches
		StandInDatabase.put("perm_org", Lists.newArrayList(object("org", 300L)));
		// Unlike an empty pick, which gives null, a pick with no permitted org gives a filter that
		// is not null.
		QFilter nonePermitted = SalaryRptQueryParamHelper.buildOrgFilter(filterInfo, "hsas_salarydetailrpt");
		assertFalse(nonePermitted.test(object("hsas_calpayrolltask.org", 100L)));
		assertFalse(nonePermitted.test(object("hsas_calpayrolltask.org", 300L)));
	}

	@Test
	public void onholdZeroAloneMatchesZeroNullAndBlank() {
		FilterInfo filterInfo = new FilterInfo();
		filterInfo.addFilterItem("onholdstatus", "0");
		QFilter onhold = SalaryRptQueryParamHelper.buildOnholdStatusFilter(filterInfo);
		// A missing or blank on-hold status is treated like "0", while "1" is excluded.
		assertTrue(onhold.test(object("onholdstatus", "0")));
		assertTrue(onhold.test(object("onholdstatus", null)));
		assertTrue(onhold.test(object("onholdstatus", " ")));
		assertFalse(onhold.test(object("onholdstatus", "1")));
	}

	@Test
	public void onePersonTextMatchesByPartSeveralMatchExactly() {
		FilterInfo filterInfo = new FilterInfo();
		// Text without ";" is matched by part: "00" matches the number "001".
		filterInfo.addFilterItem("personfield", "00");
		QFilter like = SalaryRptQueryParamHelper.buildPersonFilter(filterInfo);
		assertTrue(like.test(object("empnumber", "001", "name", "张三")));

		// Text with ";" is split into exact values checked against both number and name: "00" no
		// longer matches "001", while the second row passes through its name alone.
		filterInfo.addFilterItem("personfield", "00;李四");
		QFilter in = SalaryRptQueryParamHelper.buildPersonFilter(filterInfo);
		assertFalse(in.test(object("empnumber", "001", "name", "张三")));
		assertTrue(in.test(object("empnumber", "002", "name", "李四")));
	}

	@Test
	public void periodRangeIncludesItsEndMonth() {
		FilterInfo filterInfo = new FilterInfo();
		filterInfo.addFilterItem("period", "B");
		filterInfo.addFilterItem("startperiod", java.sql.Date.valueOf("2024-02-01"));
		// The end period counts as its whole month: with start and end in February 2024 the leap
		// day 2024-02-29 passes, while the days just before and after the month do not.
		filterInfo.addFilterItem("endperiod", java.sql.Date.valueOf("2024-02-01"));
		QFilter period = SalaryRptQueryParamHelper.buildTimeFilter(filterInfo);
		assertTrue(period.test(object("belongperiod", java.sql.Date.valueOf("2024-02-29"))));
		assertFalse(period.test(object("belongperiod", java.sql.Date.valueOf("2024-03-01"))));
		assertFalse(period.test(object("belongperiod", java.sql.Date.valueOf("2024-01-31"))));
	}

	/**
	 * Builds org picks as rows holding only an id each.
	 */
	private static DynamicObjectCollection orgs(Long... ids) {
		DynamicObjectCollection orgs = new DynamicObjectCollection();
		for (Long id : ids) {
			orgs.add(object("id", id));
		}
		return orgs;
	}
}
