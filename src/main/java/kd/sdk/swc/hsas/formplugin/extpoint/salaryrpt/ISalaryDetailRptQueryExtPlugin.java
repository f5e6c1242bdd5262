/*
 * Extension point of the salary detail report query: an extension may add query filters and replace the data-rule
 * filters. Both methods do nothing by default.
 */
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEvent;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;

/**
 * 薪资明细表查询扩展插件
 */
public interface ISalaryDetailRptQueryExtPlugin {

    /**
     * 添加扩展过滤条件，加入事件中的过滤条件集合
     *
     * @param event 查询参数事件
     */
    default void addExtFilter(SalaryRptQueryParamEvent event) {
    }

    /**
     * 构建数据规则过滤条件，结果放入事件的resultDataRuleFilters
     *
     * @param event 数据规则事件
     */
    default void buildDataRuleFilter(BuildRptDataRuleFilterEvent event) {
    }
}
