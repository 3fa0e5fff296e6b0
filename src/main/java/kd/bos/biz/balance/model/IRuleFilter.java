/*
 * One method decides, rule by rule, which update rules remain.
 */
package kd.bos.biz.balance.model;

/**
 * 更新规则过滤器，返回true的规则被保留。
 */
public interface IRuleFilter {

    boolean filter(UpdateRule rule);
}
