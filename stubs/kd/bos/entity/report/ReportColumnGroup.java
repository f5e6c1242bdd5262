/*
 * Stand-in for the platform class kd.bos.entity.report.ReportColumnGroup: a report header that
 * groups child columns under one caption.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumnGroup extends AbstractReportColumn {

	private LocaleString caption;
	private String fieldKey;
	private final List<AbstractReportColumn> children = new ArrayList<>();

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
