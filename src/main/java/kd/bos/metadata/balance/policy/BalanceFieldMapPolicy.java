package kd.bos.metadata.balance.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The column map of an update rule: dimension, occurrence, cover and redundant columns of the
 * balance table.
 */
public class BalanceFieldMapPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<BalanceFieldMapItem> balanceFieldMapItems = new ArrayList<>();

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return balanceFieldMapItems;
    }

    public void setBalanceFieldMapItems(List<BalanceFieldMapItem> balanceFieldMapItems) {
        this.balanceFieldMapItems = balanceFieldMapItems;
    }
}
