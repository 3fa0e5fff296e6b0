/*
 * Publishes a check-and-repair parent task. Before the transaction it calls
 * BalAutoRepair.clearInvalidTasks. The validator accepts a single row and rejects it if it is old,
 * its task number starts with "auto", its operation range does not fit its task type, a
 * bill-condition range lacks a bill, or sub-tasks already exist. For an accepted row it then
 * clears the fields the chosen range does not use and stamps the current trace id. After the
 * transaction the first row is passed to BalRepairManager.buildCheckRepairTask.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.task.BalAutoRepair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务检查的差异修复子任务
 *
 */
public class BalCheckRepairPublishTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This runs before every execution of the operation transaction, whatever rows are being
        // published.
        BalAutoRepair.clearInvalidTasks();
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] data = e.getDataEntities();
        // Only the first row is used; the validator throws when more than one row is submitted.
        if (data.length > 0) {
            BalRepairManager.buildCheckRepairTask(data[0]);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublishTaskValidator());
    }

    private static class PublishTaskValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            // 一次只支持发布一个子任务
            if (dataExts.length > 1) {
                throw new KDBizException(ResManager.loadKDString("不允许批量操作。", "BalCheckRepairPublishTaskOp_0", "bos-biz-balance"));
            }
            ExtendedDataEntity dataExt = dataExts[0];
            // Same seven-day limit as the sparse sub-task validator: now minus 604,800,000 ms.
            long limit = new Date().getTime() - 7 * 24 * 3600 * 1000L;
            Date createTime = dataExt.getDataEntity().getDate("createdate");
            if (createTime == null || createTime.getTime() < limit) {
                this.addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。", "BalCheckRepairPublishTaskOp_1", "bos-biz-balance"));
                return;
            }
            DynamicObject data = dataExt.getDataEntity();
            String taskType = data.getString("tasktype");
            String opRange = data.getString("oprange");
            // A null range ends validation without an error, so no range check, field clearing or
            // trace id stamping happens for that row.
            if (opRange == null) {
                return;
            }
            String taskNo = data.getString("taskno");
            // Only the first four characters are compared, ignoring case. For example, "AUTO-12"
            // is rejected, while "aut" is too short to be checked.
            if (StringUtils.isNotBlank(taskNo) && taskNo.length() >= 4) {
                taskNo = taskNo.substring(0, 4);
                if (taskNo.equalsIgnoreCase("auto")) {
                    this.addErrorMessage(dataExt, ResManager.loadKDString(
                            "任务编号不能以auto开头，无论大小写。", "BalCheckRepairPublishTaskOp_2", "bos-biz-balance"));
                    return;
                }
            }
            switch (taskType) {
                case "A":
                case "F":
                    if (isNotMatch(opRange, "A", "B", "D")) {
                        this.addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。", "BalCheckRepairPublishTaskOp_3", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "B":
                case "G":
                    if (isNotMatch(opRange, "A", "B", "C")) {
                        this.addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按单据条件操作”。", "BalCheckRepairPublishTaskOp_4", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "D":
                case "I":
                    if (isNotMatch(opRange, "A", "B")) {
                        this.addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”。", "BalCheckRepairPublishTaskOp_5", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "C":
                case "H":
                    if (isNotMatch(opRange, "A", "B", "D")) {
                        this.addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。", "BalCheckRepairPublishTaskOp_3", "bos-biz-balance"));
                        return;
                    }
                    break;
                // clear sp data
                case "J":
                case "E":
                    if (isNotMatch(opRange, "B")) {
                        this.addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“全量操作”。", "BalCheckRepairPublishTaskOp_6", "bos-biz-balance"));
                        return;
                    }
                    break;
                default:
                    throw new KDBizException("tasktype: " + taskType + " not support");
            }
            // Range C filters by bill, so it needs a bill entity.
            if ("C".equals(opRange) && StringUtils.isBlank(data.getString("bill.id"))) {
                this.addErrorMessage(dataExt, ResManager.loadKDString("“按单据条件操作”时单据实体不能为空。", "BalCheckRepairPublishTaskOp_7", "bos-biz-balance"));
                return;
            }
            // Publishing is refused once any bal_check_repair_task row points to this task as its
            // parent.
            if (hasTasks(dataExt)) {
                this.addErrorMessage(dataExt, ResManager.loadKDString("已存在任务，不能重复发布，点击查看子任务。", "BalCheckRepairPublishTaskOp_8", "bos-biz-balance"));
                return;
            }
            // balfsinfo is kept only for range D and billfsinfo only for range C; each is cleared
            // along with its _tag field otherwise.
            if (!opRange.equals("D")) {
                data.set("balfsinfo_tag", null);
                data.set("balfsinfo", null);
            }
            if (!opRange.equals("C")) {
                data.set("billfsinfo_tag", null);
                data.set("billfsinfo", null);
            }
            // Ranges other than A, on task types other than J and E, keep an id set: idset_tag is
            // replaced by the ids getIds obtains from it, rejoined with commas, or null when none
            // are obtained. Otherwise the id range, time range and id set are all reset.
            if (!opRange.equals("A") && !"J".equals(taskType) && !"E".equals(taskType)) {
                String idSetStr = tryParseIdSet(data);
                data.set("idset_tag", idSetStr);
                data.set("idset", null);
            } else {
                data.set("idfrom", 0);
                data.set("idto", 0);
                data.set("timefrom", null);
                data.set("timeto", null);
                data.set("idset_tag", null);
                data.set("idset", null);
            }
            data.set("traceid", TraceIdUtil.getCurrentTraceIdString());
        }

        private String tryParseIdSet(DynamicObject data) {
            List<Long> ids = getIds(data);
            if (ids.isEmpty()) {
                return null;
            } else {
                return StringUtils.join(ids, ",");
            }
        }

        private boolean hasTasks(ExtendedDataEntity data) {
            // An unsaved row, whose key is null or the Long 0, cannot have sub-tasks yet, so no
            // query is made.
            Object id = data.getDataEntity().getPkValue();
            if (id == null || id.equals(0L)) {
                return false;
            }
            return QueryServiceHelper.exists("bal_check_repair_task", new QFilter("parenttask", "=", id).toArray());
        }

        /**
         * 不匹配任一候选值
         *
         * @param str        value to check
         * @param candidates allowed values
         * @return true if str matches none of the candidates
         */
        private boolean isNotMatch(String str, String... candidates) {
            return !BalUtil.isMatch(str, candidates);
        }

        /**
         * get id list .
         *
         * @param data Data entity.
         * @return parsed ids, at most 1000
         */
        private List<Long> getIds(DynamicObject data) {
            // idset_tag holds comma-separated ids; a blank value yields an empty list, which
            // tryParseIdSet turns into null.
            String ids = data.getString("idset_tag");
            if (StringUtils.isBlank(ids)) {
                return Collections.emptyList();
            }
            String[] idStr = ids.split(",");
            // For example, 1500 entries give a capacity and maxSize of 1000 passed to
            // BalUtil.tryParseLong.
            int maxSize = Math.min(idStr.length, 1000);
            List<Long> idSet = new ArrayList<>(maxSize);
            BalUtil.tryParseLong(idStr, idSet, maxSize);
            return idSet;
        }
    }
}
