/*
 * Stand-in for the platform class kd.bos.entity.report.AbstractReportColumn: the common base of
 * report columns and column groups.
 */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
