/*
 * Implementations update or recalculate balances using the rule that getRule returns.
 */
package kd.bos.biz.balance.engine;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 按一条更新规则执行余额更新。
 */
public interface IBalanceUpdate {

    void doUpdate();

    void doReCal();

    UpdateRule getRule();
}
