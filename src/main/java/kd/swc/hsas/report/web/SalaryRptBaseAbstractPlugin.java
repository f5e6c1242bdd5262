/*
 * Builds the column layout of a salary report and carries the query state between the separate
 * batch-query and page-query calls of one report page. queryBatchBy turns the raw parameters into
 * a SalaryRptQueryInfo through a subclass-supplied handler, runs the subclass batch query and then
 * stores that info in the page cache as Base64 text of its Java serialization. query later
 * restores it through the "pageid" custom parameter and hands it to the subclass. The queryInfo
 * field is shared by these calls and by getColumns, which builds typed columns, nests them under
 * parent-header groups and records in the page cache which columns need cell style rules.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.salaryrpt.SalaryRptDateLogger;
import kd.swc.hsas.business.salaryrpt.entity.SchemeAdvanceInfo;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptAmountFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptComboFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptDecimalFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptFormatInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 薪资报表的基础类型插件
 */
public abstract class SalaryRptBaseAbstractPlugin extends AbstractReportListDataPlugin {
	
	// 性能日志
	protected SalaryRptDateLogger timeLog = new SalaryRptDateLogger(SalaryRptBaseAbstractPlugin.class);
	
	/**
	 * 查询信息
	 */
	protected SalaryRptQueryInfo queryInfo;
	
	
	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		timeLog.logStart("SalaryRptBaseAbstractPlugin queryBatchBy ");
		SalaryRptParamHandler rptQueryParamHandler = getRptQueryParamHandler();
		timeLog.logStart("SalaryRptBaseAbstractPlugin queryBatchBy handleRptQueryParam ");
		// The handler's result replaces the shared field, so getColumns afterwards works from this
		// search.
		queryInfo = rptQueryParamHandler.handleRptQueryParam(queryParam);
		timeLog.logEnd("SalaryRptBaseAbstractPlugin queryBatchBy handleRptQueryParam ");
		DataSet dataSet = queryBatchBy(queryParam, queryInfo);
		// Caching happens after the subclass query, so any change that query makes to queryInfo is
		// part of the stored copy.
		cacheQueryInfo(queryInfo);
		timeLog.logEnd("SalaryRptBaseAbstractPlugin queryBatchBy ");
		return dataSet;
	}

	/**
	 * 获取参数处理类
	 * @return
	 */
	protected abstract SalaryRptParamHandler getRptQueryParamHandler();

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		timeLog.logStart("SalaryRptBaseAbstractPlugin query");
		String pageId = getPageId(reportQueryParam);
		// When nothing is cached for the page, queryInfo is null and is passed to the subclass as
		// is; the later cacheQueryInfo call then does nothing.
		queryInfo = getCacheQueryInfo(pageId);
		DataSet query = query(reportQueryParam, o, queryInfo);
		// The info is written back so that state updated during the page query survives into the
		// next call.
		cacheQueryInfo(queryInfo);
		timeLog.logEnd("SalaryRptBaseAbstractPlugin query");
		return query;
	}
	
	@Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// Without query info there is nothing to build, and a new empty list is returned instead
		// of the list passed in.
		if (null == queryInfo) {
			return Lists.newArrayList();
		}
		List<SalaryRptColumnInfo> salaryRptColumnInfoList = queryInfo.getSalaryRptColumnInfoList();
		SchemeAdvanceInfo schemeAdvanceInfo = queryInfo.getCustomPara("schemeAdvanceInfo", SchemeAdvanceInfo.class);
		Map<String, ReportColumnGroup> groupMap = new HashMap<>(salaryRptColumnInfoList.size());
		Set<String> needCellStyleRuleCols = Sets.newHashSetWithExpectedSize(columns.size());
		for (SalaryRptColumnInfo columnInfo : salaryRptColumnInfoList) {
			// Columns not marked for building are skipped entirely, so they get neither a column
			// nor a cell style rule.
			if (!columnInfo.isBuildColumn()) {
                continue;
            }

			// 需要判断cell style的列
			if (schemeAdvanceInfo != null && schemeAdvanceInfo.isDiffValShowDiv()) {
				if (needCellStyleRule(columnInfo)) {
					needCellStyleRuleCols.add(columnInfo.getFieldCode());
				}
			}
			AbstractReportColumn column = createReportColumn(columnInfo);
			List<String> parentHeaders = columnInfo.getParentHeaders();
            // The returned group is the innermost one for this column's headers. A column without
            // parent headers goes to the top level.
            ReportColumnGroup group = getReportColumnGroup(parentHeaders, groupMap, columns, column);
			if (group != null) {
				group.getChildren().add(column);
			} else {
				columns.add(column);
			}
		}
		decorateAfterGetColumns(columns, queryInfo);
		// The set is written even when it is empty, so it replaces any value this page cached
		// earlier.
		cacheCellStyleRules(needCellStyleRuleCols, schemeAdvanceInfo);
        return columns;
    }

	/**
	 * Hook that subclasses override to mark a column for cell style rules.
	 */
	protected boolean needCellStyleRule(SalaryRptColumnInfo columnInfo) {
		return false;
	}

	/**
	 * 追加处理
	 * @param columns
	 * @param queryInfo
	 */
	protected void decorateAfterGetColumns(List<AbstractReportColumn> columns, SalaryRptQueryInfo queryInfo) {
	}

	/**
	 * Walks the headers from outermost to innermost and keeps groups in groupMap, which lives for
	 * one getColumns call and is keyed by the header path, so columns sharing the headers from
	 * the outermost down share a group. Example: headers ["A","B"] on column "f" create group A
	 * with key "f0" at the top level, then group B with key "f1" inside A, and return B. A later
	 * column with ["A","B"] reuses both; one with ["C","B"] gets its own group B inside C.
	 */
	protected ReportColumnGroup getReportColumnGroup(List<String> parentHeaders, Map<String, ReportColumnGroup> groupMap, List<AbstractReportColumn> columns, AbstractReportColumn column) {
		ReportColumnGroup group = null;
		if (CollectionUtils.isEmpty(parentHeaders)) {
			return null;
		}
		for (int i = 0; i < parentHeaders.size(); i++) {
			String parentHeader = parentHeaders.get(i);
			String groupPath = String.join("\n", parentHeaders.subList(0, i + 1));
			group = groupMap.get(groupPath);
			if (group == null) {
				group = new ReportColumnGroup();
				group.setCaption(new LocaleString(parentHeader));
				// The group key comes from the column that first creates the group plus the level
				// index. createReportColumn always returns a ReportColumn, so the cast holds for
				// its output.
				group.setFieldKey(((ReportColumn) column).getFieldKey() + i);
				groupMap.put(groupPath, group);
				if (i == 0) {
					columns.add(group);
				} else {
					// The parent is always present, because the previous pass either found or
					// created it.
					ReportColumnGroup parentGroup = groupMap.get(String.join("\n", parentHeaders.subList(0, i)));
					parentGroup.getChildren().add(group);
				}
			}
		}
		return group;
	}

	/**
	 * 创建报表列
	 * @param columnInfo
	 * @return
	 */
	protected AbstractReportColumn createReportColumn(SalaryRptColumnInfo columnInfo) {
		// The data type picks the column class and field type, and unknown types become text. The
		// decimal and combofield cases replace this plain column with a subclass before setting
		// anything on it.
		ReportColumn reportColumn = new ReportColumn();
		String dataType = columnInfo.getDataType();
		SalaryRptFormatInfo formatInfo = columnInfo.getFormatInfo();
		switch (dataType) {
			case "amount":
				reportColumn.setFieldType("amount");
				reportColumn.setZeroShow(true);
				if (formatInfo != null) {
					reportColumn.setCurrencyField(((SalaryRptAmountFormatInfo) formatInfo).getCurrencyFieldCode());
				}
				break;
			case "decimal":
				reportColumn = new DecimalReportColumn();
				reportColumn.setFieldType("decimal");
				reportColumn.setZeroShow(true);
				if (formatInfo != null) {
					reportColumn.setScale(((SalaryRptDecimalFormatInfo) formatInfo).getScale());
				}
                // For decimal and integer columns, zeros are shown only for item columns; for
                // decimals this overrides the true set just above.
                if (columnInfo.isItem()) {
					reportColumn.setZeroShow(true);
				}else{
					reportColumn.setZeroShow(false);
				}
				break;
			case "integer":
				reportColumn.setFieldType("integer");
				if (columnInfo.isItem()) {
					reportColumn.setZeroShow(true);
				}else{
					reportColumn.setZeroShow(false);
				}
				break;
			case "date":
				reportColumn.setFieldType("date");
				break;
			case "combofield":
				reportColumn = new ComboReportColumn();
				reportColumn.setFieldType("combofield");
				// Combo columns get their value list only when format info is present.
				if (formatInfo != null) {
					((ComboReportColumn) reportColumn).setComboItems(((SalaryRptComboFormatInfo) formatInfo).getValueMapItemList());
				}
				break;
			case "boolean":
				reportColumn.setFieldType("boolean");
				break;
			case "currency":
				reportColumn.setFieldType("currency");
				// Currency columns refer to the bd_currency entity.
				reportColumn.setEntityId("bd_currency");
				break;
			default:
				reportColumn.setFieldType("text");
				break;
		}

		reportColumn.setCaption(new LocaleString(columnInfo.getCaption()));
		reportColumn.setFieldKey(columnInfo.getFieldCode());
		reportColumn.setHideSingleColumnRow(false);
		// The numeric width is handed over as text.
		reportColumn.setWidth(new LocaleString(String.valueOf(columnInfo.getColumnWidth())));

		reportColumn.setFreeze(columnInfo.isFreeze());
		reportColumn.setHide(columnInfo.isHide());

		// 设置tip
		String tipStr = columnInfo.getTip();
		// A tooltip is attached only when the tip text is not empty.
		if (!StringUtils.isEmpty(tipStr)) {
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString(tipStr));
			reportColumn.setCtlTips(tips);
		}

		// 对齐方式
		ColumnStyle style = new ColumnStyle();
		style.setTextAlign(columnInfo.getAlignment());
		reportColumn.setStyle(style);
		return reportColumn;
	}
	
	protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
		// The default produces no data set; batch-capable subclasses override it.
		return null;
	}
	
	protected abstract DataSet query(ReportQueryParam reportQueryParam, Object o, SalaryRptQueryInfo queryInfo);
	
	protected String getPageId(ReportQueryParam queryParam) {
		// The page id must be present as a String custom parameter. A missing value raises
		// KDBizException, and any other type fails on the cast.
		Object pageid = queryParam.getCustomParam().get("pageid");
		if (pageid == null) {
			throw new KDBizException("pageid can not null when query data ");
		}
		return (String) pageid;
	}
	
	protected void cacheQueryInfo(SalaryRptQueryInfo queryInfo) {
		if (queryInfo == null) {
			return;
		}
		// Each page has its own cache, addressed by the page id held in the info, under the fixed
		// key "queryInfo".
		String pageId = queryInfo.getPageId();
		SWCPageCache pageCache = new SWCPageCache(pageId);
		pageCache.put("queryInfo", toSerializedString(queryInfo));
		pageCache.saveChanges();
	}
	
	protected void cacheCellStyleRules(Set<String> needCellStyleRuleCols, SchemeAdvanceInfo schemeAdvanceInfo) {
		// Reads the page id from the shared field, so it relies on queryInfo having been set, as
		// getColumns ensures.
		String pageId = queryInfo.getPageId();
		SWCPageCache pageCache = new SWCPageCache(pageId);
		pageCache.put("needCellStyleRuleCols", needCellStyleRuleCols);
		if (schemeAdvanceInfo != null) {
			// The change-record flag is stored as "1" or "0".
			pageCache.put("isChngRecShowDiv", schemeAdvanceInfo.isChngRecShowDiv() ? "1" : "0");
		}
		pageCache.saveChanges();
	}
	
	protected SalaryRptQueryInfo getCacheQueryInfo(String pageId) {
		SWCPageCache pageCache = new SWCPageCache(pageId);
		String salaryReportQueryInfo = pageCache.get("queryInfo", String.class);
		if (salaryReportQueryInfo == null) {
			return null;
		}

		// The cached copy may be older than the background load. If it is not marked load-all, the
		// separate load-all entry is checked, and when that is true, loadAll and totalBatch are
		// taken from the cache.
		SalaryRptQueryInfo queryInfo = (SalaryRptQueryInfo) fromSerializedString(salaryReportQueryInfo);
		if(!queryInfo.isLoadAll()) {
			Boolean isLoadAll = pageCache.get(getLoadAllCacheKey(queryInfo), Boolean.class);
			if (null != isLoadAll && isLoadAll) {
				Integer totalBatch = pageCache.get(getTotalBatchCacheKey(queryInfo), Integer.class);
				queryInfo.setLoadAll(true);
				queryInfo.setTotalBatch(totalBatch);
			}
		}

		return queryInfo;
	}

	/**
	 * The base keys are fixed; subclasses can derive them from the query info.
	 */
	protected String getLoadAllCacheKey(SalaryRptQueryInfo queryInfo) {
		return "report_isLoadAll";
	}

	protected String getTotalBatchCacheKey(SalaryRptQueryInfo queryInfo) {
		return "report_totalBatch";
	}

	private String toSerializedString(Object obj) {
		// Every object reachable from the argument must be serializable, and any failure is
		// rethrown as RuntimeException.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream os = new ObjectOutputStream(out)) {
			os.writeObject(obj);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Object fromSerializedString(String serialized) {
		// Inverse of toSerializedString: decodes the Base64 text and reads the object back. Any
		// failure, including an unknown class, is rethrown as RuntimeException.
		try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(serialized));
			 ObjectInputStream is = new ObjectInputStream(in)) {
			return is.readObject();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
