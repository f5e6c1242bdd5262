/*
 * Extension point of the salary difference report query: an extension may add query filters. It does nothing by
 * default.
 */
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEvent;

/**
 * 薪资差异表查询扩展插件
 */
public interface ISalaryDiffRptQueryExtPlugin {

    /**
     * 添加扩展过滤条件，加入事件中的过滤条件集合
     *
     * @param event 查询参数事件
     */
    default void addExtFilter(SalaryRptQueryParamEvent event) {
    }
}
