/*
 * Empty implementation of the salary difference report query extension point; it adds no behavior.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDiffRptQueryExtPlugin;

public class SalaryDiffRptQueryExtPlugin implements ISalaryDiffRptQueryExtPlugin {
}
