/*
 * Stand-in for the platform class kd.bos.entity.report.ComboReportColumn: a report column whose
 * values are shown through a list of combo choices.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

	private List<ValueMapItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ValueMapItem> comboItems) {
		this.comboItems = comboItems;
	}
}
