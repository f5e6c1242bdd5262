/*
 * Adjusts the shared salary report query setup for the detail report. A query is only built when
 * the page cache holds a search flag. Extension plugins may add query filters and replace the
 * data-rule filters, and rows without a person number or name are dropped. Sequence, file number
 * and employee id columns are added, and rows sort by person first. Each override calls the base
 * step first and then extends or replaces its result, so the base pipeline decides when each hook
 * runs.
 */
package kd.swc.hsas.report.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;
import kd.swc.hsas.report.web.SalaryDetailRptQueryExtPlugin;
import kd.swc.hsas.report.web.SalaryRptQueryExtPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;

@SdkDeprecated
public class SalaryDetailRptParamHandler extends SalaryRptParamCommonHandler {

    private final Log logger = LogFactory.getLog(SalaryDetailRptParamHandler.class);

    @Override
    protected SalaryRptQueryInfo initSalaryReportQueryInfo(ReportQueryParam queryParam) {
        // The base query info has to be built first because it supplies the page id that selects
        // which page cache to read.
        SalaryRptQueryInfo queryInfo = super.initSalaryReportQueryInfo(queryParam);
        SWCPageCache pageCache = new SWCPageCache(queryInfo.getPageId());
        // A null or empty flag means the page cache no longer holds the search state, so the query
        // stops with an error that asks the user to search again or refresh, rather than running
        // without it.
        String clickFlag = pageCache.get("last_click_search_flag", String.class);
        if (StringUtils.isEmpty(clickFlag)) {
            logger.error("[rpt]SalaryDetailRptParamHandler initSalaryReportQueryInfo clickFlag is null...");
            throw new KDBizException(ResManager.loadKDString("缓存已失效，请重新查询或刷新数据。", "SalaryDetailRptParamHandler_0", "swc-hsas-report"));
        }
        queryInfo.setClickSearchFlag(clickFlag);
        return queryInfo;
    }

    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        // The event wraps the query parameter and the filter list being built, so the plugin sees
        // the filters collected so far.
        SalaryRptQueryParamEvent paramEvent = new SalaryRptQueryParamEvent(queryParam, filters);
        ISalaryDetailRptQueryExtPlugin rptQueryExtPlugin = new SalaryRptQueryExtPlugin();

        HRPluginProxy<ISalaryDetailRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                rptQueryExtPlugin, ISalaryDetailRptQueryExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin#addExtFilter", null);
        // The lambda returns null because the call has no result to use; any effect must reach the
        // caller through paramEvent or the list it wraps.
        hrPluginProxy.callReplaceIfPresent(
                proxy -> {
                    proxy.addExtFilter(paramEvent);
                    return null;
                });
    }

    @Override
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo, List<QFilter> pageInfoFilters) {
        // Starts from the base data-rule filters; the event also carries the page filters and the
        // permission entity code so a plugin can build its own set.
        List<QFilter> qFilters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
        BuildRptDataRuleFilterEvent paramEvent = new BuildRptDataRuleFilterEvent(filterInfo, qFilters, pageInfoFilters, salaryQueryInfo.getPermEntityCode());
        ISalaryDetailRptQueryExtPlugin rptQueryExtPlugin = new SalaryDetailRptQueryExtPlugin();

        HRPluginProxy<ISalaryDetailRptQueryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                rptQueryExtPlugin, ISalaryDetailRptQueryExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin#buildDataRuleFilter", null);
        hrPluginProxy.callReplaceIfPresent(
                proxy -> {
                    proxy.buildDataRuleFilter(paramEvent);
                    return null;
                });
        // A plugin result that is null or empty keeps the base filters, so an extension can
        // replace the data-rule filters but can never clear them all.
        if (paramEvent.getResultDataRuleFilters() == null || paramEvent.getResultDataRuleFilters().isEmpty()) {
            return qFilters;
        }
        return paramEvent.getResultDataRuleFilters();
    }

    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        List<QFilter> filterList = super.parseFilters(filterInfo, salaryQueryInfo);

        // The person filter is added only when the helper returns one; it returns null when no
        // person condition was entered.
        QFilter personQueryFilter = SalaryRptQueryParamHelper.buildPersonFilter(filterInfo);
        if (personQueryFilter != null) {
            filterList.add(personQueryFilter);
        }
        // 排除人员编号、姓名为空的记录
        QFilter personNotNullFilter = new QFilter("empnumber", "is not null", null);
        // Each field is checked both for null and for a single space, and all four checks are
        // joined with AND, so a row missing either the number or the name is excluded.
        personNotNullFilter.and(new QFilter("empnumber", "!=", " "));
        personNotNullFilter.and(new QFilter("name", "is not null", null));
        personNotNullFilter.and(new QFilter("name", "!=", " "));
        filterList.add(personNotNullFilter);

        return filterList;
    }

    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // Field codes are collected after the base columns are added but before the sequence
        // column, so the duplicate check sees only the existing columns.
        columnInfos = super.addCustomColumnInfos(columnInfos);
        // 检查是否已存在

        Set<String> fieldCodeSet = Sets.newHashSetWithExpectedSize(columnInfos.size());
        columnInfos.forEach(obj -> fieldCodeSet.add(obj.getFieldCode()));

        String seqCaption = ResManager.loadKDString("序号", "SalarySumRptParamHandler_0", "swc-hsas-report");
        SalaryRptColumnInfo seqCol = new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false,true);
        // Inserted at index 0 so the sequence column is always first, ahead of any base columns.
        columnInfos.add(0, seqCol);

        // File number is appended only when no existing column already uses that field code.
        if(!fieldCodeSet.contains("filenumber")){
            SalaryRptColumnInfo fileNumberCol = new SalaryRptColumnInfo("filenumber", "filenumber", 120, "text", true, true);
            columnInfos.add(fileNumberCol);
        }

        // The employee id column is always appended last, and it is the same field used as the
        // second sort key below.
        SalaryRptColumnInfo employeeCol = new SalaryRptColumnInfo("hsas_employee.id", "hsas_employee.id", 120, "text", true, true);
        columnInfos.add(employeeCol);
        return columnInfos;
    }

    @Override
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo, Map<String, String> orderByFieldMap) {
        // sumTypeSign must not be null, because equals is called on it directly.
        String sumTypeSign = salRptQueryInfo.getSumTypeSign();
        if(sumTypeSign.equals("2") || sumTypeSign.equals("0")){
            // Built as a linked map because insertion order is the sort priority; the extra
            // capacity covers the keys added here.
            Map<String, String> customOrderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(orderByFieldMap.size() + 3);
            customOrderByFieldMap.put("empnumber", "ASC");
            customOrderByFieldMap.put("hsas_employee.id", "ASC");
            if(!CollectionUtils.isEmpty(orderByFieldMap)){
                // remove also takes empnumber out of the caller's map. Re-putting an existing key
                // keeps its first position, so a requested direction changes empnumber in place.
                // Example: input {name: DESC, empnumber: DESC} gives {empnumber: DESC,
                // hsas_employee.id: ASC, name: DESC}.
                String sortType = orderByFieldMap.remove("empnumber");
                if(!StringUtils.isEmpty(sortType)){
                    customOrderByFieldMap.put("empnumber", sortType);
                }
                customOrderByFieldMap.putAll(orderByFieldMap);
            }
            orderByFieldMap = customOrderByFieldMap;
        } else if(CollectionUtils.isEmpty(orderByFieldMap)){
            // For the other sign values a non-empty map is used as given, and an empty or null map
            // becomes a single empnumber ascending sort.
                orderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(16);
                orderByFieldMap.put("empnumber", "ASC");
        }
        // id is added last in every branch so rows with equal keys still get a fixed order. If id
        // is already present, only its direction changes and its position stays.
        orderByFieldMap.put("id", "ASC");
        return orderByFieldMap;
    }
}
