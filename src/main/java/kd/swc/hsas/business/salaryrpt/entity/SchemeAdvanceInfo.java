/*
 * Advance settings of a salary report display scheme: whether the difference column shows and under which name,
 * whether a growth-rate column follows it and under which name, and whether differences and change records are
 * marked by cell style. A new instance shows the difference column and nothing else.
 */
package kd.swc.hsas.business.salaryrpt.entity;

import java.io.Serializable;

public class SchemeAdvanceInfo implements Serializable {

    private static final long serialVersionUID = 7383260166183779162L;

    /**
     * 是否显示差值
     */
    private boolean diffValShow = true;
    /**
     * 差值显示名称
     */
    private String diffValShowName;
    /**
     * 是否显示增长率
     */
    private boolean diffRateShow;
    /**
     * 增长率显示名称
     */
    private String diffRateShowName;
    /**
     * 差值是否区分显示
     */
    private boolean diffValShowDiv;
    /**
     * 变动记录是否区分显示
     */
    private boolean chngRecShowDiv;

    public boolean isDiffValShow() {
        return diffValShow;
    }

    public void setDiffValShow(boolean diffValShow) {
        this.diffValShow = diffValShow;
    }

    public String getDiffValShowName() {
        return diffValShowName;
    }

    public void setDiffValShowName(String diffValShowName) {
        this.diffValShowName = diffValShowName;
    }

    public boolean isDiffRateShow() {
        return diffRateShow;
    }

    public void setDiffRateShow(boolean diffRateShow) {
        this.diffRateShow = diffRateShow;
    }

    public String getDiffRateShowName() {
        return diffRateShowName;
    }

    public void setDiffRateShowName(String diffRateShowName) {
        this.diffRateShowName = diffRateShowName;
    }

    public boolean isDiffValShowDiv() {
        return diffValShowDiv;
    }

    public void setDiffValShowDiv(boolean diffValShowDiv) {
        this.diffValShowDiv = diffValShowDiv;
    }

    public boolean isChngRecShowDiv() {
        return chngRecShowDiv;
    }

    public void setChngRecShowDiv(boolean chngRecShowDiv) {
        this.chngRecShowDiv = chngRecShowDiv;
    }
}
