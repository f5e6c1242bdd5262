/*
 * Stand-in for the platform class kd.bos.entity.report.ReportColumn: one column of a report list
 * and its display settings, held as plain properties.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

/**
 * Holds a report column's display settings as plain fields set one by one; only the field type,
 * caption, field key and hide flag can be read back through getters.
 */
public class ReportColumn extends AbstractReportColumn {

	private String fieldType;
	private boolean zeroShow;
	private String currencyField;
	private int scale;
	private String entityId;
	private LocaleString caption;
	private String fieldKey;
	private boolean hideSingleColumnRow;
	private LocaleString width;
	private boolean freeze;
	private boolean hide;
	private Tips ctlTips;
	private ColumnStyle style;

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	public void setCurrencyField(String currencyField) {
		this.currencyField = currencyField;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
		this.hideSingleColumnRow = hideSingleColumnRow;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public void setCtlTips(Tips ctlTips) {
		this.ctlTips = ctlTips;
	}

	public void setStyle(ColumnStyle style) {
		this.style = style;
	}
}
