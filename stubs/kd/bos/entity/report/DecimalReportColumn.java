/*
 * Stand-in for the platform class kd.bos.entity.report.DecimalReportColumn: a report column that
 * shows decimal numbers; it adds nothing to a plain column here.
 */
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
