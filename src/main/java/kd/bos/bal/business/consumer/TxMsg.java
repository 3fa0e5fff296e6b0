package kd.bos.bal.business.consumer;

import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DBRoute;

/**
 * Transactions of one balance table to process, with the bill database whose transaction table
 * lists them.
 */
public class TxMsg {

    public final BalanceTB bal;
    public final DBRoute billDB;
    public final Set<Long> txs;
    private boolean skipInvalidTxs;

    public TxMsg(BalanceTB bal, DBRoute billDB, Set<Long> txs) {
        this.bal = bal;
        this.billDB = billDB;
        this.txs = txs;
    }

    public boolean isSkipInvalidTxs() {
        return skipInvalidTxs;
    }

    public void setSkipInvalidTxs(boolean skipInvalidTxs) {
        this.skipInvalidTxs = skipInvalidTxs;
    }
}
