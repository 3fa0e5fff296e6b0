package kd.bos.biz.balance.model;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.biz.balance.engine.UpdateRuleCache;

class UpdateRuleTest {

	@Test
	void ruleKeyColumnsAreTheKeyColumnsOfItsBalanceTable() throws Exception {
		BalTestApp.load();
		for (String id : new String[] {"baltest_inv_r1", "baltest_invper_r1"}) {
			UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(id);
			assertEquals(asList("material", "warehouse"), rule.getBalanceTB().getKeyCols());
			assertEquals(rule.getBalanceTB().getKeyCols(), rule.getUpdateKeyCol());
		}
	}
}
