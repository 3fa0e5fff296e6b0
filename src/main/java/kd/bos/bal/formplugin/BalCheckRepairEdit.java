package kd.bos.bal.formplugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalDBUtil;
import kd.bos.bal.common.FormUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.IDGenner;
import kd.bos.id.IDRange;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额表校验结果修复任务。
 * 
 */
public class BalCheckRepairEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * The bill and bal references are read through these sub-property paths. The strings they
     * yield are used as entity names for metadata and update-rule lookups.
     */
    private static final String F_BILL_ID = "bill.id";
    private static final String F_BAL_ID = "bal.number";
    private static final String GRID_BAL_FS = "balfsitem";
    private static final String GRID_BILL_FS = "billfsitem";
    private static final String F_TAG_BAL_FS = "balfsinfo_tag";
    private static final String F_TAG_BILL_FS = "billfsinfo_tag";
    private static final String F_BILL = "bill";
    private static final String F_BAL = "bal";
    private static final String F_RULE = "updaterule";
    private static final String F_TASK_TYPE = "tasktype";
    private static final String F_OP_RANGE = "oprange";
    private static final String F_ID_FROM = "idfrom";
    private static final String F_ID_TO = "idto";
    private static final String F_TIME_FROM = "timefrom";
    private static final String F_TIME_TO = "timeto";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        FormUtil.addF7Listener(this, F_BAL, F_BILL, F_RULE);
    }

    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        final String key = FormUtil.getOpKey(e);
        if (key.equals("publishtask")) {
            beforePublishTask(e);
        }
    }

    /**
     * The time fields are derived from the stored id bounds so the shown dates match the ids. A
     * zero or negative id leaves its time field as it is.
     */
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final DynamicObject data = this.getModel().getDataEntity();
        // 由ID换算创建时间
        long idFrom = data.getLong(F_ID_FROM);
        if (idFrom > 0) {
            // A generator is built here only to decode the creation time carried in the id.
            IDGenner gen = new IDGenner(1, 1);
            data.set(F_TIME_FROM, gen.getCreateTime(idFrom));
        }
        long idTo = data.getLong(F_ID_TO);
        if (idTo > 0) {
            IDGenner gen = new IDGenner(1, 1);
            data.set(F_TIME_TO, gen.getCreateTime(idTo));
        }
    }

    /**
     * Both grids are restored from the condition JSON kept in the tag fields. The form is then
     * marked unchanged so that merely restoring the view does not make it dirty.
     */
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final DynamicObject data = this.getModel().getDataEntity();
        final String balName = data.getString(F_BAL_ID);
        final String billName = data.getString(F_BILL_ID);
        FilterCondition balCondition = this.unParseFs(balName, GRID_BAL_FS, data.getString(F_TAG_BAL_FS));
        FilterCondition billCondition = this.unParseFs(billName, GRID_BILL_FS, data.getString(F_TAG_BILL_FS));
        this.initGrid(balName, GRID_BAL_FS, balCondition);
        this.initGrid(billName, GRID_BILL_FS, billCondition);
        this.getModel().setDataChanged(false);

    }

    /**
     * 发布之前
     * 
     * @param e
     */
    private void beforePublishTask(final BeforeDoOperationEventArgs e) {
        // The repair check runs before the grid conditions are serialized. A cancelled publish
        // therefore leaves the tag fields untouched.
        final DynamicObject data = this.getModel().getDataEntity();
        final String balName = data.getString(F_BAL_ID);

        if (this.isRepairTask() && this.hasTpData(balName)) {
            String msg = ResManager.loadKDString("当前余额表已发生业务，不支持发起直接修复类任务，请通过检查类任务操作。",
                    "BAL-E-0064", "bos-biz-balance");
            this.getView().showTipNotification(msg);
            e.setCancel(true);
            return;
        }
        final String billName = data.getString(F_BILL_ID);
        // The current grid conditions are stored as JSON in the tag fields so they are saved with
        // the task.
        this.parseFs(balName, GRID_BAL_FS, F_TAG_BAL_FS);
        this.parseFs(billName, GRID_BILL_FS, F_TAG_BILL_FS);
        this.getModel().setDataChanged(false);
    }

    private boolean isRepairTask() {
        String type = this.getModel().getDataEntity().getString(F_TASK_TYPE);

        return "G".equals(type) || "F".equals(type) || "H".equals(type) || "I".equals(type);
    }

    /**
     * A blank balance name returns false. Otherwise any FID row in the snapshot table counts as
     * existing data.
     */
    private boolean hasTpData(String balName) {
        if (StringUtils.isNotBlank(balName)) {
            BalanceTB balTB = BalanceTB.getBalanceTB(balName);
            return BalDBUtil.hasData(balTB.getDbRoute(), "FID", balTB.getSnapshotTb());
        }
        return false;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // There is no default branch, so changes to other properties are ignored.
        switch (name) {
        case F_BILL:
            this.billChanged();
            break;
        case F_BAL:
            this.balChanged();
            break;
        case F_TASK_TYPE:
            this.taskTypeChanged();
            break;
        case F_OP_RANGE:
            this.opRangeChanged();
            break;
        case F_ID_FROM:
            this.idFromChanged();
            break;
        case F_ID_TO:
            this.idToChanged();
            break;
        case F_TIME_FROM:
            this.timeFromChanged();
            break;
        case F_TIME_TO:
            this.timeToChanged();
        }
    }

    private void timeToChanged() {
        this.timeToId(F_ID_TO, F_TIME_TO, true);
    }

    private void timeFromChanged() {
        this.timeToId(F_ID_FROM, F_TIME_FROM, false);
    }

    private void idToChanged() {
        this.idToTime(F_ID_TO, F_TIME_TO);
    }

    private void idFromChanged() {
        this.idToTime(F_ID_FROM, F_TIME_FROM);
    }

    /**
     * An id of zero or less clears the time. The write sits between beginInit and endInit, and the
     * view is then refreshed explicitly.
     */
    private void idToTime(String idCol, String timeCol) {
        IDataModel model = this.getModel();
        long id = model.getDataEntity().getLong(idCol);
        Date time = null;
        if (id > 0) {
            IDGenner gen = new IDGenner(1, 1);
            time = gen.getCreateTime(id);
        }
        model.beginInit();
        model.setValue(timeCol, time);
        model.endInit();
        this.getView().updateView(timeCol);
    }

    /**
     * A date maps to that whole day's id range: the "to" bound takes the day's max id and the
     * "from" bound the day's min id, so both days are included. A null date gives id 0.
     */
    private void timeToId(String idCol, String timeCol, boolean isMax) {
        IDataModel model = this.getModel();
        Date time = model.getDataEntity().getDate(timeCol);
        long id = 0l;
        if (time != null) {
            IDGenner gen = new IDGenner(1, 1);
            IDRange idRange = gen.getIDRangeOfDay(time);
            id = isMax ? idRange.getMaxId() : idRange.getMinId();
        }
        model.beginInit();
        model.setValue(idCol, id);
        model.endInit();
        this.getView().updateView(idCol);

    }

    /**
     * A null range is ignored. Otherwise both grids are rebuilt empty, which drops any conditions
     * already entered.
     */
    private void opRangeChanged() {
        final DynamicObject data = this.getModel().getDataEntity();
        String opRange = data.getString(F_OP_RANGE);
        if (opRange == null) {
            return;
        }
        this.reBuildGrid(data.getString(F_BAL_ID), GRID_BAL_FS);
        this.reBuildGrid(data.getString(F_BILL_ID), GRID_BILL_FS);
    }

    /**
     * A blank type returns without clearing anything. Otherwise every dependent field and both
     * grids are reset, because the bal, bill and rule choices are filtered by task type. Types E
     * and J then preset the range to "B".
     */
    private void taskTypeChanged() {
        IDataModel model = this.getModel();
        String type = model.getDataEntity().getString(F_TASK_TYPE);
        if (StringUtils.isBlank(type)) {
            return;
        }
        model.setValue(F_BAL, null);
        model.setValue(F_BILL, null);
        model.setValue(F_RULE, null);
        model.setValue(F_OP_RANGE, null);

        // 清除原来的信息。
        model.setValue(F_TAG_BAL_FS, null);
        model.setValue(F_TAG_BILL_FS, null);

        this.clearGrid(GRID_BAL_FS, GRID_BILL_FS);

        // 全部实体
        if (type.equals("E") || type.equals("J")) {
            model.setValue(F_OP_RANGE, "B");
        }
    }

    /**
     * Bill and rule are cleared because both are filtered by the chosen balance table.
     */
    private void balChanged() {
        final String balName = this.getModel().getDataEntity().getString(F_BAL_ID);
        this.reBuildGrid(balName, GRID_BAL_FS);
        IDataModel model = this.getModel();
        model.setValue(F_BILL, null);
        model.setValue(F_RULE, null);
    }

    private void billChanged() {
        final String billName = this.getModel().getDataEntity().getString(F_BILL_ID);
        // The rule is cleared because rule choices depend on the bill entity.
        this.reBuildGrid(billName, GRID_BILL_FS);
        IDataModel model = this.getModel();
        model.setValue(F_RULE, null);
    }

    /**
     * Only the columns are emptied; the grid's condition value is left as it is.
     */
    private void clearGrid(String... gridNames) {
        for (String gridName : gridNames) {
            FilterGrid filterGrid = this.getView().getControl(gridName);
            filterGrid.setFilterColumns(Collections.emptyList());
            this.getView().updateView(gridName);
        }
    }

    /**
     * A null condition becomes an empty one. A blank entity gives a grid with no columns. Compare
     * types, flex fields and alias-empty properties are excluded from the columns.
     */
    private void initGrid(String entityName, String gridName, FilterCondition condition) {
        condition = condition == null ? new FilterCondition() : condition;
        FilterGrid filterGrid = this.getView().getControl(gridName);
        filterGrid.SetValue(condition);

        if (StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(Collections.emptyList());
        } else {
            final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            final GetFilterFieldsParameter param = new GetFilterFieldsParameter(entityType);

            param.setNeedFieldCompareType(false);
            param.setNeedFlexField(false);
            param.setNeedAliasEmptyFieldProp(false);

            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(EntityTypeUtil.createFilterColumns(param));
        }
        this.getView().updateView(gridName);
    }

    private void reBuildGrid(String entityName, String gridName) {
        this.initGrid(entityName, gridName, null);
    }

    /**
     * A blank entity clears the tag so no old condition is saved for an entity that is no longer
     * selected.
     */
    private void parseFs(String entityName, String gridName, String tagCol) {
        if (StringUtils.isBlank(entityName)) {
            this.getModel().setValue(tagCol, null);
        } else {
            FilterGrid filterGrid = this.getView().getControl(gridName);
            FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
            this.getModel().setValue(tagCol, SerializationUtils.toJsonString(condition));
        }

    }

    /**
     * Returns null if either the entity or the stored string is blank; initGrid then starts from
     * an empty condition.
     */
    private FilterCondition unParseFs(String entityName, String gridName, String conditionStr) {
        return StringUtils.isAnyBlank(entityName, conditionStr) ? null
                : SerializationUtils.fromJsonString(conditionStr, FilterCondition.class);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
        case "showtask":
            this.showTask();
            break;
        case "showrepair":
            showRepair();
            break;
        }
    }

    private void showRepair() {
        Object pk = this.getPk4ShowList();
        if (pk != null) {
            PageUtil.showRepairList(this.getView(), new QFilter("task", "=", pk));
        }
    }

    private void showTask() {
        Object pk = this.getPk4ShowList();
        if (pk != null) {
            PageUtil.showTaskList(this.getView(), new QFilter("parenttask", "=", pk));
        }
    }

    /**
     * A null or 0L key means the record is not saved yet. The tip is shown and null is returned so
     * callers open nothing.
     */
    private Object getPk4ShowList() {
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (pk == null || pk.equals(0L)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("还未发布子任务。", "BalCheckRepairEdit_0",
                            "bos-biz-balance"));
            return null;
        }
        return pk;
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        switch (name) {
        case F_BAL:
            this.beforeBalSelect(e);
            break;
        case F_BILL:
            this.beforeBillSelect(e);
            break;
        case F_RULE:
            this.beforeRuleSelect(e);
        }
    }

    /**
     * The task type must be chosen first because the bill and rule filters depend on it.
     */
    private void beforeBalSelect(BeforeF7SelectEvent e) {
        final String type = this.getModel().getDataEntity().getString(F_TASK_TYPE);
        if (StringUtils.isBlank(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务类型。",
                    "BalCheckRepairEdit_1", "bos-biz-balance"));
            e.setCancel(true);
        }
    }

    private void beforeRuleSelect(BeforeF7SelectEvent evt) {
        final DynamicObject data = this.getModel().getDataEntity();
        final String balName = data.getString(F_BAL_ID);
        final String billName = data.getString(F_BILL_ID);
        if (StringUtils.isBlank(balName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择余额表实体。",
                    "BalCheckRepairEdit_2", "bos-biz-balance"));
            evt.setCancel(true);
            return;
        }
        if (StringUtils.isBlank(billName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据实体。",
                    "BalCheckRepairEdit_3", "bos-biz-balance"));
            evt.setCancel(true);
            return;
        }
        // 过滤。
        RuleFilter filter = new RuleFilter(data.getString(F_TASK_TYPE));
        List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
        List<String> ruleIds = rules.stream()
                .filter(rule -> billName.equals(rule.getEntityNumber()) && filter.test(rule))
                .map(rule -> rule.getId()).collect(Collectors.toList());
        final QFilter fs = new QFilter("id", "in", ruleIds);
        FormUtil.addF7Filter(evt, fs);

    }

    private void beforeBillSelect(BeforeF7SelectEvent evt) {
        final DynamicObject data = this.getModel().getDataEntity();
        String balName = data.getString(F_BAL_ID);
        if (StringUtils.isBlank(balName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择余额表实体。",
                    "BalCheckRepairEdit_2", "bos-biz-balance"));
            evt.setCancel(true);
        } else {

            List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
            // Limits bills to the entity numbers of this balance table's rules that pass the
            // filter. The set drops duplicates when several rules share one bill.
            Set<String> billIds = rules.stream().filter(new RuleFilter(data.getString(F_TASK_TYPE)))
                    .map(UpdateRule::getEntityNumber).collect(Collectors.toSet());
            final QFilter fs = new QFilter("id", "in", billIds);
            FormUtil.addF7Filter(evt, fs);
        }
    }

    /**
     * Type J keeps only disabled rules, and types B and G keep only enabled ones. Any other type,
     * null included, accepts every rule.
     */
    private static class RuleFilter implements Predicate<UpdateRule> {
        final String taskType;

        RuleFilter(final String taskType) {
            this.taskType = taskType;
        }

        @Override
        public boolean test(UpdateRule rule) {
            if ("J".equals(this.taskType)) {
                return !rule.isEnable();
            } else if ("B".equals(this.taskType) || "G".equals(this.taskType)) {
                return rule.isEnable();
            }
            return true;
        }

    }

}
