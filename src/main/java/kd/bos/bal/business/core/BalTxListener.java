package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.db.tx.CommitListener;

/**
 * Follows the business transaction of one update. A rollback rolls the update back. A commit of a
 * successful update makes the snapshot rows of its asynchronous transactions readable and notifies
 * the asynchronous processors.
 */
class BalTxListener implements CommitListener {

	private final UpdateCtx ctx;

	BalTxListener(UpdateCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onRollbacked() {
		try {
			BalManager.doRollBackData(ctx);
		} catch (Throwable t) {
			BalLogUtil.saveError("BalTxListener", null, "onRollbacked", t);
		}
	}

	/**
	 * An update that did not finish successfully is rolled back even if the business transaction
	 * commits; doRollBackData does nothing when that already happened.
	 */
	@Override
	public void onCommitted() {
		if (!ctx.isOverAndSuccess()) {
			onRollbacked();
			return;
		}
		try {
			markSpDataReadable();
			publishTx();
		} catch (Throwable t) {
			BalLogUtil.saveError("BalTxListener", null, "onCommitted", t);
		}
	}

	/**
	 * Rule readable type "2" flags the rows in the table, any other type remembers the
	 * transaction for this thread only.
	 */
	private void markSpDataReadable() {
		Map<BalanceTB, List<Long>> dataMarks = new HashMap<>(4);
		for (TxInfo info : ctx.getTxInfo().values()) {
			if (info.isSync() || info.getStatus() != 2) {
				continue;
			}
			BalanceTB bal = info.getRule().getBalanceTB();
			if ("2".equals(info.getRule().getReadableType())) {
				dataMarks.computeIfAbsent(bal, k -> new ArrayList<>(2)).add(info.getTxid());
			} else {
				BalEngineUtil.addTx2ThreadLocal(bal.getName(), info.getTxid());
			}
		}
		for (Map.Entry<BalanceTB, List<Long>> entry : dataMarks.entrySet()) {
			BalManager.tryMarkSpDataReadable(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * The configuration of the first balance decides whether the notification runs on another
	 * thread.
	 */
	private void publishTx() {
		Set<String> bals = ctx.getPartAsyncBals().isEmpty() ? ctx.getAllAsyncBals() : ctx.getPartAsyncBals();
		if (bals.isEmpty()) {
			return;
		}
		if (BalConfig.loadBalConfig(bals.iterator().next()).isNotityAsyncInfo4Op()) {
			BalPoolUtil.executeByOtherExecutor(() -> BalManager.publishTx(ctx));
		} else {
			BalManager.publishTx(ctx);
		}
	}
}
