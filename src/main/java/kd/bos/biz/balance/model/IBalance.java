/*
 * Holds a constant: the database route of the balance module's tables.
 */
package kd.bos.biz.balance.model;

import kd.bos.db.DBRoute;

public interface IBalance {

    /**
     * 余额模块自身表所在的库（T_BAL_UPDATING、bal_occurred_dbs、t_bal_updateruledesign）。
     */
    DBRoute BAL_DB = DBRoute.meta;
}
