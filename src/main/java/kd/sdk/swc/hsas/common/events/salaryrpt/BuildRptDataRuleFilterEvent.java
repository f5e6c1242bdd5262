/*
 * Event handed to a report query extension that builds the data-rule filters: the filter panel, the data-rule
 * filters built so far, the page's filters and the permission entity. A non-empty result replaces the data-rule
 * filters.
 */
package kd.sdk.swc.hsas.common.events.salaryrpt;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

public class BuildRptDataRuleFilterEvent {

    private final FilterInfo filterInfo;

    private final List<QFilter> dataRuleFilters;

    private final List<QFilter> pageInfoFilters;

    private final String permEntityCode;

    private List<QFilter> resultDataRuleFilters;

    public BuildRptDataRuleFilterEvent(FilterInfo filterInfo, List<QFilter> dataRuleFilters,
            List<QFilter> pageInfoFilters, String permEntityCode) {
        this.filterInfo = filterInfo;
        this.dataRuleFilters = dataRuleFilters;
        this.pageInfoFilters = pageInfoFilters;
        this.permEntityCode = permEntityCode;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public List<QFilter> getDataRuleFilters() {
        return dataRuleFilters;
    }

    public List<QFilter> getPageInfoFilters() {
        return pageInfoFilters;
    }

    public String getPermEntityCode() {
        return permEntityCode;
    }

    public List<QFilter> getResultDataRuleFilters() {
        return resultDataRuleFilters;
    }

    public void setResultDataRuleFilters(List<QFilter> resultDataRuleFilters) {
        this.resultDataRuleFilters = resultDataRuleFilters;
    }
}
