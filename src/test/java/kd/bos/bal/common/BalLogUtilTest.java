/*
 * Checks that BalLogUtil writes error and warn rows to bal_error_log, and that a save that fails
 * does not throw.
 */
package kd.bos.bal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class BalLogUtilTest {

    @Test
    void saveErrorWritesAnErrorLogRow() {
        BalLogUtil.saveError("BalLogUtilTest", "bal=bal_log_test", "doUpdate", new IllegalStateException("boom"));

        DynamicObjectCollection rows = QueryServiceHelper.query("bal_error_log", "params_tag,tips,errormsg_tag,creater",
                new QFilter("classinfo", "=", "BalLogUtilTest").toArray());
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("bal=bal_log_test", row.getString("params_tag"));
        assertEquals("doUpdate", row.getString("tips"));
        assertTrue(row.getString("errormsg_tag").contains("boom"));
        // The creator column is expected to be 1.
        assertEquals(1L, row.getLong("creater"));
    }

    @Test
    void saveWarnWritesAWarnRowAndAFailingSaveDoesNotThrow() {
        BalLogUtil.saveWarn("BalLogUtilTest.warn", "bal=bal_log_test", "check", "spcount=3");
        // "BalLogUtilTest.long" is 19 characters, so twenty repeats give 380, which is meant to be
        // too long to store.
        String longClassInfo = StringUtils.repeat("BalLogUtilTest.long", 20);
        BalLogUtil.saveError(longClassInfo, "bal=bal_log_test", "doUpdate", new IllegalStateException("boom"));

        DynamicObjectCollection rows = QueryServiceHelper.query("bal_error_log", "classinfo,params_tag,tips,errormsg_tag",
                new QFilter("classinfo", "like", "BalLogUtilTest.%").toArray());
        // The query matches both classinfo values above, yet only the warn row is found, so the
        // long one was not saved and the call did not throw.
        assertEquals(1, rows.size());
        assertEquals("BalLogUtilTest.warn", rows.get(0).getString("classinfo"));
        // Warn rows prefix the tip with "warn:" and keep the message as given.
        assertEquals("warn:check", rows.get(0).getString("tips"));
        assertEquals("spcount=3", rows.get(0).getString("errormsg_tag"));
    }
}
