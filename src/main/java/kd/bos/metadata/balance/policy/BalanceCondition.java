package kd.bos.metadata.balance.policy;

import kd.bos.entity.botp.CRCondition;

/**
 * A data filter as the condition editor returns it: the condition the engine reads as CRCondition.
 */
public class BalanceCondition extends CRCondition {
    private static final long serialVersionUID = 1L;
}
