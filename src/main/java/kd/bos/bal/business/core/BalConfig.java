/*
 * Holds the module's tunable batch sizes, time limits and switches, read per account and balance
 * name from the bal_config entity and cached for one minute. loadBalConfig is the entry point. On
 * a miss or an expired entry it builds a fresh instance from code defaults and queries the shared
 * row with id 1 together with the balance's own row. It prefers the balance's row and copies each
 * Conf-tagged field from it by reflection, skipping ints outside the tag's range. showParams
 * reports the live values by the same tags, and getDevConf reports the code defaults.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/* 模块内的一些不常用的配置放在这里，方便维护 */
public class BalConfig  implements Serializable {
    /**
     * Entity holding the configuration rows; its field keys are the Conf tags that setVal reads.
     */
    public static final String ENTITY_NAME = "bal_config";
    /**
     * Cached instances whose createTime is more than 60000 ms old are treated as expired by
     * isExpire.
     */
    private static final int EXPIRE_LIMIT = 1000 * 60; // 1分钟
    private static final long serialVersionUID = -7491982632701545897L;

    public int getNotifyTopAllBatch() {
        return notifyTopAllBatch;
    }

    public int getNotifyTopMoveBatch() {
        return notifyTopMoveBatch;
    }

    public int getNotifyTopPartBatch() {
        return notifyTopPartBatch;
    }

    public int getNotifyAqDelBatch() {
        return notifyAqDelBatch;
    }

    public int getNotifyAqMoveBatch() {
        return notifyAqMoveBatch;
    }

    public int getNotifyPubTimeBatch() {
        return notifyPubTimeBatch;
    }

    // 通知(nt)部分的参数
    @Conf(tag="nt_delay_ms", fromVal = 0, toVal=5000)
    private int notifyDelayMs = 1 * 1000;

    /**
     * setVal checks the range 1 to 2000, so a stored value outside it leaves the default of 50 in
     * place.
     */
    @Conf(tag = "nt_tx_bs", fromVal = 1, toVal=2000)
    // 计划任务处理TX消息时的批大小
    private int notifyTxBatch = 50;

    @Conf(tag = "nt_top_all_bs", fromVal = 1000, toVal=5000000)
    // toJson全量序列化时的批大小
    private int notifyTopAllBatch = 100000;

    @Conf(tag = "nt_top_part_bs", fromVal = 1000, toVal=5000000)
    // toJson更新量序列化时的批大小
    private int notifyTopPartBatch = 100000;

    @Conf(tag = "nt_top_move_bs", fromVal = 1000, toVal=5000000)
    // 汇总方案报表转移数据时的批大小
    private int notifyTopMoveBatch = 100000;

    @Conf(tag = "nt_aq_move_bs", fromVal = 10, toVal=100000)
    // 计划方案报表转移数据时的批大小
    private int notifyAqMoveBatch = 1000;
    
    @Conf(tag = "nt_aq_del_bs", fromVal = 10, toVal=100000)
    // 计划方案报表删除数据时的批大小
    private int notifyAqDelBatch = 5000;

    @Conf(tag = "nt_pubtime_bs", fromVal = 10, toVal=100000)
    // 发布时间时的批大小
    private int notifyPubTimeBatch = 1000;
    
    /**
     * Because the lower bound is 0, a stored 0 is accepted here, unlike the batch sizes above,
     * whose lower bound is at least 1.
     */
    @Conf(tag = "nt_bill_bs", fromVal = 0, toVal=1000)
    private int notifyBillBatch = 100;
    
    @Conf(tag = "nt_allasync_min", fromVal = 1, toVal=60)
    private int notifyAllAsyncMin = 10;

    @Conf(tag = "nt_partasync_min", fromVal = 1, toVal=60)
    private int notifyPartAsyncMin = 10;

    // 引擎(eg)部分的参数
    @Conf(tag = "eg_addsp_bs", fromVal = 100, toVal=20000)
    // 更新量表时的批大小
    private int engineAddSpBatch = 10000;

    @Conf(tag = "eg_addbal_bs", fromVal = 100, toVal=20000)
    // 更新结果表时的批大小
    private int engineAddBalBatch = 1000;
    
    // 是否用分录内码分批，默认：否
    @Conf(tag="eg_dist_entryid")
    private boolean engineDistinctEntryId = false;
    
    @Conf(tag="eg_ignore_rule")
    // 审核规则是否应用到编辑
    private boolean ignoreRule4Update = true;

    @Conf(tag="eg_ignore_cover")
    // 重算时始终保存是否实时归零的数据
    private boolean ignoreCover4Zero = false;
    
    @Conf(tag="eg_check_spcount")
    // 数据准备时检查更新量条数，True：与源头单据行比较，False：值检查是否有更新量
    private boolean checkSpCount = true;
    
    @Conf(tag="eg_force_xdb")
    // 强制跨库并发
    private boolean forceXDB = false;
    
    @Conf(tag = "eg_testqty_limit", fromVal = 1, toVal=100000000)
    private int testQtyLimit = 10;
    
    // 清除(cl)部分的参数
    @Conf(tag="cl_invalid_min", fromVal = 15, toVal=600)
    // 清除付异常单据残留数据要延时分钟
    private int clearInvalidMin = 60;
    @Conf(tag="cl_safe_min", fromVal = 1, toVal=15)
    // 无法保证任务的最大耗时，如果超过该时间就不再继续执行
    private int clearSafeMin = 5;
    @Conf(tag = "cl_checktx_bs", fromVal = 100, toVal=10000)
    // 清除事务表时的单次检测量
    private int clearCheckTxBatch = 1000;

    @Conf(tag = "cl_pubtx_bs", fromVal = 100, toVal=1000)
    // 清除事务表的每次事务的最大量
    private int clearPubTxBatch = 200;
    
    // 移动(mv)部分的参数
    @Conf(tag = "mv_updateper_bs", fromVal = 20, toVal=20000)
    // 归档期间字段发生变化时更新量表的批大小
    private int moveUpdatePerBatch = 10000;

    @Conf(tag = "mv_updatereal_bs", fromVal = 20, toVal=20000)
    // 归档期间字段发生变化时更新结果表的批大小
    private int moveUpdateRealBatch = 10000;
    
    @Conf(tag = "mv_tpdata_bs", fromVal = 100, toVal=20000)
    // 归档期间字段发生变化时临时表数据处理大小
    private int moveTpDataBatch = 10000;
    
    @Conf(tag = "mv_maxquery_bs", fromVal = 1000, toVal=2000000)
    // 归档时每次查询最大记录数
    private int moveMaxQueryBatch = 500000;
    @Conf(tag = "cr_data_bs", fromVal = 10, toVal=10000)
    private int repairDataBatch = 200;
    @Conf(tag="mv_merge_sql")
    private boolean mergeSql = true;
    @Conf(tag = "mv_keycol_bs", fromVal = 1, toVal=10000)
    private int moveKeycolBatch = 200;

    @Conf(tag = "nt_async_op")
    // 结果消息产生时是否异步
    private boolean notityAsyncInfo4Op = true;

    @Conf(tag = "nt_updating_op")
    // 重算正式数据时是否产生消息给审核工作流
    private boolean notityUpdating4Op = true;

    /**
     * The range 0 to 10 also admits a stored 0.
     */
    @Conf(tag = "nt_reupdate_limit", fromVal = 0, toVal=10)
    // 重算消息(Block)在全局范围内净并发最大量
    private int reUpdateMsgSemaphore = 6;

    @Conf(tag = "nt_tx_limit", fromVal = 0, toVal=10)
    // 流水消息(Block)在全局范围内净并发最大量
    private int txMsgSemaphore = 6;

    @Conf(tag = "nt_threadmode")
    private boolean singleThreadMode = false;

    @Conf(tag = "cr_include_arch")
    // 异常检测中是否将归档期间的数据也纳入更新量数据范围
    private boolean includeSplitPer = false;
    
    // 归档(ac)部分的参数
    @Conf(tag = "ac_auto_repair")
    // 归档时自动修复当前期间
    private boolean autoRepair4Archive = true;
    
    @Conf(tag = "ac_record_bs", fromVal = 1, toVal=10000)
    private int recordSpiltBatch = 200;

    @Conf(tag = "ac_limit_day", fromVal = 30, toVal=36500)
    private int archiveLimitDay = 180;
    
    @Conf(tag = "ac_spdata_sum_bs", fromVal = 1, toVal=10000)
    private int spDataSpiltSumBatch = 200;
    @Conf(tag = "ac_spdata_limit_day", fromVal = 30, toVal=36500)
    private int spDataSpiltLimitDay = 180;
    @Conf(tag = "ac_spdata_query_bs", fromVal = 10000, toVal=2000000)
    private int spDataSpiltQueryBatch = 500000;
    @Conf(tag = "ac_save_zero_spdata")
    private boolean saveZeroSpDataRow = false;
    
    /**
     * Keyed by the account id concatenated with the balance name, so each account keeps its own
     * instances; shared across threads, hence the concurrent map.
     */
    private static final Map<String, BalConfig> CFG_CACHE = new ConcurrentHashMap<>(32);
    /**
     * Millisecond timestamp set when an instance is cached; it stays 0 on instances that never
     * were, and isExpire then reports them as expired.
     */
    private long createTime;
    
    public int getMoveKeycolBatch() {
        return moveKeycolBatch;
    }

    public boolean isExpire() {
        return (System.currentTimeMillis() - createTime) > EXPIRE_LIMIT;
    }
    
    public boolean isNotityAsyncInfo4Op() {
        return notityAsyncInfo4Op;
    }

    public boolean isNotityUpdating4Op() {
        return notityUpdating4Op;
    }

    /**
     * Returns the cached instance unless it is missing or expired, in which case it reloads from
     * the database and caches the result. Any failure caches and returns an all-default instance.
     * Its createTime stays 0, so currentTimeMillis minus 0 exceeds 60000 and the next call retries
     * the load. If logging the failure also throws, that is only written to the error log and the
     * default instance is still returned.
     */
    public static BalConfig loadBalConfig(String balName) {
        BalConfig cfg = null;
        try {
            String cacheKey = CacheKeyUtil.getAcctId() + balName;
            cfg = CFG_CACHE.get(cacheKey);
            if (cfg == null || cfg.isExpire()) {
                // 先续期旧配置的创建时间
                if (cfg != null) {
                    // Marking the stale shared instance as fresh first makes concurrent callers
                    // keep using it instead of each starting its own reload while this one
                    // queries.
                    cfg.createTime = System.currentTimeMillis();
                }
                cfg = load(balName);
                // Stamped before being put into the cache, so the new entry counts as fresh for
                // the next minute.
                cfg.createTime = System.currentTimeMillis();
                CFG_CACHE.put(cacheKey, cfg);
            }
            return cfg;
        }catch(Throwable e) {
            try {
                cfg = new BalConfig();
                CFG_CACHE.put(CacheKeyUtil.getAcctId() + balName, cfg);
                BalLogUtil.saveError("BalConfig", balName, "loadBalConfig", e);
            }catch(Throwable t) {
                BalLogUtil.error("BalConfig.loadBalConfig error", t);
            }
            return cfg;
        }
    }

    /**
     * Reports code defaults rather than loaded values: the fresh instance never passes through
     * load, so each tag maps to its field initializer, with null where reflection fails.
     */
    public static Map<String, Object> getDevConf(){
        BalConfig balConf = new BalConfig();
        Field[] cols = BalConfig.class.getDeclaredFields();
        Map<String, Object> vals = new HashMap<>(cols.length);
        for(Field col : cols) {
            Conf annotation = col.getAnnotation(BalConfig.Conf.class);
            if(annotation == null) {
                continue;
            }
            vals.put(annotation.tag(), getDevConf(col, balConf));
        }
        return vals;
    }
    
    private static Object getDevConf(Field col, BalConfig balConf) {
        try {
            return col.get(balConf);
        }catch(Throwable e) {
            BalLogUtil.error("", e);
            return null;
        }
    }
    
    /**
     * Collects the entity's field keys whose alias is not blank, plus id, as the select list for
     * the configuration query; getMergedConf needs id to tell the shared row apart.
     */
    private static Set<String> getAllTags(){
        MainEntityType type = MetadataServiceHelper.getDataEntityType(ENTITY_NAME);
        Map<String, IDataEntityProperty> allFields = type.getAllFields();
        Set<String> cols = new HashSet<>(allFields.size() + 1);
        for(Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            if(StringUtils.isNotBlank(entry.getValue().getAlias())) {
                cols.add(entry.getKey());
            }
        }
        cols.add("id");
        return cols;
    }
    
    private static DynamicObject getMergedConf(String balName) {
        // The shared row is always requested by id 1, and a non-blank balance name ORs in that
        // balance's row, giving at most two rows, which matches the query limit below.
        QFilter fs = new QFilter("id", "=", 1);
        if (StringUtils.isNotBlank(balName)) {
            fs.or("bal", "=", balName);
        }
        Set<String> cols = getAllTags();
        
        DynamicObject privateConf = null, publicConf = null;
        // 首先查询bal_conf，如果有效就用这里的数据，否则激发查询公共的，再否则激发使用默认的
        // 公共配置的ID指定为1
        try(TXHandle t = TX.notSupported("getMergedConf")){
            // The enclosing notSupported handle runs this read outside any caller transaction.
            DynamicObjectCollection confs = QueryServiceHelper.query(ENTITY_NAME, String.join(",", cols), fs.toArray(), null, 2);
            for (DynamicObject conf : confs) {
                // The row id decides the role; any other row returned here matched the bal filter.
                if (conf.getLong("id") == 1L) {
                    publicConf = conf;
                } else if (conf.getString("bal").equals(balName)) {
                    privateConf = conf;
                }
            }
        }

        // The private row wins whole: its fields do not fall back to the shared row one by one, so
        // a value out of range there ends up as the code default, not the shared value.
        if(privateConf != null) {
            return privateConf;
        }else {
            return publicConf;
        }
    }
    
    /**
     * Private, so instances come only from load, the fallback in loadBalConfig and getDevConf.
     */
    private BalConfig() {
    }
    
    private static BalConfig load(String balName) {
        BalConfig cfg = new BalConfig();
        
        DynamicObject conf = getMergedConf(balName);
        // With neither row present, every field keeps its initializer value.
        if(conf == null) {
            return cfg;
        }

        cfg.setVal(conf);
        return cfg;
    }
    
    /**
     * Copies one tagged field from the row. An int outside fromVal to toVal is dropped; for
     * example, nt_delay_ms stored as 9000 against 0 to 5000 leaves notifyDelayMs at 1000. Booleans
     * are copied without any range check. Errors are logged per tag and swallowed, so one bad
     * column leaves only that field at its default.
     */
    private void setVal(DynamicObject info, Field col, Conf annotation) {
        try {
            if(col.getType() == int.class) {
                int val = info.getInt(annotation.tag());
                if (val < annotation.fromVal() || val > annotation.toVal()) {
                    return;
                }
                col.setInt(this, val);
            }else if (col.getType() == boolean.class) {
                col.setBoolean(this, info.getBoolean(annotation.tag()));
            }
        }catch(Throwable e) {
            try {
                BalLogUtil.saveError("BalConfig", annotation.tag(), "setVal", e);
            }catch(Throwable t) {
                // 忽略
            }
        }
    }
    
    /**
     * Walks every declared field and skips those without Conf, such as the constants and
     * createTime, so a new tunable needs a Conf-tagged field whose tag matches an entity column.
     */
    private void setVal(DynamicObject info) {
        Field[] cols = BalConfig.class.getDeclaredFields();
        for(Field col : cols) {
            Conf annotation = col.getAnnotation(BalConfig.Conf.class);
            if(annotation == null) {
                continue;
            }
            setVal(info, col, annotation);
        }
    }

    public int getEngineAddSpBatch() {
        return engineAddSpBatch;
    }

    public int getEngineAddBalBatch() {
        return engineAddBalBatch;
    }

    public int getNotifyDelayMs() {
        return notifyDelayMs;
    }

    public int getNotifyPartAsyncMin() {
        return notifyPartAsyncMin;
    }

    public int getNotifyAllAsyncMin() {
        return notifyAllAsyncMin;
    }

    public int getNotifyBillBatch() {
        return notifyBillBatch;
    }

    public int getNotifyTxBatch() {
        return notifyTxBatch;
    }

    public int getClearInvalidMin() {
        return clearInvalidMin;
    }

    public int getClearSafeMin() {
        return clearSafeMin;
    }

    public int getClearCheckTxBatch() {
        return clearCheckTxBatch;
    }

    public int getClearPubTxBatch() {
        return clearPubTxBatch;
    }

    public int getMoveUpdatePerBatch() {
        return moveUpdatePerBatch;
    }

    public int getMoveUpdateRealBatch() {
        return moveUpdateRealBatch;
    }

    public int getMoveTpDataBatch() {
        return moveTpDataBatch;
    }

    public int getRepairDataBatch() {
        return repairDataBatch;
    }

    public boolean isEngineDistinctEntryId() {
        return engineDistinctEntryId;
    }

    public int getMoveMaxQueryBatch() {
        return moveMaxQueryBatch;
    }

    public boolean isCheckSpCount() {
        return checkSpCount;
    }

    public boolean isMergeSql() {
        return mergeSql;
    }

    public boolean isForceXDB() {
        return forceXDB;
    }

    public int getTestQtyLimit() {
        return testQtyLimit;
    }
    
    public int getSpDataSpiltSumBatch() {
        return spDataSpiltSumBatch;
    }

    public int getSpDataSpiltQueryBatch() {
        return spDataSpiltQueryBatch;
    }

    public int getSpDataSpiltLimitDay() {
        return spDataSpiltLimitDay;
    }

    /**
     * Builds a diagnostic snapshot: node id, whether the MQ service type is active, each tagged
     * value under its display label, and when this instance was stamped.
     */
    public JSONObject showParams() {
        JSONObject allParams = new JSONObject(3);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(ENTITY_NAME);
        Field[] cols = BalConfig.class.getDeclaredFields();
        JSONObject params = new JSONObject(cols.length);
        for(Field col : cols) {
            Conf annotation = col.getAnnotation(BalConfig.Conf.class);
            if(annotation == null) {
                continue;
            }
            params.put(buildKey(type, annotation), buildVal(col));
        }
        allParams.put("nodeId", Instance.getInstanceId());
        allParams.put("useMQ", isServiceByMQ());
        allParams.put("params", params);
        // An instance that was never cached has createTime 0, so it shows the epoch here.
        allParams.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime)));
        return allParams;
    }
    
    /**
     * Reads this instance's value reflectively; a failed read shows as the text error instead of
     * aborting the snapshot.
     */
    private Object buildVal(Field col) {
        try {
            return col.get(this);
        }catch(Exception e) {
            return "error";
        }
    }
    
    /**
     * Labels a tag as its display name followed by the tag in brackets; if the property or its
     * name cannot be resolved, the bare tag is used.
     */
    private String buildKey(MainEntityType type, Conf annotation) {
        String name = annotation.tag();
        try {
            return type.findProperty(name).getDisplayName().getLocaleValue() + "(" + name + ")";
        }catch(Exception e) {
            return name;
        }
    }

    public boolean isIgnoreCover4Zero() {
        return ignoreCover4Zero;
    }

    public int getTxMsgSemaphore() {
        return txMsgSemaphore;
    }

    public int getReUpdateMsgSemaphore() {
        return reUpdateMsgSemaphore;
    }

    public boolean isSingleThreadMode() {
        return singleThreadMode;
    }
    
    /**
     * The property defaults to mq, so this is true unless the property is set to some other value;
     * case is ignored.
     */
    public static boolean isServiceByMQ() {
        return "mq".equalsIgnoreCase(System.getProperty("bal.service.type", "mq"));
    }
    
    public boolean isUseCache4Keycol() {
        return false;
    }

    public int getRecordSplitBatch() {
        return recordSpiltBatch;
    }

    public int getArchiveLimitDay() {
        return archiveLimitDay;
    }

    public boolean isAutoRepair4Archive() {
        return autoRepair4Archive;
    }

    public boolean isSaveZeroSpDataRow() {
        return saveZeroSpDataRow;
    }

    public boolean isForceSelectForUpdate() {
        return forceSelect;
    }
    
    @Conf(tag = "mv_force_select")
    // 重算时是否强制产生行锁
    private boolean forceSelect = false;

    public boolean isIgnoreRule4Update() {
        return ignoreRule4Update;
    }

    public boolean isIncludeSplitPer() {
        return includeSplitPer;
    }

    /**
     * Runtime retention is required because setVal, getDevConf and showParams find tagged fields
     * through getAnnotation while running.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Conf {
        /**
         * Column key in bal_config that the field is read from and reported under.
         */
        String tag();
        /**
         * Inclusive bounds, checked only for int fields; with the default -1 pair, only a stored
         * -1 would pass.
         */
        int fromVal() default -1;
        int toVal() default -1;
    }
}
