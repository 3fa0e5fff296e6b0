/*
 * Saves a public bal_config row with id 1 and a private row for bal_conf_test, loads
 * bal_conf_test's configuration, and deletes both rows in finally. The private row's values
 * replace the public ones, and an out-of-range value falls back to the default.
 */
package kd.bos.bal.business.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalConfigTest {

    @Test
    void privateRowWinsAndOutOfRangeValuesKeepDefaults() {
        DynamicObject pub = BusinessDataServiceHelper.newDynamicObject("bal_config");
        pub.set("id", 1L);
        pub.set("nt_tx_bs", 70);
        pub.set("nt_delay_ms", 300);
        DynamicObject own = BusinessDataServiceHelper.newDynamicObject("bal_config");
        own.set("bal", "bal_conf_test");
        // Out of range, so the default is expected rather than 0.
        own.set("nt_tx_bs", 0);
        own.set("nt_delay_ms", 200);
        own.set("mv_merge_sql", true);
        SaveServiceHelper.save(new DynamicObject[]{pub, own});
        try {
            BalConfig cfg = BalConfig.loadBalConfig("bal_conf_test");
            // The private 200 wins over the public 300.
            assertEquals(200, cfg.getNotifyDelayMs());
            // 0 is outside 1..2000, and the public row's 70 is not merged in.
            assertEquals(50, cfg.getNotifyTxBatch());
        } finally {
            DeleteServiceHelper.delete("bal_config", new QFilter("id", "in", new Object[]{1L, own.getPkValue()}).toArray());
        }
    }
}
