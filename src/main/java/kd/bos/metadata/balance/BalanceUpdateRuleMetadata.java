package kd.bos.metadata.balance;

import java.io.Serializable;

/**
 * Designer metadata of an update rule: its content and who made it. Dev type "2" is an extension,
 * any other value the original.
 */
public class BalanceUpdateRuleMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private String devType = "1";
    private String isv;
    private BalanceUpdateRuleElement ruleElement = new BalanceUpdateRuleElement();

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public BalanceUpdateRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(BalanceUpdateRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }
}
