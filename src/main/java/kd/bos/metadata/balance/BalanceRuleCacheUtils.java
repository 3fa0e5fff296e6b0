package kd.bos.metadata.balance;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.biz.balance.model.BalanceTB;

/**
 * Version of the cached update rules. One version serves all balances: changing any balance or
 * rule makes UpdateRuleCache load again; the changed balance's definition is read again too.
 */
public class BalanceRuleCacheUtils {
    private static final AtomicLong VERSION = new AtomicLong();

    public static void updateBalVersion(String balName) {
        BalanceTB.clearCache(balName);
        VERSION.incrementAndGet();
    }

    public static long getVersion() {
        return VERSION.get();
    }
}
