/*
 * Records one balance-update run as a bal_balance_log record with one detail row per update rule,
 * plus a metrics entry. The header is created lazily from the UpdateCtx by startLog or by the
 * context-taking setFail, and its elapsed time is measured from when this object was constructed.
 * startLog must come before startRule, and startRule before setSuccess or the rule-level setFail,
 * because those look up the detail row by rule id and measure from its rule start. save writes the
 * record in its own transaction and then records the metrics.
 */
package kd.bos.bal.business.core;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bal.business.metrics.BalMetricsHandle;
import kd.bos.bal.business.metrics.BalStep1Metrics;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 会账日志
 */
class BalanceLog {

	private static final String T_LOG = "bal_balance_log";
	private static final String F_BILL_NAME = "billname";
	private static final String F_BILL_IDS_TAG = "billids_tag";
	private static final String F_OP = "op";
	private static final String F_TYPE = "type";
	private static final String F_USE_TIME = "usetime";
	private static final String F_START = "start";
	private static final String F_RESULT = "result";
	private static final String F_CREATER = "creater";
	private static final String F_TRACEID = "traceid";
	private static final String F_DETAIL = "detail";

	private static final String EF_RULE_NO = "ruleno";
	private static final String EF_SEQ = "seq";
	private static final String EF_DB_RUTE = "dbrute";
	private static final String EF_UPDATE_TYPE = "updatetype";
	private static final String EF_RULE_START = "rulestart";
	private static final String EF_RULE_USE_TIME = "ruleusetime";
	private static final String EF_SPDATA_COUNT = "spdatacount";
	private static final String EF_RULE_PLUGIN_TIME = "ruleplugintime";
	private static final String EF_RULE_MSG = "rulemsg";
	// 表头错误信息
	private static final String F_HEAD_MSG = "headmsg";
	private static final String EF_RULE_RESULT = "ruleresult";

	// 2:未执行
	private static final String RESULT_UNEXECUTED = "2";
	// 1:成功
	private static final String RESULT_SUCCESS = "1";
	// 0:失败
	private static final String RESULT_FAIL = "0";

	// 1:更新
	private static final String TYPE_UPDATE = "1";
	// 0:回滚
	private static final String TYPE_ROLLBACK = "0";
	// 2:异步任务
	private static final String TYPE_ASYNC_TASK = "2";

	/**
	 * Created together with the header in initLog; it stays null, and no metrics are recorded, if
	 * no header was ever built.
	 */
	private BalStep1Metrics metrics;

	//整体计时
	private Date start = TimeServiceHelper.now();

	private DynamicObject info;

	/**
	 * Detail rows keyed by rule id, rebuilt by each startLog call; a repeated rule id adds two
	 * rows, but only the later one is reachable here.
	 */
	private Map<String, DynamicObject> detailMap;

	public BalanceLog() {
		super();
		BalLogUtil.info("BalanceLog.init");
	}

	/**
	 * Builds the header only once, so later calls keep the first context's values. The result
	 * starts as "1", and only the context-taking setFail changes it to failure.
	 */
	private void initLog(final UpdateCtx ctx) {
		if (info == null) {
			info = BusinessDataServiceHelper.newDynamicObject(T_LOG);
			info.set(F_BILL_NAME, ctx.getEntityNumber());
			info.set(F_BILL_IDS_TAG, SerializationUtils.toJsonString(ctx.getBillIds()));
			info.set(F_OP, ctx.getOpAlias());
			info.set(F_TYPE, ctx.isBizRollback() ? TYPE_ROLLBACK : TYPE_UPDATE);
			info.set(F_START, start);
			info.set(F_TRACEID, TraceIdUtil.getCurrentTraceIdString());
			info.set(F_RESULT, "1");
			info.set(F_CREATER, RequestContext.getOrCreate().getCurrUserId());
			metrics = new BalStep1Metrics();
			metrics.setStartTime(start);
			metrics.setFormName(ctx.getEntityNumber());
			metrics.setAppId(ctx.getBillType().getAppId());
			metrics.setBillSize(ctx.getBillIds().size());
		}
	}

	public void startLog(final Collection<UpdateRule> rules,
			final UpdateCtx ctx) {
		initLog(ctx);
		final DynamicObjectCollection details = info.getDynamicObjectCollection(F_DETAIL);
		detailMap = new HashMap<>(rules.size());
		// Sequence numbers start at 1 in the iteration order of rules, and every row starts as
		// unexecuted until setSuccess or setFail updates it.
		int seq = 1;
		for (final UpdateRule rule : rules) {
			final DynamicObject detail = details.addNew();
			final String ruleNo = rule.getId();
			detailMap.put(ruleNo, detail);
			detail.set(EF_SEQ, seq++);
			detail.set(EF_RULE_NO, ruleNo);
			detail.set(EF_DB_RUTE, rule.getBalanceTB().getDbRoute().getRouteKey());
			
			detail.set(EF_RULE_RESULT, RESULT_UNEXECUTED);
			detail.set(EF_UPDATE_TYPE, rule.getBalanceTB().getUpdateType());
		}
	}

	/**
	 * Stamps the rule's start time; the rule must have been passed to startLog, or the lookup
	 * finds no row.
	 */
	public void startRule(final UpdateRule rule) {
		final DynamicObject entry = detailMap.get(rule.getId());
		entry.set(EF_RULE_START, TimeServiceHelper.now());
	}

	// 毫秒
	private long getUseTime(final Date start) {
		// Elapsed milliseconds from the given start to now, e.g. a start at 1,000 ms and now at
		// 1,450 ms gives 450.
		final Date now = TimeServiceHelper.now();
		return now.getTime() - start.getTime();
	}

	/**
	 * Marks the rule successful and stores plugin time, split data count and elapsed time since
	 * startRule; without a prior startRule there is no start date to measure from.
	 */
	public void setSuccess(final UpdateRule rule, final long pluginTime, final int spDataCount) {
		final DynamicObject entry = detailMap.get(rule.getId());
		entry.set(EF_RULE_RESULT, RESULT_SUCCESS);
		entry.set(EF_RULE_PLUGIN_TIME, pluginTime);
		entry.set(EF_SPDATA_COUNT, spDataCount);
		entry.set(EF_RULE_USE_TIME, getUseTime(entry.getDate(EF_RULE_START)));
	}

	/**
	 * Same as the success case, but the result is fail and the exception text, cut by parseMsg at
	 * 1600, is stored too.
	 */
	public void setFail(final UpdateRule rule, final long pluginTime, final int spDataCount,
			final Throwable ex) {
		final DynamicObject entry = detailMap.get(rule.getId());
		entry.set(EF_RULE_RESULT, RESULT_FAIL);
		entry.set(EF_RULE_PLUGIN_TIME, pluginTime);
		entry.set(EF_SPDATA_COUNT, spDataCount);
		entry.set(EF_RULE_USE_TIME, getUseTime(entry.getDate(EF_RULE_START)));
		entry.set(EF_RULE_MSG, BalLogUtil.parseMsg(ex, 1600));
	}

	/**
	 * Marks the whole run failed; it builds the header first, so a failure before startLog still
	 * produces a record.
	 */
	public void setFail(final UpdateCtx ctx, final Throwable e) {
		initLog(ctx);
		info.set(F_RESULT, RESULT_FAIL);
		info.set(F_HEAD_MSG, BalLogUtil.parseMsg(e, 1600));
	}

	/**
	 * Only changes the type when a header exists, replacing the update or rollback type set in
	 * initLog.
	 */
	public void setTypeAsyncTask() {
		if (info == null) {
			return;
		}
		info.set(F_TYPE, TYPE_ASYNC_TASK);
	}

	/**
	 * Nothing is saved or measured when no header was created. A save failure is rolled back and
	 * logged rather than thrown, and metrics are still recorded afterwards.
	 */
	public void save() {
		BalLogUtil.info("BalanceLog.save");
		if (info == null) {
			return;
		}
		try (final TXHandle tx = TX.requiresNew("BalanceLog-save")) {
			try {
				info.set(F_USE_TIME, getUseTime(start));
				SaveServiceHelper.save(new DynamicObject[] { info });
			} catch (Throwable e) {
				tx.markRollback();
				BalLogUtil.saveError("BalanceLog", null, "save", e);
			}
		}
		buildMetrics(info);
	}

	/**
	 * Rule count is the number of detail rows, and split data size is the sum of their
	 * spdatacount, e.g. rows with 3 and 5 give 8; errors are logged, never thrown.
	 */
	private void buildMetrics(final DynamicObject info) {
		if (metrics != null) {
			try {
				final DynamicObjectCollection ruleInfo = info.getDynamicObjectCollection(F_DETAIL);
				final int ruleSize = ruleInfo.size();
				int spDataSize = 0;
				for (final DynamicObject row : ruleInfo) {
					spDataSize += row.getInt(EF_SPDATA_COUNT);
				}
				metrics.setSpDataSize(spDataSize);
				metrics.setRuleSize(ruleSize);
				BalMetricsHandle.recordMsg(metrics);
			} catch (Exception e) {
				BalLogUtil.error("BalanceLog.buildMetrics error", e);
			}
		}
	}

}
