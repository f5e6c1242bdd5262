/*
 * Stand-in for the platform class kd.bos.entity.report.ColumnStyle: display style of a report
 * column; here only the text alignment.
 */
package kd.bos.entity.report;

public class ColumnStyle {

	private String textAlign;

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}
}
