/*
 * Update hooks for balance plugins, each an empty default, plus a hook to add bill-data transforms
 * for a given update rule.
 */
package kd.bos.biz.balance.model;

import java.util.List;

/**
 * 余额更新插件，在余额表定义中按类名配置，用无参构造创建。
 */
public interface IBalanceUpdatePlugin {

    default void beforeUpdate(BalanceUpdateArgs args) {
    }

    default void beforeRollback(BalanceUpdateArgs args) {
    }

    default void beforeJoinUpdate(BalanceUpdateArgs args) {
    }

    default void afterUpdate(BalanceUpdateArgs args) {
    }

    /**
     * 添加单据数据的转换器。
     */
    default void addTransform(List<IDataTransform> collector, UpdateRule rule) {
    }
}
