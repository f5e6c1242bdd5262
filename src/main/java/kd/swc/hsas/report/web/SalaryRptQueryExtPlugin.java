/*
 * Empty implementation of the salary detail report query extension point used for extra filters; it adds no behavior.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptQueryExtPlugin;

public class SalaryRptQueryExtPlugin implements ISalaryDetailRptQueryExtPlugin {
}
