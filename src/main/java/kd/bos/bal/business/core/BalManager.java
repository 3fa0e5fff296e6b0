/*
 * Updates balance tables for a set of bills. It loads the enabled update rules that match an
 * operation, sorts them, waits for conflicting updates still in progress, then runs one BalEngine
 * per synchronous rule and records asynchronous rules as rows in the bill's database. When an
 * update fails, doRollBackData uses the transaction info gathered in UpdateCtx to undo synchronous
 * work, clear updating records and delete temporary snapshot rows, each in its own new
 * transaction. doReUpdate uses the same updateRules path in recalculation mode, where no rule is
 * deferred. publishTx turns the balance names collected in the context into notify messages, and
 * pollingAllTxs scans transactions under a distributed lock.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalManager {

	/**
	 * 更新余额，余额更新参数{@link BalUpdateParam}
	 * 
	 * @param param 余额更新参数
	 */
	public static void doUpdate(BalUpdateParam param) {
		BalLogUtil.info("BalManager.doUpdate start: BalUpdateParam");

		// The listener is given this same ctx, so it sees the state the update writes into it:
		// transaction info, async balance names and the success flag.
		UpdateCtx ctx = new UpdateCtx(param.getOp(), param.getEntityNumber(), param.getBillIds());
		ctx.setOpAlias(param.getOpAlias());
		ctx.setEntryIds(param.getEntryIds());
		// 设置等待类型
		ctx.setWaitType(param.getWaitType());
		// 设置开关标识
		ctx.setXdbFlag(param.getOpFlag());
		// 设置事务回滚和提交处理器
		BalTxListener listener = new BalTxListener(ctx);
		TX.addCommitListener(listener);

		// 执行余额更新
		doUpdate(ctx);
	}

	// 根据UpdateCtx更新余额
	public static void doUpdate(UpdateCtx ctx) {
		BalLogUtil.info("BalManager.doUpdate start ");

		BalanceLog balanceLog = new BalanceLog();
		try {
			checkBillIsArchived(ctx);
			// 非重算模式
			ctx.setReCalMode(false);
			// 获取需要更新的规则
			List<UpdateRule> rules = loadUpdateRule(ctx.getEntityNumber(), ctx.getOp());

			// 规则排序
			sortRules(rules, ctx.getOp());
			// 存在相关的正在更新记录时先等待
			tryWaitUpdate(ctx, rules);
			// 执行更新
			updateRules(balanceLog, ctx, rules);
			// 标记更新完成且成功
			ctx.setOverAndSuccess(true);
		} catch (Throwable ex) {
			// 数据回滚
			balanceLog.setFail(ctx, ex);
			// Rollback runs before the exception is rethrown, and the failure log is still saved
			// in finally. The public doRollBackData also writes its own log.
			doRollBackData(ctx);
			// 向上抛
			throw ex;
		} finally {
			// 保存日志
			balanceLog.save();
		}
	}

	private static void checkBillIsArchived(UpdateCtx ctx) {
		// TODO 检查单据是否已归档
	}

	// 规则排序：先按余额名称排序，再按更新类型及正反向排序
	private static void sortRules(List<UpdateRule> rules, String op) {
		// Comparing hash codes keeps rules of the same balance table together, in a fixed but not
		// alphabetical order. Within one table, a larger signed increase type comes first: for
		// values 1 and -2, the tie branch gives -2 - 1 = -3, so the rule with 1 sorts before the
		// rule with -2.
		rules.sort((r1, r2) -> {
			// 先按余额名称排序
			int hashCode = Integer.compare(r1.getBalanceNo().hashCode(), r2.getBalanceNo().hashCode());
			// 再按更新类型及正反向排序
			return 0 == hashCode ? getIncreaseType(r2, op) - getIncreaseType(r1, op) : hashCode;
		});
	}

	/**
	 * Forward operations keep the update type's sign and reverse operations negate it; for
	 * example, type 2 under a reverse op gives -2.
	 */
	private static int getIncreaseType(UpdateRule rule, String op) {
		return rule.getUpdateType() * (rule.isForwardOp(op) ? 1 : -1);
	}

	// 等待相关的正在更新记录处理完毕，最多等待到超时
	private static void tryWaitUpdate(UpdateCtx ctx, List<UpdateRule> rules) {
		WaitType type = ctx.getWaitType();
		// With no wait type or a timeout of zero or less, the update proceeds at once without
		// querying.
		if (type == null || type.getTimeOut() <= 0) {
			return;
		}
		BalLogUtil.info("BalManager.tryWaitUpdate start: " + type);
		long endTime = type.getTimeOut() + System.currentTimeMillis();
		int sleepCount = 0;
		try {
			String sql = buildSql4NeedWait(ctx, rules);
			// Polls until the query finds no matching updating row or the deadline passes. On
			// timeout the loop simply ends, and the update continues without any error.
			while (endTime > System.currentTimeMillis()) {
				if (!needWait(sql)) {
					break;
				}

				Thread.sleep(type.getInterval());
				sleepCount++;
			}
		} catch (InterruptedException e) {
			BalLogUtil.error("wait error:", e);
		} finally {
			long endWaitTime = System.currentTimeMillis();
			// The result equals now minus the start time. For example, timeout 5000 and start 1000
			// give endTime 6000; finishing at 3500 gives 3500 - 6000 + 5000 = 2500 ms.
			long timeUsage = endWaitTime - endTime + type.getTimeOut();
			BalLogUtil.info("TotalWaitTime={}ms,SleepCount={}", timeUsage, sleepCount);
		}
	}

	private static String buildSql4NeedWait(UpdateCtx ctx, List<UpdateRule> rules) {
		// Looks for any updating row that matches one of these bills, one of these rules and this
		// entity. TOP 1 is enough because needWait only checks whether a row exists.
		String sql = "SELECT TOP 1 FID FROM T_BAL_UPDATING WHERE ";
		sql += (" FBILLID " + QFUtil.getIdsFilter(ctx.getBillIds()));
		sql += " AND ";
		sql += (" FRULEID "
				+ QFUtil.getIdsFilter(rules.stream().map(UpdateRule::getId).collect(Collectors.toList()), true));
		sql += " AND FBILLENTITY = '" + ctx.getEntityNumber() + "'";
		return sql;
	}

	private static boolean needWait(String sql) {
		try (DataSet data = DB.queryDataSet("look_bal_updating", IBalance.BAL_DB, sql)) {
			return !data.isEmpty();
		}
	}

	// 根据上下文回滚事务，清除并发时产生的临时数据、快照等数据
	private static void doRollBackData(UpdateCtx ctx, boolean saveLog) {
		BalLogUtil.info("BalManager.doRollBackData start : saveLog = {}", saveLog);
		// Once rollback has finished, ctx is flagged, so a second call on the same context does
		// nothing.
		if (ctx == null || ctx.isRollBackOver()) {
			return;
		}

		BalanceLog balanceLog = saveLog ? new BalanceLog() : null;
		// 标记业务上的余额更新回滚
		ctx.setBizRollback(true);

		try {
			// 余额回滚
			Map<Long, TxInfo> txInfo = ctx.getTxInfo();
			// Rules are recovered from the recorded transactions, one per TxInfo entry, so logging
			// covers only rules whose engine recorded a transaction.
			List<UpdateRule> rules = txInfo.values().stream().map(TxInfo::getRule).collect(Collectors.toList());
			if (null != balanceLog) {
				balanceLog.startLog(rules, ctx);
				logStart(balanceLog, rules);
			}

			// With no recorded transactions there is nothing in the database to undo, but the
			// context is still marked as rolled back.
			if (!txInfo.isEmpty()) {
				// 回滚事务对应的快照
				Map<BalanceTB, List<TxInfo>> balTxs = groupTxByBal(txInfo);
				rollBackSyncRules(ctx, balTxs);
				// 清理更新余额记录
				BalEngineUtil.clearUpdating(txInfo.keySet());
				// 清理快照表里的数据
				clearSpData(balTxs);
			}

			// 设置rollback over
			ctx.setRollBackOver(true);
			if (null != balanceLog) {
				// Rollback success is logged with zero plugin time and zero snapshot count for
				// every rule.
				logSuccess(balanceLog, rules);
			}
		} catch (Throwable ex) {
			if (null != balanceLog) {
				balanceLog.setFail(ctx, ex);
			}

			// 向上抛
			throw ex;
		} finally {
			if (null != balanceLog) {
				balanceLog.save();
			}
		}
	}

	/**
	 * This public form always records a balance log for the rollback.
	 */
	public static void doRollBackData(UpdateCtx ctx) {
		BalManager.doRollBackData(ctx, true);
	}

	// 标记快照可读
	static void tryMarkSpDataReadable(BalanceTB bal, List<Long> txs) {
		// Switches freadtype from '0' to '1' in the temp snapshot table for rows whose fupdatetime
		// is one of the given transaction ids. It runs in a new transaction, and any failure is
		// saved as an error log and swallowed, so callers never see it.
		StringBuilder sql = new StringBuilder();
		try {
			sql.append(" UPDATE ").append(bal.getTmpSnapshotTb());
			sql.append(" SET ").append("freadtype").append("='").append("1")
					.append("' WHERE ");
			sql.append("fupdatetime").append(QFUtil.getIdsFilter(txs));
			sql.append(" AND ").append("freadtype").append("='").append("0")
					.append("' ");

			try (TXHandle tx = TX.requiresNew("markSpDataReadable")) {
				try {
					DB.update(bal.getDbRoute(), sql.toString());
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		} catch (Throwable t) {
			BalLogUtil.saveError("BalManager", sql.toString(), "markSpDataReadable", t);
		}
	}

	/**
	 * 指定余额更新规则执行重算或反向重算
	 * 
	 * @param param 重算参数
	 */
	public static void doReUpdate(BalReUpdateParam param) {
		BalLogUtil.info("BalManager.doReUpdate(BalReUpdateParam) start");

		// Joins the caller's transaction or starts one. The listener and the update both run
		// inside it.
		try (TXHandle tx = TX.required()) {
			Set<UpdateRule> rules = param.getReUpdateRules();
			Set<Object> billIds = param.getBillIds();
			// Nothing to recalculate: returns before any context, listener or log is created.
			if (rules.isEmpty() || billIds == null || billIds.isEmpty()) {
				return;
			}

			// All rules must belong to one bill entity; mixed entities raise a RuntimeException
			// before anything is updated.
			String billEntity = getAndCheckEntity(rules);

			// A blank op defaults to "#re_rollback#" or "#re_cal#" depending on isRollBack. Only
			// rules matching that op are kept, so the set may become empty and then no engine
			// runs.
			String op = StringUtils.isBlank(param.getOp()) ? (param.isRollBack() ? "#re_rollback#" : 
				"#re_cal#") : param.getOp();

			// 过滤出与op匹配的规则
			rules = rules.stream().filter(rule -> rule.isMatchUpdate(op)).collect(Collectors.toSet());

			// Recalculation mode makes updateRules build an engine for every rule, including those
			// on async tables, and call doReCal instead of doUpdate.
			UpdateCtx ctx = new UpdateCtx(op, billEntity, billIds);
			// 设置强制更新类型
			ctx.setForceType(2);
			// 设置重算模式标识为true
			ctx.setReCalMode(true);
			// 是否启用更新字段标识
			ctx.setEnableUpdatedFs(param.isEnableUpdatedFs());

			// 设置事务回滚和提交处理器
			BalTxListener listener = new BalTxListener(ctx);
			TX.addCommitListener(listener);

			BalanceLog balanceLog = param.isSaveLog() ? new BalanceLog() : null;
			try {
				// 执行更新
				updateRules(balanceLog, ctx, rules);
				// 标记更新完成且成功
				ctx.setOverAndSuccess(true);
			} catch (Throwable ex) {
				// 数据回滚
				doRollBackData(ctx, param.isSaveLog());
				// The rollback writes its own log when saving is enabled. This log is then marked
				// failed and saved in finally as an async-task log.
				if (null != balanceLog) {
					balanceLog.setFail(ctx, ex);
				}

				// 向上抛
				throw ex;
			} finally {
				if (null != balanceLog) {
					// 标记日志类型为异步任务
					balanceLog.setTypeAsyncTask();
					// 保存日志；
					balanceLog.save();
				}
			}
		}
	}

	/**
	 * 指定余额更新规则执行单据的重算或反向重算
	 * 
	 * @param billIds 单据id集合
	 * @param rule    余额更新规则
	 */
	public static void doReUpdate(Set<Object> billIds, UpdateRule rule) {
		// Wraps a single rule into a BalReUpdateParam with no op, so doReUpdate picks its default
		// op from isRollBack.
		BalReUpdateParam updateParam = new BalReUpdateParam(billIds, null, false);
		updateParam.addReUpdateRules(rule);
		doReUpdate(updateParam);
	}

	private static void logSuccess(BalanceLog balanceLog, List<UpdateRule> rules) {
		for (UpdateRule rule : rules) {
			balanceLog.setSuccess(rule, 0, 0);
		}
	}

	private static void logStart(BalanceLog balanceLog, List<UpdateRule> rules) {
		for (UpdateRule rule : rules) {
			balanceLog.startRule(rule);
		}
	}

	// 根据余额表分组事务
	private static Map<BalanceTB, List<TxInfo>> groupTxByBal(Map<Long, TxInfo> txInfo) {
		// Each list is sized to the total transaction count, so no list ever needs to grow.
		Map<BalanceTB, List<TxInfo>> balTxs = new HashMap<>(8);
		int size = txInfo.size();
		for (TxInfo info : txInfo.values()) {
			BalanceTB bal = info.getRule().getBalanceTB();
			balTxs.computeIfAbsent(bal, k -> new ArrayList<>(size)).add(info);
		}
		return balTxs;
	}

	// 回滚同步数据
	private static void rollBackSyncRules(UpdateCtx ctx, Map<BalanceTB, List<TxInfo>> balTxs) {
		BalLogUtil.info("BalManager.rollBackSyncRules start");
		for (Map.Entry<BalanceTB, List<TxInfo>> entry : balTxs.entrySet()) {
			BalanceTB bal = entry.getKey();
			// Only synchronous transactions with status 2 are rolled back here. The TreeSet orders
			// the ids ascending and drops duplicates.
			List<Long> txIds = entry.getValue().stream().filter(info -> info.isSync() && info.getStatus() == 2)
					.map(TxInfo::getTxid).collect(Collectors.toList());

			if (!txIds.isEmpty()) {
				syncRollbackBal(ctx, bal, new TreeSet<>(txIds));
			}
		}
	}

	// 回滚同步数据
	private static void syncRollbackBal(UpdateCtx ctx, BalanceTB bal, TreeSet<Long> txIds) {
		BalLogUtil.info("BalManager.syncRollbackBal start");
		// The rollback runs in its own new transaction: on error it is marked for rollback and the
		// error is rethrown to doRollBackData.
		try (TXHandle tx = TX.requiresNew("syncRollbackBal")) {
			try {
				BalEngineUtil.syncRollbackBal(bal, txIds);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static void createAsyncInfo(UpdateCtx ctx, List<UpdateRule> asyncRules) {
		BalLogUtil.info("BalManager.createAsyncInfo start");
		Set<Object> billIds = ctx.getBillIds();
		// rules × bills is the most rows that can be written; for example, 3 rules and 4 bills
		// preallocate 12 global ids. Zero rules or zero bills returns at once.
		int size = asyncRules.size() * billIds.size();
		if (size == 0) {
			return;
		}
		String billEntity = ctx.getEntityNumber();
		String op = ctx.getOp();
		Date now = new Date();
		int xdbFlag = ctx.getXdbFlag();
		String db = ctx.getBillType().getDBRouteKey();
		int i = 0;
		long[] ids = DB.genGlobalLongIds(size);
		Map<BalanceTB, List<Object[]>> asyncInfoParams = new HashMap<>(4);
		long userId = RequestContext.getOrCreate().getCurrUserId();
		for (UpdateRule rule : asyncRules) {
			BalanceTB bal = rule.getBalanceTB();
			List<Object[]> params = asyncInfoParams.computeIfAbsent(bal, k -> new ArrayList<>(size));

			// 忽略规则时，每个余额表只按单据记录一次，不记录规则
			if (ignoreRule4Update(bal)) {
				if (params.isEmpty()) {
					for (Object billId : billIds) {
						// The array order matches the column list of the INSERT in
						// addAsyncInfo2BizDB.
						params.add(new Object[] { ids[i++], billId, "", rule.getBalanceNo(), billEntity, op, db, xdbFlag,
								userId, now });
					}
				}
			} else {
				String ruleId = rule.getId();
				for (Object billId : billIds) {
					params.add(new Object[] { ids[i++], billId, ruleId, rule.getBalanceNo(), billEntity, op, db, xdbFlag,
							userId, now });
				}
			}
		}

		// For each table, the bill's app and database are registered once with type "1", then all
		// its async rows are inserted in one batch.
		String appId = ctx.getBillType().getAppId();
		DBRoute billDb = DBRoute.of(db);
		for (Map.Entry<BalanceTB, List<Object[]>> asyncInfoParam : asyncInfoParams
				.entrySet()) {
			BalanceTB bal = asyncInfoParam.getKey();
			tryAddBizDBRecord(bal, appId, db, "1");
			addAsyncInfo2BizDB(bal, asyncInfoParam.getValue(), billDb);
		}
	}

	/**
	 * 是否忽略异步更新中的更新规则
	 * 
	 * @param bal 余额表
	 * @return boolean
	 */
	private static boolean ignoreRule4Update(BalanceTB bal) {
		BalConfig cfg = BalConfig.loadBalConfig(bal.getName());

		return cfg.isIgnoreRule4Update();
	}

	/**
	 * Writes one row per engine, keyed by the engine's transaction id, into each balance table's
	 * tx table in the bill database. The publish time is left null.
	 */
	private static void createTxInfo(UpdateCtx ctx, List<BalEngine> engines) {
		BalLogUtil.info("BalManager.createTxInfo start");
		Date now = new Date();
		long userId = RequestContext.getOrCreate().getCurrUserId();
		int xdbFlag = ctx.getXdbFlag();
		String db = ctx.getBillType().getDBRouteKey();

		Map<BalanceTB, List<Object[]>> txParams = new HashMap<>(4);
		for (BalEngine engine : engines) {
			BalanceTB bal = engine.getRule().getBalanceTB();
			List<Object[]> params = txParams.computeIfAbsent(bal, k -> new ArrayList<>(2));
			// The array order matches the columns FTXID through FPUBLISHTIME in addTx2BizDB.
			params.add(new Object[] { engine.getTxId(), bal.getName(), db, xdbFlag, userId, now, null });
		}

		DBRoute billDb = DBRoute.of(db);
		String appId = ctx.getBillType().getAppId();
		for (Map.Entry<BalanceTB, List<Object[]>> txParam : txParams.entrySet()) {
			BalanceTB bal = txParam.getKey();
			// Transaction records register the bill's app and database with type "2", while async
			// info uses "1".
			tryAddBizDBRecord(bal, appId, db, "2");
			addTx2BizDB(bal, txParam.getValue(), billDb);
		}
	}

	// 实际更新余额
	private static void updateRules(BalanceLog balanceLog, UpdateCtx ctx, Collection<UpdateRule> rules) {
		// 校验快照分表
		Set<String> balNames = rules.stream().map(UpdateRule::getBalanceNo).collect(Collectors.toSet());
		// The archive check may throw before any log is started or any engine is created.
		Map<String, SpDataArchInfo> perLimit = BalSpDataSplitManager.getSpDataArchInfos(balNames);
		checkDataArchive(ctx, rules, perLimit);

		boolean saveLog = null != balanceLog;
		if (saveLog) {
			balanceLog.startLog(rules, ctx);
		}

		List<BalEngine> engines = new ArrayList<>(rules.size());

		try {
			List<UpdateRule> asyncRules = new ArrayList<>(rules.size());
			boolean isReCal = ctx.isReCalMode();

			// Outside recalculation, rules on async-updated tables get no engine. They are named
			// in allAsyncBals and written to async info later. Every other rule gets an engine,
			// and its table is named in partAsyncBals.
			for (UpdateRule rule : rules) {
				if (!isReCal && rule.getBalanceTB().isAsyncUpdate()) {
					asyncRules.add(rule);
					// 添加全异步的余额表名
					ctx.getAllAsyncBals().add(rule.getBalanceNo());
					continue;
				}
				engines.add(new BalEngine(ctx, rule));
				// 添加部分异步的余额表名
				ctx.getPartAsyncBals().add(rule.getBalanceNo());
			}

			// 创建事务记录
			createTxInfo(ctx, engines);

			// Transaction rows already exist before any engine runs. Async info is written only
			// after every engine has succeeded, so a failure leaves no async rows.
			UpdateRule tempRule = null;
			BalEngine tempEngine = null;
			try {
				// Engines run in the sorted rule order, and each receives the archive info for its
				// own table.
				for (BalEngine engine : engines) {
					tempEngine = engine;
					tempRule = engine.getRule();
					if (saveLog) {
						balanceLog.startRule(tempRule);
					}
					// 处理快照分表
					engine.setSpDataArchInfo(perLimit.get(tempRule.getBalanceNo()));
					if (isReCal) {
						engine.doReCal();
					} else {
						engine.doUpdate();
					}

					if (saveLog) {
						balanceLog.setSuccess(tempRule, engine.getPluginUseTime(), engine.getSpDataCount());
					}
				}
			} catch (Throwable ex) {
				// Only the rule that was running is logged as failed, with the plugin time and
				// snapshot count its engine had reached. The exception is then rethrown.
				if (tempRule != null && saveLog) {
					long useTime = 0;
					int spDataCount = 0;
					if (tempEngine != null) {
						useTime = tempEngine.getPluginUseTime();
						spDataCount = tempEngine.getSpDataCount();
					}
					balanceLog.setFail(tempRule, useTime, spDataCount, ex);
				}
				// 向上抛
				throw ex;
			}
			// 创建但不处理异步
			createAsyncInfo(ctx, asyncRules);
		} finally {
			// Engines are closed on every path, including a failure in createTxInfo.
			for (BalEngine engine : engines) {
				engine.close();
			}
		}
	}

	/**
	 * 获取最小单据主键
	 * 
	 * @param billIds 单据主键集合
	 * @return main id
	 */
	private static long getMinBill(Set<Object> billIds) {
		// Non-numeric ids are skipped. If there are no ids, or none is numeric, the result is
		// Long.MAX_VALUE, which never falls below a limit. For example, {105, 42, "x"} gives 42.
		long minBill = Long.MAX_VALUE;
		for (Object billId : billIds) {
			if (billId instanceof Number) {
				long id = ((Number) billId).longValue();
				minBill = Math.min(minBill, id);
			}
		}

		return minBill;
	}

	/**
	 * 检查数据归档
	 * 
	 * @param ctx      更新上下文
	 * @param rules    更新规则
	 * @param perLimit 各余额表的快照归档信息
	 */
	private static void checkDataArchive(UpdateCtx ctx, Collection<UpdateRule> rules,
			Map<String, SpDataArchInfo> perLimit) {
		// Runs only for bills whose primary key type is long or int; any other type skips the
		// check.
		ISimpleProperty key = ctx.getBillType().getPrimaryKey();
		if (key == null || key.getPropertyType() == null) {
			return;
		}
		String name = key.getPropertyType().getSimpleName();
		// 整数主键，才判断
		if (!"long".equals(name) && !"int".equals(name)) {
			return;
		}

		// 单据主键
		Set<Object> billIds = ctx.getBillIds();
		long minBill = getMinBill(billIds);
		for (UpdateRule rule : rules) {
			String balanceNo = rule.getBalanceNo();
			SpDataArchInfo info = perLimit.get(balanceNo);
			// Fails when the smallest bill id is below the table's limit. With limitId 1000 and
			// ids {1500, 900}, 900 < 1000 throws.
			if (info != null && minBill < info.getLimitId()) {
				throw new KDBizException(buildIdLimitMsg(ctx, balanceNo, info.getLimitId()));
			}
		}
	}

	private static String buildIdLimitMsg(UpdateCtx ctx, String balName, long limitId) {
		// 查询单号
		IDataEntityProperty billNoPro = ctx.getBillType().findProperty("billno");
		String selectCol = billNoPro == null ? "id" : "billno";
		QFilter fs = new QFilter("id", "in", ctx.getBillIds()).and("id", "<=", limitId);

		StringBuilder msg = new StringBuilder();
		try (DataSet datas = QueryServiceHelper.queryDataSet("buildIdLimitMsg", ctx.getEntityNumber(), selectCol,
				fs.toArray(), null)) {
			int count = 0;// 计数
			for (Row data : datas) {
				if (count != 0) {
					msg.append(", ");
				}
				msg.append(data.get(selectCol));
				// Stops once the message passes 200 characters and appends "...", so a large set
				// of bills cannot make it unbounded.
				if (msg.length() > 200) {
					msg.append("...");
					break;
				}
				count++;
			}
		}
		return ResManager.loadKDString("余额更新失败：余额表{0}快照结转记录点范围内的单据不允许余额更新，具体的单据有：{1}。",
				"BalManager_2", "bos-biz-balance", balName, msg);
	}

	/***
	 * 获取余额更新上下文同一的单据实体编码
	 * 
	 * @param rules 余额更新规则
	 * @return String 单据实体编码
	 */
	private static String getAndCheckEntity(Collection<UpdateRule> rules) {
		// An empty collection returns null; doReUpdate never reaches this with empty rules.
		String entity = null;
		String temp;
		for (UpdateRule rule : rules) {
			temp = rule.getEntityNumber();
			if (entity == null) {
				entity = temp;
			} else if (!entity.equals(temp)) {
				throw new RuntimeException(ResManager.loadKDString("重算的规则集合，必须为同一个单据的规则。", "BalManager_0",
						"bos-biz-balance"));
			}
		}
		return entity;
	}

	private static void clearSpData(Map<BalanceTB, List<TxInfo>> balTxs) {
		BalLogUtil.info("BalManager.clearSpData start");
		for (Map.Entry<BalanceTB, List<TxInfo>> entry : balTxs.entrySet()) {
			BalanceTB bal = entry.getKey();
			// Deletes every snapshot row written by these transactions, whatever their status.
			// Each table's delete runs in its own new transaction.
			List<Long> txIds = entry.getValue().stream().map(TxInfo::getTxid)
					.collect(Collectors.toList());
			if (!txIds.isEmpty()) {
				clearSpData(bal.getDbRoute(),
						String.format("DELETE FROM %s WHERE FUPDATETIME %s ",
						bal.getTmpSnapshotTb(),
								QFUtil.getIdsFilter(txIds)));
			}
		}
	}

	private static void clearSpData(DBRoute db, String sql) {
		try (TXHandle tx = TX.requiresNew("CLEAR_SPDATA")) {
			try {
				DB.execute(db, sql);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static void addTx2BizDB(BalanceTB bal, List<Object[]> params, DBRoute billDb) {
		String txTb = bal.getOrCreateTxTb(billDb);
		String sql = "INSERT INTO " + txTb
				+ " (FTXID,FBAL,FDB,FXDBFLAG,FCREATERID,FCREATETIME,FPUBLISHTIME) VALUES (?,?,?,?,?,?,?) ";

		DB.executeBatch(billDb, sql, params);
	}

	private static void addAsyncInfo2BizDB(BalanceTB bal, List<Object[]> params, DBRoute billDb) {
		String asyncInfoTb = bal.getOrCreateTempAsyncInfoTb(billDb);
		String sql = "INSERT INTO " + asyncInfoTb
				+ " (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME) VALUES (?,?,?,?,?,?,?,?,?,?) ";

		DB.executeBatch(billDb, sql, params);
	}

	private static void addBizDBRecord(String balName, String appId, String dbKey, String type) {
		BalLogUtil.info("BalManager.addBizDBRecord start");

		QFilter fs = new QFilter("db", "=", dbKey)
				.and("bal", "=", balName).and("type", "=", type);
		// After the existence check, a concurrent caller may insert the same record. A unique-key
		// error is therefore logged and swallowed, while any other error is rethrown after the new
		// transaction is marked for rollback.
		if (!QueryServiceHelper.exists("bal_occurred_dbs", fs.toArray())) {
			try (TXHandle tx = TX.requiresNew("ADD_BIZ_DB_RECORD")) {
				try {
					DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bal_occurred_dbs");
					record.set("bal", balName);
					record.set("db", dbKey);
					record.set("app", appId);
					record.set("type", type);
					record.set("creater", RequestContext.getOrCreate().getCurrUserId());
					record.set("createtime", new Date());
					SaveServiceHelper.save(new DynamicObject[] { record });
				} catch (Throwable e) {
					tx.markRollback();
					if (BalLogUtil.isUniqueError(e)) {
						BalLogUtil.saveError("BalManager", String.format("dbKey=%s", dbKey), "addBizDBRecord", e);
					} else {
						// 继续抛
						throw e;
					}
				}
			}
		}
	}

	private static void tryAddBizDBRecord(BalanceTB bal, String appId, String dbKey, String type) {
		// 每个余额表按应用和类型只登记一次
		String cacheKey = appId + type;
		// putIfAbsent returns null only for the first caller of a given app id plus type key on
		// this table's cache. Later calls skip the database entirely.
		if (bal.getOccAppCache().putIfAbsent(cacheKey, cacheKey) == null) {
			addBizDBRecord(bal.getName(), appId, dbKey, type);
		}
	}

	/**
	 * 获取余额表的全部更新规则，余额表未启用时返回空列表
	 * 
	 * @param balName 余额表名称
	 * @return update rules
	 */
	public static List<UpdateRule> loadUpdateRule(String balName) {
		// A disabled balance table yields an empty list. Either way the caller gets an
		// unmodifiable list.
		BalanceTB bal = BalanceTB.getBalanceTB(balName);

		List<UpdateRule> matchRules = new ArrayList<>();
		if (bal.isEnable()) {
			matchRules = UpdateRuleCache.getUpdateRuleByBal(balName, null);
		}
		return Collections.unmodifiableList(matchRules);
	}

	private static List<UpdateRule> loadUpdateRule(String srcBillNumber, final String op) {
		List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBill(srcBillNumber, new IRuleFilter() {
			@Override
			public boolean filter(UpdateRule rule) {
				// A rule is used only if it is enabled, matches the op and belongs to an enabled
				// balance table.
				return rule.isEnable() && rule.isMatchUpdate(op) && rule.getBalanceTB().isEnable();
			}
		});
		BalLogUtil.info("BalManager.loadUpdateRule size = " + rules.size());
		return rules;
	}

	static void publishTx(UpdateCtx ctx) {
		if (null != ctx) {
			MainEntityType billType = ctx.getBillType();
			String dbKey = billType.getDBRouteKey();
			String appId = billType.getAppId();
			List<NotifyMsg> notifyMsgs = new ArrayList<>(4);
			// Tables with engines get one message of kind 1. Fully async tables get kind 3
			// followed by kind 2.
			for (String bal : ctx.getPartAsyncBals()) {
				notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, 1));
			}
			// 全异步的余额表发送两类通知
			for (String bal : ctx.getAllAsyncBals()) {
				notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, 3));
				notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, 2));
			}

			notifyMQConsumer(notifyMsgs);
		}
	}

	/**
	 * 通知MQ消费者处理消息；未启用MQ时直接调用余额服务处理。
	 * 
	 * @param notifyMsgs 通知消息
	 */
	public static void notifyMQConsumer(Collection<NotifyMsg> notifyMsgs) {
		if (null != notifyMsgs) {
			notifyMQConsumer(notifyMsgs.toArray(new NotifyMsg[0]));
		}
	}

	/**
	 * 通知MQ消费者处理消息；未启用MQ时直接调用余额服务处理。
	 * 
	 * @param notifyMsgs 通知消息
	 */
	public static void notifyMQConsumer(NotifyMsg... notifyMsgs) {
		if (null == notifyMsgs || notifyMsgs.length == 0) {
			return;
		}

		// With MQ, each message is published as JSON, partitioned by its app id, and the publisher
		// is closed in finally. Without MQ, the balance service of that app is called directly for
		// each message.
		boolean useMQ = BalConfig.isServiceByMQ();
		BalLogUtil.info("BalManager.notifyMQConsumer start: " + Arrays.toString(notifyMsgs) + ",useMQ: " + useMQ);

		if (useMQ) {
			MessagePublisher pub = null;
			try {
				pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_notify",
						PartitionStrategy.APP_ID);
				for (NotifyMsg info : notifyMsgs) {
					pub.publish(JSON.toJSONString(info), info.getAppId());
				}
			} finally {
				if (pub != null) {
					pub.close();
				}
			}
		} else {
			for (NotifyMsg info : notifyMsgs) {
				BalServiceHelper.invokeBalService(info.getAppId(), "mockNotifyMsg", JSON.toJSONString(info));
			}
		}

		BalLogUtil.info("BalManager.notifyMQConsumer end");
	}

	/**
	 * 获取分布式锁后扫描所有事务；未获得锁时返回false。
	 */
	public static boolean pollingAllTxs() {
		BalLogUtil.info("BalManager.pollingAllTxs start");

		// tryLock does not block, so a concurrent caller returns false at once. try-with-resources
		// releases the lock after scanning.
		try (DLock lock = DLock.create("bal_pollingAllTxs")) {
			boolean canDo = lock.tryLock();
			if (canDo) {
				BalEngineUtil.pollingAllTxs();
			}
			return canDo;
		}
	}
}
