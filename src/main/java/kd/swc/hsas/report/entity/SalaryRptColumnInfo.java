/*
 * Describes one column of a salary report: its field code, caption, width and data type, whether it is queried,
 * hidden or frozen, whether it is a salary item (and which), its parent headers and its format info. The query info
 * carries a list of these from the parameter handler to getColumns through the page cache, so it is Serializable.
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;
import java.util.List;

public class SalaryRptColumnInfo implements Serializable {

    private static final long serialVersionUID = -3520127406386526011L;

    /**
     * 字段编码
     */
    private String fieldCode;
    /**
     * 列名
     */
    private String caption;
    /**
     * 列宽
     */
    private int columnWidth;
    /**
     * 数据类型：text, amount, decimal, integer, date, combofield, boolean, currency
     */
    private String dataType;
    /**
     * 是否查询
     */
    private boolean isQuery;
    /**
     * 是否隐藏
     */
    private boolean isHide;
    /**
     * 是否冻结
     */
    private boolean isFreeze;
    /**
     * 是否构建报表列，默认构建
     */
    private boolean buildColumn = true;
    /**
     * 是否薪资项目
     */
    private boolean isItem;
    /**
     * 项目类型
     */
    private String itemType;
    /**
     * 项目id
     */
    private long itemId;
    /**
     * 是否分组字段
     */
    private boolean isGroupBy;
    /**
     * 上级表头，由外到内
     */
    private List<String> parentHeaders;
    /**
     * 格式信息
     */
    private SalaryRptFormatInfo formatInfo;
    /**
     * 列提示
     */
    private String tip;
    /**
     * 对齐方式
     */
    private String alignment;

    public SalaryRptColumnInfo(String fieldCode, String caption, int columnWidth, String dataType, boolean isQuery,
            boolean isHide) {
        this(fieldCode, caption, columnWidth, dataType, isQuery, isHide, false);
    }

    public SalaryRptColumnInfo(String fieldCode, String caption, int columnWidth, String dataType, boolean isQuery,
            boolean isHide, boolean isFreeze) {
        this.fieldCode = fieldCode;
        this.caption = caption;
        this.columnWidth = columnWidth;
        this.dataType = dataType;
        this.isQuery = isQuery;
        this.isHide = isHide;
        this.isFreeze = isFreeze;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isQuery() {
        return isQuery;
    }

    public void setQuery(boolean query) {
        isQuery = query;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    public boolean isFreeze() {
        return isFreeze;
    }

    public void setFreeze(boolean freeze) {
        isFreeze = freeze;
    }

    public boolean isBuildColumn() {
        return buildColumn;
    }

    public boolean isItem() {
        return isItem;
    }

    public void setItem(boolean item) {
        isItem = item;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isGroupBy() {
        return isGroupBy;
    }

    public void setGroupBy(boolean groupBy) {
        isGroupBy = groupBy;
    }

    public List<String> getParentHeaders() {
        return parentHeaders;
    }

    public void setParentHeaders(List<String> parentHeaders) {
        this.parentHeaders = parentHeaders;
    }

    public SalaryRptFormatInfo getFormatInfo() {
        return formatInfo;
    }

    public void setFormatInfo(SalaryRptFormatInfo formatInfo) {
        this.formatInfo = formatInfo;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }
}
