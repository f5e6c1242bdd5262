/*
 * Format info of a combo column: the value and name of each of its items.
 */
package kd.swc.hsas.report.entity;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class SalaryRptComboFormatInfo extends SalaryRptFormatInfo {

    private static final long serialVersionUID = -7047311390127735370L;

    /**
     * 下拉项
     */
    private final List<ValueMapItem> valueMapItemList;

    public SalaryRptComboFormatInfo(List<ValueMapItem> valueMapItemList) {
        this.valueMapItemList = valueMapItemList;
    }

    public List<ValueMapItem> getValueMapItemList() {
        return valueMapItemList;
    }
}
