/*
 * Format info of a decimal column: the number of decimal places shown.
 */
package kd.swc.hsas.report.entity;

public class SalaryRptDecimalFormatInfo extends SalaryRptFormatInfo {

    private static final long serialVersionUID = 2880920958771592131L;

    /**
     * 精度
     */
    private final int scale;

    public SalaryRptDecimalFormatInfo(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
