/*
 * Base of the format infos a report column may carry; the subclasses hold what each data type needs to show its
 * values (the currency field of an amount, the scale of a decimal, the items of a combo).
 */
package kd.swc.hsas.report.entity;

import java.io.Serializable;

public abstract class SalaryRptFormatInfo implements Serializable {

    private static final long serialVersionUID = 6205338815227464640L;
}
