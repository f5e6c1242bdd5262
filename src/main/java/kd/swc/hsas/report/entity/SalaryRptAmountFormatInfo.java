/*
 * Format info of an amount column: the field whose currency formats the amount.
 */
package kd.swc.hsas.report.entity;

public class SalaryRptAmountFormatInfo extends SalaryRptFormatInfo {

    private static final long serialVersionUID = -1489226101765353213L;

    /**
     * 币别字段编码
     */
    private final String currencyFieldCode;

    public SalaryRptAmountFormatInfo(String currencyFieldCode) {
        this.currencyFieldCode = currencyFieldCode;
    }

    public String getCurrencyFieldCode() {
        return currencyFieldCode;
    }
}
