/*
 * Archives balance records in one child task's id range by passing them in batches to
 * RecordSplitUtil.archiveZeroRecord. The constructor reads the task and turns the configured
 * archive-limit days into a cutoff date and a cutoff id. split() first checks that the column set
 * stored for the parent task's version still matches the table. It then narrows the range and ANDs
 * extra conditions into otherFs: modify time before the cutoff or null, the occupied-quantity
 * filter, and the parent task's saved filter. SparseDataLoader returns the matching ids, which are
 * split batch by batch with a lastsuccessid checkpoint after each batch.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.sparse.SparseDataLoader;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 记录拆分类【工作类】
 */
class RecordSplit {

    /**
     * 起始Id
     */
    private long fromId;

    /**
     * 结束ID
     */
    private long toId;

    /**
     * 额外的过滤条件（动态某些逻辑所用）
     */
    private QFilter otherFs;

    /**
     * 当前的余额实体
     */
    private final BalanceTB bal;

    /**
     * 余额表的配置
     */
    private final BalConfig cfg;

    /**
     * 当前任务
     */
    private final DynamicObject taskInfo;

    /**
     * 任务模式
     */
    private String taskMode;

    /**
     * 时间的限制时间（修改时间在这个时间之前的，准备拆分）
     */
    private final Date limitDate;

    /**
     * 时间的限制ID（ID在这个ID之前的，准备拆分）
     */
    private final long limitId;

    /**
     * 之前执行成功的ID(在任务模式为B时，使用，在A模式时没用)
     */
    private final Long lastSuccessId;

    /**
     * 任务版本
     */
    private final int ver;

    /**
     * 缓存当前DateTime(尽量一次计算多处使用)
     */
    private final Date nowTime = new Date();

    public RecordSplit(DynamicObject taskInfo) {
        String balName = taskInfo.getString("parenttask.bal.id");

        // The version selects which stored column list checkColList compares against, and it is
        // also passed to archiveZeroRecord.
        this.ver = taskInfo.getInt("parenttask.ver");
        this.bal = BalanceTB.getBalanceTB(balName);
        this.cfg = BalConfig.loadBalConfig(balName);
        this.fromId = taskInfo.getLong("fromid");
        this.toId = taskInfo.getLong("toid");
        this.lastSuccessId = taskInfo.getLong("lastsuccessid");
        this.taskInfo = taskInfo;

        // Both cutoffs are computed once here and then used to cap toId and to filter on modify
        // time.
        this.limitDate = BalUtil.getDateByDays(cfg.getArchiveLimitDay());
        this.limitId = BalUtil.getIdByDate(limitDate);
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    /**
     * 拆分一批余额表的数据
     */
    public void split() {
        if (!bal.isRealBal()) {
            throw new KDBizException(ResManager
                .loadKDString("只有即时余额类型的余额表才能运行任务。", "RecordSplit_1", "bos-biz-balance"));
        }

        // 校验字段组合(任务生成后，使用前，可能被修改掉了)
        checkColList();

        TreeSet<Long> allIds = getAllIds();
        TreeSet<Long> batchIds = new TreeSet<>();
        // A batch of 1000 over 2,500 ids splits 1000, then 1000, and the tail block splits the
        // remaining 500.
        int batch = cfg.getRecordSplitBatch();
        for (Long id: allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                split(batchIds);
                // The checkpoint is the largest id of a batch that finished without throwing.
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }

        if (!batchIds.isEmpty()) {
            split(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    /**
     * 校验字段组合(任务生成后，使用前，可能被修改掉了)
     */
    private void checkColList() {
        // The stored list is looked up by table name and the parent task's version, and compared
        // with the table's current split columns.
        List<String> taskColList = RecordSplitUtil.queryColList(bal.getName(), ver);
        List<String> balColList = bal.getColList4RecordSplit();

        if (!RecordSplitUtil.checkColList(taskColList, balColList)) {
            String msg = ResManager
                .loadKDString("当前任务使用的字段组合与余额表中的字段组合不一致，请重新发布任务。",
                    "RecordSplit_0", "bos-biz-balance");
            // Both lists are appended to the message to show which columns differ.
            msg += " taskColList=" + taskColList + ", balColList=" + balColList;
            throw new KDBizException(msg);
        }
    }

    private void setLastSuccessId(Object lastId) {
        taskInfo.set("lastsuccessid", lastId);
    }

    /**
     * 拆分某一批余额表数据 注意：在这个方法里，没有事务，方法异常后，不要对taskInfo再做任何修改。
     * 
     * @param balIds 要拆分的数据ID
     */
    public void split(TreeSet<Long> balIds) {
        // Ids are passed as a list in ascending order, along with the version and the config's
        // auto-repair-on-archive flag.
        RecordSplitUtil.archiveZeroRecord(ver, bal, new ArrayList<>(balIds),
            cfg.isAutoRepair4Archive());

        // There is no transaction, so if a later batch fails, batches already archived stay
        // archived.
        BalInnerUtil.checkStopTask(nowTime, 30);
    }

    /**
     * 找出符合条件的所有ID
     *
     * @return 符合条件的所有ID
     */
    private TreeSet<Long> getAllIds() {
        // handleFs must build otherFs and the bounds before param_tag is written and before the
        // loader is created.
        handleFs();
        setParam2Task();

        return new SparseDataLoader(taskInfo, fromId, toId).setOtherFs(otherFs).getAllIds();
    }

    /**
     * 对取得流水用的过滤件，进行特殊处理
     */
    private void handleFs() {
        // Mode B resumes from max(lastsuccessid, fromid), so with fromid 100 and lastsuccessid 400
        // the lower bound becomes 400.
        if ("B".equals(this.taskMode)) {
            this.fromId = this.lastSuccessId > this.fromId ? this.lastSuccessId : this.fromId;
        }

        // The upper bound is capped at the cutoff id, so [100, 9000) with limitId 5000 becomes
        // [100, 5000).
        if (limitId < toId) {
            toId = limitId;
        }

        String col = bal.getModifyTimeCol();
        if (col != null) {
            // A row qualifies when its modify time is before limitDate or is empty; tables without
            // a modify-time column get no such condition.
            appendFs(new QFilter(col, "<", limitDate).or(col, "is null", null));
        }
        // A null result from buildOccQtyFs adds no condition, because appendFs skips nulls.
        appendFs(RecordSplitUtil.buildOccQtyFs(bal));

        // 解析余额表级别的过滤条件
        appendFs(parseBalFs());
    }

    /**
     * 解析余额表级别的过滤条件
     */
    private QFilter parseBalFs() {
        // The parent task row is found by its id; when it is missing, no table-level filter is
        // added.
        DynamicObject info = QueryServiceHelper.queryOne("bal_record_split", "balfsinfo_tag",
            new QFilter("id", "=", this.taskInfo.getLong("parenttask.id")).toArray());
        if (info == null) {
            return null;
        }

        return parseFs(taskInfo.getString("parenttask.bal.id"), info.getString("balfsinfo_tag"));
    }

    /**
     * 解析过滤件
     *
     * @param entity 实体名
     * @param fsInfo 实体级别的过滤信息
     *
     * @return 通用的过滤件
     */
    private QFilter parseFs(String entity, String fsInfo) {
        // A blank entity name or blank filter text yields no filter.
        if (StringUtils.isAnyBlank(entity, fsInfo)) {
            return null;
        }

        // The stored JSON is deserialized into a FilterCondition and bound to the balance entity's
        // metadata.
        FilterCondition condition = SerializationUtils.fromJsonString(fsInfo, FilterCondition.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        FilterBuilder builder = new FilterBuilder(type, condition);
        // buildFilter must run before getQFilter reads the result.
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * Each non-null filter is ANDed onto otherFs, and the first one becomes otherFs itself; since
     * otherFs is never reset, this relies on handleFs running only once per object.
     */
    private void appendFs(QFilter fs) {
        if (fs != null) {
            this.otherFs = this.otherFs == null ? fs : this.otherFs.and(fs);
        }
    }

    /**
     * 把当前的参数信息写入到任务中
     */
    private void setParam2Task() {
        // The message records the range after resuming and capping, together with the combined
        // filter.
        String msg = String.format(
            "ver = %s, fromId=%s, toId=%s, limitId=%s, limitDate=%s, otherFs = [%s]", this.ver,
            this.fromId, this.toId, this.limitId, this.limitDate, this.otherFs);
        this.taskInfo.set("param_tag", msg);
    }
}
