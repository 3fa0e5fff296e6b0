/*
 * Static helpers for a balance-update engine that turn business bills into uniform snapshot rows
 * and keep transaction bookkeeping tidy. getData loads bill and entry rows through the ORM under
 * the rule's filters, adds constant and expression columns, runs plugin transforms and default
 * columns, then maps rows to one shape. queryOldSpData reads the rule's active snapshot rows with
 * negated quantities, and getData4Check full-joins the two sides. Row keys are SHA-256 hashes of
 * the non-default key values. The transaction side sorts transaction ids into ones still recorded
 * and ones not, pages through stale T_BAL_UPDATING rows, and publishes unrecorded ids by message
 * queue or service call.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

class BalEngineUtil {

	final static String IDS_MOVE = "ids_move";
	final static String IDS_DEL = "ids_del";

	private final static String AS = " AS ";
	private final static String EQ = "=?";

	/**
	 * Page size for the T_BAL_UPDATING polling query; a page with fewer rows than this ends the
	 * paging loop in pollingAllTxs. It is not final, so it can be changed at run time.
	 */
	static int topSize = 50_000;

	/**
	 * 如果参数全部为0时，返回null
	 */
	static Object[] parseQtyParam(Row row, List<String> paramCols, Set<String> qtyCols) {
		// Values follow the order of paramCols. Columns in qtyCols are read as BigDecimal and
		// checked for zero; other columns are copied as they are. If no column of paramCols is in
		// qtyCols, allZero stays true and null is returned. Example: cols [org, q1] with q1 = 0
		// gives null, while q1 = 5 gives [org value, 5].
		Object[] params = new Object[paramCols.size()];
		boolean allZero = true;
		for (int i = 0, len = params.length; i < len; i++) {
			String col = paramCols.get(i);
			if (qtyCols.contains(col)) {
				BigDecimal qty = row.getBigDecimal(col);
				if (allZero && qty.compareTo(BigDecimal.ZERO) != 0) {
					allZero = false;
				}
				params[i] = qty;
			}
			else {
				params[i] = row.get(col);
			}
		}
		return allZero ? null : params;
	}

	/**
	 * 判断值是不是为数据的初始值
	 */
	static boolean isDbDefaultValue(Object value) {
		// Decides whether calKey and calKeyStr leave a key column out, so null, blank text and
		// zero all hash the same as an absent column.
		if (value == null) {
			return true;
		}

		if (value.getClass() == String.class) {
			return StringUtils.isBlank((String) value);
		}
		else if (value.getClass() == BigDecimal.class) {
			return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
		}

		// Other types are judged by their text, so Long or Integer 0 count as default, but a
		// Double 0.0 ("0.0") and Boolean false do not.
		return value.toString().equals("0");
	}

	static DataSet getData4Check(UpdateRule rule, Set<Object> billIds, boolean distinctEntry) {
		// Bill rows are loaded with the repair filter on (last argument true), and old snapshot
		// rows carry aliased column names, so both field sets can sit side by side after the join.
		DataSet data = getData(rule, billIds, null, true);
		DataSet oldSpData = queryOldSpData(rule, billIds, null);
		BalanceTB bal = rule.getBalanceTB();
		// A full join keeps bill rows that have no snapshot and snapshot rows whose bill row is
		// gone; the missing side's columns come out null.
		JoinDataSet joinData = data.fullJoin(oldSpData).on("billid", bal.toOldSpCol("billid"))
			.on("entryid", bal.toOldSpCol("entryid"));
		data = joinData.select(data.getRowMeta().getFieldNames(),
			oldSpData.getRowMeta().getFieldNames()).finish();
		if (distinctEntry) {
			data = distinctEntryId(data, "entryid", bal.toOldSpCol("entryid"));
		}
		return data;
	}

	/**
	 * 查询业务单据及分录数据, 并执行转换和表达式计算
	 */
	static DataSet getData(UpdateRule rule, Set<Object> billIds, Set<Object> entryIds, boolean enableUpdatedFs) {

		// Filters are ANDed in this order: bill ids, the repair-setting filter (only when
		// enableUpdatedFs and a filter exists), entry ids, then the rule's own filter.
		QFilter fs = new QFilter("id", "in", billIds);
		if (enableUpdatedFs) {
			QFilter ruleUpdatedFs = getRuleUpdatedFs(rule);
			if (ruleUpdatedFs != null) {
				fs.and(ruleUpdatedFs);
			}
		}

		// Entry ids only narrow the query when the rule reads an entry; for header-level rules
		// they are ignored, matching the same check in queryOldSpData.
		if (entryIds != null && rule.getEntryName() != null) {
			fs.and(rule.getEntryPkName(), "in", entryIds);
		}

		QFilter ruleFilter = rule.getFilter();
		if (ruleFilter != null) {
			fs.and(ruleFilter);
		}

		String selectCols = getBillCols4Select(rule);

		ORM orm = ORM.create();
		String entryName = rule.getEntryName();
		if (entryName != null) {
			// The rule's entry and every entry on its path are inner-joined, so bills with no rows
			// in that entry drop out. Example: for entry "a.b", both "a" and "a.b" get INNER, and
			// any other join keeps the default.
			orm.hint().setJoinHinter(
				name -> (entryName.equals(name) || entryName.startsWith(name + "."))
					? ORMHint.JoinHint.INNER
					: ORMHint.JoinHint.DEFAULT);
		}

		DataSet srcData = orm.queryDataSet("BalanceUtil.getSrcData", rule.getEntityNumber(), selectCols,
			fs.toArray(), null);

		// Constant and expression columns are added before the plugin transforms, so those
		// transforms can already see them.
		srcData = addFields(srcData, rule);

		return transformData(rule, srcData);
	}

	/**
	 * 获取余额规则修复的单据过滤条件，返回null表示全部。
	 */
	static QFilter getRuleUpdatedFs(UpdateRule rule) {
		// Reads the repair setting of this rule. With no setting, only bills with billstatus C are
		// taken. With hasfilter A, the stored condition JSON is built into a QFilter against the
		// source entity. B returns null, meaning no extra filter, C returns the billstatus C
		// filter, and any other value throws.
		QFilter fs = new QFilter("ruleentry.rule", "=", rule.getId());
		DynamicObject data = QueryServiceHelper.queryOne("bal_check_repair_setting",
			"ruleentry.rule.sourceentitynumber.number,ruleentry.hasfilter,ruleentry.billfs_tag",
			fs.toArray());
		if (data == null) {
			// 默认是已审核的单据
			return new QFilter("billstatus", "=", "C");
		}
		String filter = data.getString("ruleentry.hasfilter");
		if ("A".equals(filter)) {
			String billName = data.getString("ruleentry.rule.sourceentitynumber.number");
			String fsStr = data.getString("ruleentry.billfs_tag");
			CRCondition condition = SerializationUtils.fromJsonString(fsStr, CRCondition.class);
			FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billName),
				condition.getFilterCondition());
			filterBuilder.buildFilter();
			return filterBuilder.getQFilter();
		}
		else if ("B".equals(filter)) {
			return null;
		}
		else if ("C".equals(filter)) {
			return new QFilter("billstatus", "=", "C");
		}
		else {
			throw new KDBizException("CheckRepairUtil.getRuleUpdatedFs error : hasfilter=" + filter);
		}
	}

	private static DataSet transformData(UpdateRule rule, DataSet srcData) {
		BalanceTB bal = rule.getBalanceTB();
		// Each plugin may add transforms to one list; they then run in collection order, each
		// receiving the output of the one before.
		List<IDataTransform> transCollector = new ArrayList<>();
		List<IBalanceUpdatePlugin> ps = getTbPlugin(bal);
		for (IBalanceUpdatePlugin p : ps) {
			p.addTransform(transCollector, rule);
		}
		for (IDataTransform transform : transCollector) {
			BalLogUtil.info("IDataTransform :" + transform.getClass().getName());
			srcData = transform.doTransform(srcData);
		}

		// 补充一些字段的默认值
		srcData = addCols(rule, srcData);
		// 转成格式统一的数据，便于后续处理
		srcData = srcData.map(new SpDataMapFunc(srcData.getRowMeta(), rule));

		// Outside production, each updated quantity column is capped at the configured test limit
		// times 100,000,000; for example, a limit of 5 gives 500,000,000.
		if (!EnvTypeHelper.isProductEnv()) {
			int limit = BalConfig.loadBalConfig(bal.getName()).getTestQtyLimit();
			BigDecimal limitQty = BigDecimal.valueOf(limit).multiply(BigDecimal.valueOf(100000000));
			srcData = srcData.map(
				new QtyLimitFunc(srcData.getRowMeta(), rule.getOccCol4Update()).setQtyLimit(limitQty));
		}
		return srcData;
	}

	/**
	 * 补充一些字段默认值
	 */
	private static DataSet addCols(UpdateRule rule, DataSet srcData) {
		// Quantity columns the rule does not update get 0.0. Cover columns the rule does not
		// update get a type-based default. Period balance tables also get their period column set
		// to 0. When nothing is missing, the DataSet is returned unchanged.
		BalanceTB balanceTB = rule.getBalanceTB();
		List<String> names = new ArrayList<>(8);
		List<String> exprs = new ArrayList<>(8);
		// 补充余额表量字段默认为0.0
		Set<String> balQtyCols = getBalQtyCols(balanceTB);
		Set<String> qtyCols = rule.getOccCol4Update();
		for (String occCol : balQtyCols) {
			if (!qtyCols.contains(occCol)) {
				names.add(occCol);
				exprs.add("0.0");
			}
		}

		// 对于目标数据，不存在的字段用默认值补充
		Map<String, DataType> coverColType = balanceTB.getCoverColType();
		Set<String> coverCols = rule.getCoverCol4Update();
		for (Map.Entry<String, DataType> entry : coverColType.entrySet()) {
			String col = entry.getKey();
			if (!coverCols.contains(col)) {
				names.add(col);
				exprs.add(getDefValExprs(entry.getValue()));
			}
		}

		if (balanceTB.isPerBal()) {
			names.add(balanceTB.getPeriodCol());
			exprs.add("0");
		}

		if (!names.isEmpty()) {
			srcData = srcData.addFields(exprs.toArray(new String[0]), names.toArray(new String[0]));
		}

		return srcData;
	}

	/**
	 * The four quantity kinds (OCC, IN, INIT, OUT) are shared by addCols and queryOldSpData, so
	 * both sides of a join carry the same quantity columns.
	 */
	static Set<String> getBalQtyCols(BalanceTB balanceTB) {
		return balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
	}

	/**
	 * 根据值类型获取默认值表达式
	 */
	private static String getDefValExprs(DataType value) {
		// Numeric types get "0" and string or boolean types get an empty string literal; any other
		// type, such as a date, gets a null expression.
		if (value instanceof NumericType) {
			return "0";
		}
		else if (value instanceof StringType || value instanceof BooleanType) {
			return "''";
		}
		else {
			return "null";
		}
	}

	/**
	 * Every selected column is aliased through toOldSpCol so it can sit beside the bill data in
	 * getData4Check without name clashes. Cover and period columns are read as stored.
	 */
	static DataSet queryOldSpData(UpdateRule rule, Set<Object> billIds, Set<Object> entryIds) {
		BalanceTB balanceTB = rule.getBalanceTB();
		Set<String> qtyCols = getBalQtyCols(balanceTB);
		Set<String> otherCols = balanceTB.getColsByDataType(BizDataType.COVER, BizDataType.PER);

		int size = qtyCols.size() + otherCols.size() + 5;
		List<String> colExprs = new ArrayList<>(size);
		colExprs.add(buildColExpr("fid", balanceTB.toOldSpCol("id")));
		colExprs.add(buildColExpr("fkeycol", balanceTB.toOldSpCol("keycol")));
		colExprs.add(buildColExpr("fbillno", balanceTB.toOldSpCol("billno")));
		colExprs.add(buildColExpr("fbillid", balanceTB.toOldSpCol("billid")));
		colExprs.add(buildColExpr("fentryid", balanceTB.toOldSpCol("entryid")));
		colExprs.add(buildColExpr("fentryseq", balanceTB.toOldSpCol("entryseq")));

		Map<String, String> colFieldMap = balanceTB.getColFieldMap();

		List<String> qtyColsAs = new ArrayList<>(qtyCols.size());
		for (String qtyCol : qtyCols) {
			String colAs = balanceTB.toOldSpCol(qtyCol);
			qtyColsAs.add(colAs);
			// Each quantity is read as 0 minus its snapshot column, so a stored 8 comes back as
			// -8.
			colExprs.add(buildColExpr("0-" + BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), colAs));
		}

		for (String otherCol : otherCols) {
			colExprs.add(buildColExpr(colFieldMap.get(otherCol), balanceTB.toOldSpCol(otherCol)));
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT ").append(String.join(",", colExprs)).append(" FROM ").append(balanceTB.getSnapshotTb());

		// Only active (status A) snapshot rows of these bills that were written by this rule are
		// read.
		sql.append(" WHERE ").appendIn("fbillid", billIds.toArray());
		sql.append(" AND ").append("fstatus=?", "A");
		sql.append(" AND ").append("fupdateruleid=?", rule.getId());

		if (entryIds != null && rule.getEntryName() != null) {
			sql.append(" AND ").appendIn("fentryid", entryIds.toArray());
		}

		DataSet oldSpData = DB.queryDataSet("BalEngineUtil.queryOldSpData", balanceTB.getDbRoute(), sql);
		// 处理null值，方便合并
		oldSpData = oldSpData.map(new HandleNullMapFunc(oldSpData.getRowMeta(), qtyColsAs));

		return oldSpData;
	}

	private static String buildColExpr(String name, String asName) {
		return BalUtil.buildColExpr(name, asName);
	}

	/**
	 * Each expression is evaluated once per call rather than per row, so its value becomes a
	 * constant column. A null result or a thrown error is recorded, and evaluation goes on, so the
	 * single exception thrown at the end names every failing field together with the rule number.
	 */
	private static Map<String, Object> getExprVals(Map<String, Expr> colExpr, UpdateRule rule) {
		Map<String, Object> values = new HashMap<>(colExpr.size());
		List<String> msgs = new ArrayList<>(colExpr.size());

		for (Map.Entry<String, Expr> entry : colExpr.entrySet()) {
			try {
				Object val = FormulaEngine.execExcelFormula(entry.getValue());
				if (val == null) {
					String msg = ResManager.loadKDString("字段{0}：计算后不能为NULL。",
						"BalEngineUtil_0", "bos-biz-balance", entry.getKey());
					msgs.add(msg);
				}
				else {
					values.put(entry.getKey(), val);
				}
			}
			catch (Throwable e) {
				String msg = ResManager.loadKDString("字段{0}：{1}。",
					"BalEngineUtil_1", "bos-biz-balance", entry.getKey(), e.getMessage());
				msgs.add(msg);
				BalLogUtil.error(msg, e);
			}
		}

		if (!msgs.isEmpty()) {
			String no = rule.getRuleNo();
			String tempMsg = StringUtils.join(msgs, " ");
			String msg = ResManager.loadKDString("规则{0}运行时，表达式计算失败：{1}。",
				"BalEngineUtil_2", "bos-biz-balance", no, tempMsg);
			throw new KDBizException(msg);
		}

		return values;
	}

	/**
	 * 补充一些字段
	 */
	private static DataSet addFields(DataSet srcData, UpdateRule rule) {
		// billno and entryseq are only filled here when getBillCols4Select did not select them, so
		// each column appears exactly once. Expression values become SQL literals: text is quoted
		// ("abc" becomes 'abc'), dates go through to_date, and others use String.valueOf (3.5
		// becomes 3.5).
		Map<String, Expr> colExpr = rule.getColExpr();

		List<String> names = new ArrayList<>(colExpr.size() + 2);
		List<String> vals = new ArrayList<>(colExpr.size() + 2);

		if (StringUtils.isBlank(rule.getSrcNumberCol())) {
			// 无单据编码字段时，填充默认值-,该字段用来统计单据数量，编码为-表示忽略
			vals.add("'-'");
			names.add("billno");
		}
		if (rule.getEntryName() == null) {
			vals.add("0");
			names.add("entryseq");
		}

		// The formatter is created lazily, at most once per call, and stays local, so it is not
		// shared between threads.
		SimpleDateFormat mat = null;
		if (!colExpr.isEmpty()) {
			Map<String, Object> exprVals = getExprVals(colExpr, rule);
			for (Map.Entry<String, Object> entry : exprVals.entrySet()) {
				names.add(entry.getKey());
				Object val = entry.getValue();
				if (val instanceof String) {
					vals.add("'" + val + "'");
				}
				else if (val instanceof Date) {
					if (mat == null) {
						mat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
					}

					vals.add("to_date('" + mat.format((Date) val) + "','" + DATE_FORMAT_PATTERN + "')");
				}
				else {
					vals.add(String.valueOf(val));
				}
			}
		}

		if (!names.isEmpty()) {
			srcData = srcData.addFields(vals.toArray(new String[0]), names.toArray(new String[0]));
		}

		return srcData;
	}

	/**
	 * The same pattern both formats the date and is passed to to_date, so the two always agree.
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Each map entry is target column to source key; the source key is resolved to its full name
	 * and written as ",full AS target". The leading comma relies on the id column already being in
	 * the builder.
	 */
	private static void appendCols(StringBuilder srcSelectCols, Map<String, String> targetSrcCol,
		Map<String, String> srcColFullNameMap) {
		for (Map.Entry<String, String> col : targetSrcCol.entrySet()) {
			srcSelectCols.append(',').append(srcColFullNameMap.get(col.getValue()))
				.append(AS)
				.append(col.getKey());
		}
	}

	/**
	 * 获取sql select 子句
	 */
	private static String getBillCols4Select(UpdateRule rule) {
		// The column order is id AS billid, entry key AS entryid, the target, period and logic
		// columns, and then billno and entryseq when present. The billid and entryid aliases are
		// the join keys used in getData4Check.
		StringBuilder srcSelectCols = new StringBuilder();
		Map<String, String> targetSrcColMap = rule.getTargetSrcColMap();
		Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();
		srcSelectCols.append("id").append(AS).append("billid");
		srcSelectCols.append(',').append(rule.getEntryPkName()).append(AS).append("entryid");
		appendCols(srcSelectCols, targetSrcColMap, srcColFullNameMap);
		appendCols(srcSelectCols, rule.getPeriodColMap(), srcColFullNameMap);
		appendCols(srcSelectCols, rule.getLogicColMap(), srcColFullNameMap);
		if (StringUtils.isNotBlank(rule.getSrcNumberCol())) {
			srcSelectCols.append(',').append(rule.getSrcNumberCol()).append(AS).append("billno");
		}

		if (rule.getEntryName() != null) {
			srcSelectCols.append(',').append(rule.getEntryName()).append(".seq").append(AS).append("entryseq");
		}

		return srcSelectCols.toString();
	}

	/**
	 * 按字段顺序构建sql参数（可用于insert|update|where）
	 */
	static Object[] parseParams(Map<String, Object> param, List<String> cols) {
		// Positions follow cols, and a column missing from the map yields null at its position.
		Object[] params = new Object[cols.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = param.get(cols.get(i));
		}
		return params;
	}

	/**
	 * The key text is "col:value," for each non-default value in keyCols order, hashed by
	 * getKeyStr. The values map holds the same non-default values. Example: org=1001 with mat=0
	 * hashes "org:1001,", the same as a row with no mat at all.
	 */
	static Key calKey(Row row, List<String> keyCols) {
		Map<String, Object> values = new HashMap<>(keyCols.size());
		StringBuilder sb = new StringBuilder();
		for (String keyCol : keyCols) {
			Object value = row.get(keyCol);
			if (!isDbDefaultValue(value)) {
				sb.append(keyCol).append(':').append(value).append(',');
				values.put(keyCol, value);
			}
		}
		return new Key(getKeyStr(sb.toString()), values);
	}

	/**
	 * Builds the same text as calKey without the values map; the two must stay in step, or keys
	 * from them would not match.
	 */
	static String calKeyStr(Row row, List<String> keyCols) {
		StringBuilder sb = new StringBuilder();
		for (String keyCol : keyCols) {
			Object value = row.get(keyCol);
			if (!isDbDefaultValue(value)) {
				sb.append(keyCol).append(':').append(value).append(',');
			}
		}
		return getKeyStr(sb.toString());
	}

	static String getKeyStr(String message) {
		return getSHA256Base64Str(message);
	}

	/**
	 * SHA-256 gives 32 bytes, which Base64 with padding encodes as 44 characters. Every Java
	 * platform must support SHA-256, so the catch is not expected to run.
	 */
	private static String getSHA256Base64Str(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		}
		catch (NoSuchAlgorithmException e1) {
			throw new KDBizException(String.format("BalanceUtil:[%s] args:[%s]", e1.getMessage(), message));
		}
	}

	/**
	 * Always throws. The list name depends on allAsync, and bill types also list the bill numbers
	 * affected.
	 */
	static void throwUpdatingMsg(UpdateCtx ctx, boolean allAsync) {
		MainEntityType billType = ctx.getBillType();
		String listPage = allAsync
			? ResManager.loadKDString("待更新单据", "BalEngineUtil_3", "bos-biz-balance")
			: ResManager.loadKDString("更新中单据", "BalEngineUtil_4", "bos-biz-balance");
		String msg;
		if (billType instanceof IBillEntityType) {
			String nos = StringUtils.join(getBillNos(billType, ctx.getBillIds()), ",");
			msg = ResManager.loadKDString("余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看{0}列表，单据：{1}。",
				"BalEngineUtil_5", "bos-biz-balance", listPage, nos);
		}
		else {
			msg = ResManager.loadKDString("操作数据中还有余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看{0}列表。",
				"BalEngineUtil_6", "bos-biz-balance", listPage);
		}
		throw new KDBizException(msg);
	}

	/**
	 * 获取单据编号，如果无编号则返回单据id
	 */
	private static Collection<Object> getBillNos(MainEntityType billType, Set<Object> billIds) {
		String billNo = ((IBillEntityType) billType).getBillNo();
		if (StringUtils.isNotBlank(billNo)) {
			List<Object> nos = new ArrayList<>(billIds.size());
			// The bill number query runs with the caller's transaction suspended. Numbers come
			// back in query order, not in the order of billIds.
			try (TXHandle ignore = TX.notSupported("BalEngineUtil.getBillNos")) {
				DynamicObjectCollection datas = QueryServiceHelper.query(billType.getName(), billNo,
					new QFilter("id", "in", billIds).toArray());
				for (DynamicObject data : datas) {
					nos.add(data.getString(billNo));
				}
			}
			return nos;
		}
		return billIds;
	}

	/**
	 * Wraps the single transaction id in a sorted set; the third argument is false here and true
	 * in syncRollbackBal.
	 */
	static void syncUpdateBal(BalanceTB bal, long txId) {
		TreeSet<Long> txs = new TreeSet<>();
		txs.add(txId);
		new SpDataHandle4Sync(bal, txs, false).moveAndUpdate();
	}

	static void syncRollbackBal(BalanceTB bal, TreeSet<Long> txIds) {
		new SpDataHandle4Sync(bal, txIds, true).moveAndUpdate();
	}

	private static void groupTxs(TxMsg txMsg, TreeSet<Long> validTx,
		TreeSet<Long> invalidTx) {
		// Ids still found in a transaction table are valid, and the rest are invalid; txMsg.txs
		// itself is copied, not changed.
		Set<Long> allTxs = new HashSet<>(txMsg.txs);
		String txFs = QFUtil.getIdsFilter(allTxs);
		TreeSet<Long> txs = queryTxs4Check(txMsg.bal, txMsg.billDB, txFs);
		validTx.addAll(txs);
		allTxs.removeAll(txs);
		invalidTx.addAll(allTxs);
	}

	static void handleTxMsg(TxMsg txMsg) {
		BalLogUtil.info("BalEngineUtil.handleTxMsg start");
		// With no transaction ids there is nothing to check, so the database is not touched.
		if (txMsg.txs.isEmpty()) {
			return;
		}

		TreeSet<Long> validTx = new TreeSet<>();
		TreeSet<Long> invalidTx = new TreeSet<>();

		groupTxs(txMsg, validTx, invalidTx);

		if (!validTx.isEmpty()) {
			SpDataHandle4Async handle = new SpDataHandle4Async(txMsg.billDB, txMsg.bal, validTx, true);
			handle.moveAndUpdate();
			// A failed run is retried once with a new handle, and the retry's error flag is not
			// checked.
			if (handle.hasError) {
				// 更新失败时，进行一次重试
				BalLogUtil.info("SpDataHandle4Async result: hasError = true");

				handle = new SpDataHandle4Async(txMsg.billDB, txMsg.bal, validTx, true);
				handle.moveAndUpdate();
			}
		}

		// Invalid ids are handled with the flag false unless the message asks to skip them.
		if (!txMsg.isSkipInvalidTxs() && !invalidTx.isEmpty()) {
			new SpDataHandle4Async(txMsg.billDB, txMsg.bal, invalidTx, false).moveAndUpdate();
		}
	}

	static void clearUpdating(String txFs) {
		// The delete runs in its own new transaction, so it commits or rolls back apart from the
		// caller's work. txFs is appended right after FTXID and must carry its own operator, as
		// QFUtil.getIdsFilter produces.
		try (TXHandle tx = TX.requiresNew("BalEngineUtil.clearUpdating")) {
			try {
				DB.execute(IBalance.BAL_DB, "DELETE FROM T_BAL_UPDATING WHERE FTXID " + txFs);
			}
			catch (Throwable e) {
				tx.markRollback();
				BalLogUtil.error("BalEngineUtil", txFs, "clearUpdating", e);
				throw e;
			}
		}
	}

	/**
	 * 清理单据事务信息
	 *
	 * @param txFs 事务id过滤条件
	 */
	static void clearBizTxs(BalanceTB bal, DBRoute occDb, String txFs) {
		// Same pattern as clearUpdating, but on this balance's transaction table in the occurrence
		// database; getOrCreateTxTb supplies the table name.
		try (TXHandle tx = TX.requiresNew("BalEngineUtil.clearBizTxs")) {
			try {
				String sql = "DELETE FROM " + bal.getOrCreateTxTb(occDb) + " WHERE FTXID " + txFs;
				DB.execute(occDb, sql);
			}
			catch (Throwable e) {
				tx.markRollback();
				BalLogUtil.error("BalEngineUtil", occDb.getRouteKey() + "," + txFs, "clearBizTxs", e);
				throw e;
			}
		}
	}

	static void clearUpdating(Collection<Long> txIds) {
		String idsFilter = QFUtil.getIdsFilter(txIds);
		clearUpdating(idsFilter);
	}

	private static void addPollingTxParam(List<PollingTxParam> params, Row row) {
		// A row that cannot be turned into a parameter is logged and skipped, so one bad row does
		// not stop the others.
		try {
			PollingTxParam param = new PollingTxParam();
			param.db = DBRoute.of(row.getString("db"));
			param.app = row.getString("app");
			param.bal = BalanceTB.getBalanceTB(row.getString("bal"));
			params.add(param);
		}
		catch (Exception e) {
			BalLogUtil.saveError("BalEngineUtil", String.valueOf(row), "addPollingTxParam", e);
		}
	}

	private static List<PollingTxParam> buildPollingTxParams() {
		List<PollingTxParam> params = new ArrayList<>(16);
		// Only type "2" rows are read, and distinct removes repeated db, app and bal combinations.
		QFilter fs = new QFilter("type", "=", "2");
		try (DataSet data = QueryServiceHelper.queryDataSet("buildPollingTxParams",
			"bal_occurred_dbs", "db,app,bal", fs.toArray(), null).distinct()) {
			for (Row row : data) {
				addPollingTxParam(params, row);
			}
		}
		return params;
	}

	static void pollingAllTxs() {
		List<PollingTxParam> params = buildPollingTxParams();
		// Each database, app and balance combination is polled on its own; a failure is saved and
		// the loop moves on.
		for (PollingTxParam param : params) {
			try {
				pollingAllTxs(param);
			}
			catch (Throwable e) {
				BalLogUtil.saveError("BalEngineUtil", param.toString(), "pollingAllTxs", e);
			}
		}
	}

	private static void pollingAllTxs(PollingTxParam param) {
		// expireTime is in milliseconds; with clearInvalidMin 60 it is now minus 3,600,000.
		// limitTime uses clearSafeMin and is passed to the query as a Date. The alive cache lives
		// for this call, shared by all its pages.
		BalConfig cfg = BalConfig.loadBalConfig(param.bal.getName());
		param.aliveCache = new HashMap<>(8);
		Date now = new Date();
		param.expireTime = now.getTime() - cfg.getClearInvalidMin() * 60_000L;
		param.limitTime = new Date(now.getTime() - cfg.getClearSafeMin() * 60_000L);

		param.clearCheckTxBatch = cfg.getClearCheckTxBatch();
		param.clearPubTxBatch = cfg.getClearPubTxBatch();

		// At most 20 pages; each full page moves the cursor to its last FTXID. With topSize 50,000
		// that is up to 1,000,000 rows per call.
		int i = 20;
		while (i-- > 0) {
			Long limitTxId = doPollingAllTxs(param);
			if (limitTxId == null) {
				break;
			}
			else {
				param.limitTxId = limitTxId;
			}
		}
	}

	/**
	 * Milliseconds to wait before checking a dead-looking instance a second time.
	 */
	static long checkTime = 30_000L;

	/**
	 * 判断实例是否存活
	 */
	private static boolean isInstanceAlive(Map<String, Boolean> cache, String instanceId) {
		// A blank instance id counts as dead. Otherwise the first check's result is cached per
		// instance; a dead answer costs a checkTime wait and a second check, and only the second
		// result is cached. An interrupted sleep is rethrown unchecked.
		if (StringUtils.isBlank(instanceId)) {
			return false;
		}
		else {
			Boolean alive = cache.get(instanceId);
			if (alive == null) {
				boolean isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
				if (!isAlive) {
					try {
						Thread.sleep(checkTime);
						isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
					}
					catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}

				alive = isAlive;
				cache.put(instanceId, alive);
			}

			return alive;
		}
	}

	/**
	 * A record with no create time, or one created before limit (expireTime), is expired whatever
	 * its instance state. A newer record is expired only if its instance is not alive. Example:
	 * with 60 minutes, a 10-minute-old record from a live instance is kept.
	 */
	private static boolean isExpire(long limit, Map<String, Boolean> cache, Row data) {
		Date createTime = data.getDate("FCREATETIME");
		if (createTime != null && createTime.getTime() >= limit) {
			return !isInstanceAlive(cache, data.getString("FINSTANCEID"));
		}
		else {
			return true;
		}
	}

	/**
	 * Per-combination polling state. limitTxId is the paging cursor (null on the first page), and
	 * the two batch sizes come from BalConfig.
	 */
	private static class PollingTxParam {
		BalanceTB bal;
		DBRoute db;
		String app;

		Long limitTxId;
		long expireTime;
		Date limitTime;
		Map<String, Boolean> aliveCache;
		int clearCheckTxBatch;
		int clearPubTxBatch;
	}

	/**
	 * Ascending FTXID order is what lets the last row's id serve as the cursor for the next page.
	 * Only rows created before limitTime are read.
	 */
	private static String buildSelectSQL(PollingTxParam param, int topSize) {
		String sql = "SELECT DISTINCT TOP " + topSize +
			" FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING WHERE FBAL = ?" +
			" " + " AND FDB = ?" + " AND FAPP = ?" + " AND FCREATETIME < ?" + " ";

		if (param.limitTxId != null) {
			sql += (" AND FTXID > " + param.limitTxId);
		}

		sql += " ORDER BY FTXID ASC ";

		return sql;
	}

	/**
	 * Expired ids are gathered in a set. Each time it reaches clearCheckTxBatch, the ids still in
	 * a transaction table are dropped and the rest join invalidTxs, which collectInvalidTxs
	 * publishes in clearPubTxBatch chunks. Whatever is left is flushed after the loop.
	 */
	private static Long doPollingAllTxs(PollingTxParam param) {
		BalLogUtil.info("BalEngineUtil.doPollingAllTxs start: " + param);
		String sql = buildSelectSQL(param, topSize);
		Object[] args = new Object[] {param.bal.getName(), param.db.getRouteKey(), param.app, param.limitTime};
		try (DataSet datas = DB.queryDataSet("POLLING_ALL_TXS", IBalance.BAL_DB, sql, args)) {
			Set<Long> allTxs = new HashSet<>(param.clearCheckTxBatch);
			List<Long> invalidTxs = new ArrayList<>(param.clearCheckTxBatch);

			int count = 0;
			MessagePublisher pub = null;
			Long lastTxId = null;
			try {
				// A publisher is made only in message-queue mode and is closed in finally;
				// otherwise pub stays null and publishInValidTx calls the service directly.
				if (BalConfig.isServiceByMQ()) {
					pub = MQFactory.get()
						.createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID);
				}

				for (Row data : datas) {
					lastTxId = data.getLong("FTXID");
					count++;
					if (isExpire(param.expireTime, param.aliveCache, data)) {
						allTxs.add(lastTxId);
						if (allTxs.size() >= param.clearCheckTxBatch) {
							collectInvalidTxs(invalidTxs, allTxs, param, pub);
							allTxs.clear();
						}
					}
				}
				if (!allTxs.isEmpty()) {
					collectInvalidTxs(invalidTxs, allTxs, param, pub);
					allTxs.clear();
				}
				if (!invalidTxs.isEmpty()) {
					publishInValidTx(invalidTxs, param, pub);
					invalidTxs.clear();
				}
			}
			finally {
				if (pub != null) {
					pub.close();
				}
			}

			// count counts rows, not distinct ids. With topSize 50,000, a page of 50,000 rows
			// returns its last FTXID, while 12,000 rows returns null and ends paging.
			return count < topSize ? null : lastTxId;
		}
	}

	/**
	 * The JSON holds db, bal, appid and the comma-joined ids. The app id is the partition key for
	 * the queue; without a publisher, the same JSON goes to the app's mockTxMsg service.
	 */
	private static void publishInValidTx(List<Long> txs, PollingTxParam param, MessagePublisher pub) {
		JSONObject msg = new JSONObject();
		msg.put("db", param.db.getRouteKey());
		msg.put("bal", param.bal.getName());
		msg.put("appid", param.app);
		msg.put("txs", StringUtils.join(txs, ','));

		if (pub != null) {
			pub.publish(msg.toJSONString(), param.app);
		}
		else {
			BalServiceHelper.invokeBalService(param.app, "mockTxMsg", param.bal.getName(), msg.toJSONString());
		}
	}

	/**
	 * Checks the occurrence database's transaction table and, when the balance database is a
	 * different route, runs the same SQL text there too after getOrCreateTxTb on that route. The
	 * result is the union of both.
	 */
	private static TreeSet<Long> queryTxs4Check(BalanceTB bal, DBRoute occDb, String txFs) {
		String sql = "SELECT FTXID FROM " + bal.getOrCreateTxTb(occDb) + " WHERE FTXID" + txFs;

		TreeSet<Long> validTx = new TreeSet<>();
		collectExistTxs(validTx, occDb, sql);

		DBRoute balDb = bal.getDbRoute();
		if (!balDb.getRouteKey().equals(occDb.getRouteKey())) {
			bal.getOrCreateTxTb(balDb);
			collectExistTxs(validTx, balDb, sql);
		}

		return validTx;
	}

	private static void collectExistTxs(Set<Long> txs, DBRoute db, String sql) {
		// Reads with the caller's transaction suspended.
		try (TXHandle ignore = TX.notSupported("collectExistTxs")) {
			try (DataSet data = DB.queryDataSet("queryTxs4Check", db, sql)) {
				int idx = data.getRowMeta().getFieldIndex("FTXID");
				for (Row row : data) {
					txs.add(row.getLong(idx));
				}
			}
		}
	}

	/**
	 * txs is changed in place, and the ids still recorded are removed. Invalid ids are published
	 * whenever the list reaches clearPubTxBatch.
	 */
	private static void collectInvalidTxs(List<Long> invalidTxs, Set<Long> txs, PollingTxParam param,
		MessagePublisher pub) {
		String txIdFs = QFUtil.getIdsFilter(txs);
		TreeSet<Long> existTxs = queryTxs4Check(param.bal, param.db, txIdFs);
		txs.removeAll(existTxs);
		for (Long tx : txs) {
			invalidTxs.add(tx);
			if (invalidTxs.size() >= param.clearPubTxBatch) {
				publishInValidTx(invalidTxs, param, pub);
				invalidTxs.clear();
			}
		}
	}

	static List<IBalanceUpdatePlugin> getTbPlugin(BalanceTB bal) {
		return getTbPlugin(bal.getPlugins());
	}

	/**
	 * A new instance is made with each class's no-arg constructor on every call. Any failure
	 * (class not found, wrong type, constructor error) gives one message naming the plugin being
	 * loaded. An empty name list gives an empty list.
	 */
	static List<IBalanceUpdatePlugin> getTbPlugin(List<String> pluginNames) {
		List<IBalanceUpdatePlugin> tempPlugins = new ArrayList<>(pluginNames.size());
		String pluginName = null;
		try {
			for (String plugin : pluginNames) {
				pluginName = plugin;
				Class<?> pluginClass = Class.forName(plugin);
				tempPlugins.add((IBalanceUpdatePlugin) pluginClass.newInstance());
			}
			return tempPlugins;
		}
		catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("插件{0}不存在或者该插件没有实现接口{1}。",
				"BalEngineUtil_7", "bos-biz-balance", pluginName, IBalanceUpdatePlugin.class.getName()));
		}
	}

	/**
	 * 多余的分录，用分录新id置换到老id
	 */
	static DataSet distinctEntryId(DataSet data, String entryCol, String oldEntryCol) {
		// The field indexes are worked out once from the input meta and handed to the reducer,
		// which reads rows by position within each old-entry-id group.
		RowMeta meta = data.getRowMeta();
		int entryIdIdx = meta.getFieldIndex(entryCol);
		int oldEntryIdIdx = meta.getFieldIndex(oldEntryCol);
		return data.groupBy(new String[] {oldEntryCol})
			.reduceGroup(new DistinctEntryIdReduceGroup(meta, entryIdIdx, oldEntryIdIdx));
	}

	/**
	 * Per-thread map from name to the transaction ids recorded; withInitial means get never
	 * returns null.
	 */
	private static ThreadLocal<Map<String, List<Long>>> localTxs = ThreadLocal.withInitial(HashMap::new);

	/**
	 * 记录当前线程更新的事务ID，每个名称最多记录1000个
	 */
	static void addTx2ThreadLocal(String name, long txId) {
		// Ids beyond the cap are silently dropped, and the list keeps duplicates.
		Map<String, List<Long>> txMap = localTxs.get();
		List<Long> txs = txMap.computeIfAbsent(name, k -> new ArrayList<>(4));
		if (txs.size() < 1000) {
			txs.add(txId);
		}
	}

	/**
	 * 收集当前线程中指定名称下记录的事务ID
	 */
	static void collectTxFromThreadLocal(String name, Set<Long> txSet) {
		// A null target set is a no-op. Recorded ids are not removed, so a repeated call adds the
		// same ids again.
		if (txSet == null) {
			return;
		}

		Map<String, List<Long>> txMap = localTxs.get();
		List<Long> txs = txMap.get(name);
		if (txs != null && txs.size() > 0) {
			txSet.addAll(txs);
		}
	}

	static void forceUnLockUpdate(BalanceTB bal) {
		// Runs in its own new transaction. It reads at most 100 lock keys and deletes them one by
		// one in a batch, so more than 100 keys need repeated calls. An empty lock table returns
		// with nothing changed.
		try (TXHandle ignore = TX.requiresNew("clearTLRecord")) {
			String tb = bal.getUpdateLockTb();
			String selectSql = "SELECT TOP 100 FKEYCOL FROM " + tb;
			List<Object[]> keycols = new ArrayList<>(8);
			try (DataSet datas = DB.queryDataSet("clearTLRecord", bal.getDbRoute(), selectSql)) {
				int i = datas.getRowMeta().getFieldIndex("FKEYCOL");
				for (Row row : datas) {
					keycols.add(new Object[] {row.getString(i)});
				}
			}
			if (keycols.isEmpty()) {
				return;
			}

			BalLogUtil.warn("clearTLRecord has data keycol size = " + keycols.size());
			String deleteSql = "DELETE FROM " + tb + " WHERE FKEYCOL = ? ";
			DB.executeBatch(bal.getDbRoute(), deleteSql, keycols);
		}
	}

	static void lockUpdate(BalanceTB bal, List<Object[]> params) {
		// Each element of params is a one-value array holding a key column; the batch runs in the
		// caller's transaction.
		String sql = "INSERT INTO " + bal.getUpdateLockTb() + " (FKEYCOL) VALUES (?) ";
		DB.executeBatch(bal.getDbRoute(), sql, params);
	}

	/**
	 * 过滤期间为0的归档数据，并且只保留ID小于指定值的数据
	 */
	static void filterArchKeycol(Set<String> keycols, BalanceTB bal, long limitId) {
		// keycols is both input and output: the SQL is built from it, then it is cleared and
		// refilled with keys whose period-0 row has FID below limitId. Example: rows (300, k1) and
		// (700, k2) with limitId 500 leave {k1}; keys with no such row are dropped.
		if (keycols == null || keycols.isEmpty()) {
			return;
		}
		String periodCol = bal.getColFieldMap().get(bal.getPeriodCol());
		String sql = "SELECT FID,FKEYCOL FROM " + bal.getTb() + " WHERE " + periodCol + " = 0" + " AND FKEYCOL "
			+ QFUtil.getIdsFilter(keycols, true);
		keycols.clear();
		try (DataSet data = DB.queryDataSet("filterArchKeycol", bal.getDbRoute(), sql)) {
			int idxKey = data.getRowMeta().getFieldIndex("FKEYCOL");
			int idxId = data.getRowMeta().getFieldIndex("FID");
			for (Row row : data) {
				if (row.getLong(idxId) < limitId) {
					keycols.add(row.getString(idxKey));
				}
			}
		}
	}
}
