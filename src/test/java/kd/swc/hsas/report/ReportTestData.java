/*
 * Builds the data the report tests run on. exampleQuery loads the example tables and turns the
 * example filter into a query parameter with a page id of its own. generatePersons then overwrites
 * the person and result tables with generated rows and sets the sum type on the first scheme row,
 * so that table must already hold a row, as it does after exampleQuery.
 */
package kd.swc.hsas.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.StandInDatabase;
import kd.swc.hsas.report.example.SalaryRptExample;

/**
 * Test data: the example folder, optionally with generated persons, and the example's filter on a page of its own.
 */
public class ReportTestData {

	public static ReportQueryParam exampleQuery() throws Exception {
		StandInDatabase.load(Paths.get("example/data"));
		ReportQueryParam queryParam = SalaryRptExample.buildQueryParam(Paths.get("example/filter.json"), "hsas_salarydetailrpt");
		// A random page id keeps the page cache keys built from it apart between calls and tests.
		queryParam.getCustomParam().put("pageid", "test-" + UUID.randomUUID());
		return queryParam;
	}

	/**
	 * Replaces the example persons by generated ones: each person has the given number of records, every record
	 * 100.00 of item 1001 and 1.00 of item 1002.
	 */
	public static void generatePersons(int persons, int recordsPerPerson, String sumType) {
		List<DynamicObject> rows = Lists.newArrayList();
		List<DynamicObject> results = Lists.newArrayList();
		for (int person = 0; person < persons; person++) {
			for (int record = 0; record < recordsPerPerson; record++) {
				/**
				 * Ids run from 1 without gaps or repeats: with 2 records per person, person 1's
				 * record 0 gets 1 * 2 + 0 + 1 = 3.
				 */
				long id = (long) person * recordsPerPerson + record + 1;
				/**
				 * Every record passes the default status filters (calstatus "4", onholdstatus "0")
				 * and falls in one period; person 7 gets number "00007" and employee id 10007.
				 */
				rows.add(object("id", id, "empnumber", String.format("%05d", person), "name", "P" + person,
						"hsas_employee.id", 10000L + person, "belongperiod", java.sql.Date.valueOf("2024-01-01"),
						"hsas_calpayrolltask.payrollgroupv.currency", 1L, "calstatus", "4", "onholdstatus", "0"));
				results.add(object("calpersonid", id, "itemtype", "salaryitem", "itemid", 1001L, "value", "100.00"));
				results.add(object("calpersonid", id, "itemtype", "salaryitem", "itemid", 1002L, "value", "1.00"));
			}
		}
		StandInDatabase.put("hsas_calpersonquery", rows);
		StandInDatabase.put("hsas_calresult", results);
		// In the tests, sum type "2" adds one subtotal row per person and "1" adds none.
		StandInDatabase.rows("hsas_sadetailrptdipschm").get(0).set("sumtype", sumType);
	}

	public static DynamicObject object(Object... namesAndValues) {
		DynamicObject object = new DynamicObject();
		// Names and values alternate, so an odd count throws ArrayIndexOutOfBoundsException and a
		// name that is not a String throws ClassCastException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			object.set((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return object;
	}

	public static BigDecimal decimal(String value) {
		// The scale of the text is kept, so decimal("16000.00") is not equal to 16000 under
		// equals.
		return new BigDecimal(value);
	}
}
