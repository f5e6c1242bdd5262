/*
 * Empty implementation of the salary detail report query extension point used for data-rule filters; it adds no behavior.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;

public class SalaryDetailRptQueryExtPlugin implements ISalaryDetailRptQueryExtPlugin {
}
