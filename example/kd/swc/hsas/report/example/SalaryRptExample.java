/*
 * Plays the platform's report page for the salary reports on the stand-in database. It loads a data folder, turns a
 * filter.json into the filter panel's FilterInfo and sets the page's custom parameters, then:
 * - detail: marks a new search in the page cache, asks SalaryDetailQueryRpt for its batches and columns, prints the
 *   shown column headers and queries the batches one by one on new plugin instances, printing each row;
 * - diff: runs SalaryDiffRptParamHandler and prints the columns and filters it builds.
 * Usage: SalaryRptExample detail|diff <data folder> <filter.json>
 */
package kd.swc.hsas.report.example;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.StandInDatabase;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.impl.SalaryDiffRptParamHandler;
import kd.swc.hsas.report.web.SalaryDetailQueryRpt;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class SalaryRptExample {

	public static void main(String[] args) throws Throwable {
		// Exactly three arguments are accepted, and the first must be detail or diff; anything
		// else prints the usage line and exits with status 2 before any data is loaded.
		if (args.length != 3 || !("detail".equals(args[0]) || "diff".equals(args[0]))) {
			System.err.println("usage: SalaryRptExample detail|diff <data folder> <filter.json>");
			System.exit(2);
		}
		StandInDatabase.load(Paths.get(args[1]));
		boolean detail = "detail".equals(args[0]);
		// The form id picks the report and is stored as the formid custom parameter, which
		// SalaryRptParamCommonHandler uses as both the report and the permission entity code.
		ReportQueryParam queryParam = buildQueryParam(Paths.get(args[2]), detail ? "hsas_salarydetailrpt" : "hsas_salarydiffrpt");
		// Only KDBizException is caught and its message is printed as the page would show it; any
		// other throwable ends main.
		try {
			if (detail) {
				printDetail(queryParam);
			} else {
				printDiff(queryParam);
			}
		} catch (KDBizException e) {
			// 页面提示的信息
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 过滤面板与页面参数：数组为多选基础资料(id集合)，yyyy-MM-dd为日期
	 */
	public static ReportQueryParam buildQueryParam(Path filterJson, String formId) throws IOException {
		// The root of the file must be a JSON object; each top-level key becomes one filter item
		// of that name, with its value converted by StandInDatabase.toValue.
		JsonObject filters = JsonParser.parseString(new String(Files.readAllBytes(filterJson), StandardCharsets.UTF_8)).getAsJsonObject();
		FilterInfo filterInfo = new FilterInfo();
		filters.entrySet().forEach(entry -> filterInfo.addFilterItem(entry.getKey(), StandInDatabase.toValue(entry.getValue())));
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filterInfo);
		// The page id is fixed, so every run uses the same page cache; queryDetail keys its
		// SWCPageCache on it.
		queryParam.getCustomParam().put("pageid", "salaryrpt-example-page");
		queryParam.getCustomParam().put("formid", formId);
		return queryParam;
	}

	/**
	 * 如页面点击搜索：放入新的搜索标识，取批次与列，再逐批查询，后台加载完成后继续取其余批次
	 *
	 * @param queryParam 查询参数
	 * @param columns    返回时装有报表列
	 * @return 各批次的行
	 */
	public static List<Row> queryDetail(ReportQueryParam queryParam, List<AbstractReportColumn> columns) throws Throwable {
		SWCPageCache pageCache = new SWCPageCache((String) queryParam.getCustomParam().get("pageid"));
		// Each call gets a fresh random flag for one click on search, and the total-batch key
		// below is built from it, so a count stored for an earlier search is not read.
		String clickSearchFlag = UUID.randomUUID().toString();
		pageCache.put("last_click_search_flag", clickSearchFlag);
		SalaryDetailQueryRpt searchRpt = new SalaryDetailQueryRpt();
		// Batches are asked for first, then getColumns fills the caller's list in place, which is
		// how the columns reach printDetail.
		DataSet batches = searchRpt.queryBatchBy(queryParam);
		searchRpt.getColumns(columns);
		// A null batch data set counts as zero batches, so no query runs and an empty list is
		// returned; otherwise each row of the data set counts as one batch.
		int batchCount = batches == null ? 0 : Lists.newArrayList(batches).size();
		List<Row> rows = Lists.newArrayList();
		for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
			// The batch index travels in the shared queryParam, so it is set before each query;
			// rows are appended in batch order.
			queryParam.byBatchInfo().setCurrentBatchIndex(batchIndex);
			new SalaryDetailQueryRpt().query(queryParam, null).forEach(rows::add);
			// 最后一批等到后台加载完成才返回，此时才知道全部批次数
			if (batchIndex == batchCount - 1) {
				// The count only grows: with 2 batches known and a cached total of 5, after batch
				// 1 the loop goes on through batches 2 to 4 and reads the total again after batch
				// 4; a missing total counts as 0 and changes nothing.
				Integer totalBatch = pageCache.get(SalaryRptService.getTotalBatchCacheKey(clickSearchFlag), Integer.class);
				batchCount = Math.max(batchCount, totalBatch == null ? 0 : totalBatch);
			}
		}
		return rows;
	}

	private static void printDetail(ReportQueryParam queryParam) throws Throwable {
		List<AbstractReportColumn> columns = Lists.newArrayList();
		List<Row> rows = queryDetail(queryParam, columns);
		List<ReportColumn> shownColumns = Lists.newArrayList();
		List<String> headers = Lists.newArrayList();
		collectShownColumns(columns, "", shownColumns, headers);
		System.out.println(String.join(" | ", headers));
		for (Row row : rows) {
			System.out.println(shownColumns.stream().map(column -> format(row.get(column.getFieldKey()))).collect(Collectors.joining(" | ")));
		}
	}

	/**
	 * Walks the column tree depth first: a group adds its caption and a slash to its children's
	 * path, so column Base in group Pay gets header Pay/Base; hidden columns add neither a header
	 * nor a value slot, so headers and values stay aligned.
	 */
	private static void collectShownColumns(List<AbstractReportColumn> columns, String groupPath, List<ReportColumn> shownColumns, List<String> headers) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumnGroup) {
				ReportColumnGroup group = (ReportColumnGroup) column;
				collectShownColumns(group.getChildren(), groupPath + group.getCaption() + "/", shownColumns, headers);
			} else if (!((ReportColumn) column).isHide()) {
				shownColumns.add((ReportColumn) column);
				headers.add(groupPath + ((ReportColumn) column).getCaption());
			}
		}
	}

	private static String format(Object value) {
		if (value == null) {
			return "";
		}
		// toPlainString keeps numbers out of exponent form, e.g. a BigDecimal of 1E+3 prints as
		// 1000.
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	private static void printDiff(ReportQueryParam queryParam) {
		SalaryRptQueryInfo queryInfo = new SalaryDiffRptParamHandler().handleRptQueryParam(queryParam);
		System.out.println("列:");
		for (SalaryRptColumnInfo columnInfo : queryInfo.getSalaryRptColumnInfoList()) {
			// Missing parent headers print as an empty path; otherwise each is trimmed and joined
			// with slashes, and the last field shows 隐藏 for hidden and 显示 for shown.
			List<String> parentHeaders = columnInfo.getParentHeaders() == null ? Lists.newArrayList() : columnInfo.getParentHeaders();
			System.out.println(String.join(" | ", columnInfo.getFieldCode(), columnInfo.getCaption(),
					parentHeaders.stream().map(String::trim).collect(Collectors.joining("/")), columnInfo.isHide() ? "隐藏" : "显示"));
		}
		System.out.println("过滤条件:");
		queryInfo.getFilters().forEach(System.out::println);
	}
}
