/*
 * Holds one update transaction's id, rule and sync flag, fixed at construction, next to a status
 * that starts at 1.
 */
package kd.bos.bal.common;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 一次余额更新事务：事务ID、更新规则、是否同步，以及状态（1 初始，2 写入成功，3 失败）。
 */
public class TxInfo {

	private final long txid;
	private final UpdateRule rule;
	private final boolean sync;
	private int status = 1;

	public TxInfo(long txid, UpdateRule rule, boolean sync) {
		this.txid = txid;
		this.rule = rule;
		this.sync = sync;
	}

	public long getTxid() {
		return txid;
	}

	public UpdateRule getRule() {
		return rule;
	}

	public boolean isSync() {
		return sync;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Only status can change, and any int is accepted.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
