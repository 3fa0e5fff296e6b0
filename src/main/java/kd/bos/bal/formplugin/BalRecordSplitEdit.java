/*
 * Backs the form that publishes record-split tasks. A filter grid lets the user build a condition
 * over the entity named by the chosen balance. Before the "publishtask" operation runs, the grid's
 * condition is serialized to JSON in "balfsinfo_tag". After binding, that JSON is read back into
 * the grid. Changing the balance or the task type rebuilds the grid with an empty condition. Any
 * task type other than "1" offers no filter columns. The "showtask" toolbar item opens the child
 * tasks of the saved record.
 */
package kd.bos.bal.formplugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bal.common.FormUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 发布任务界面
 */
public class BalRecordSplitEdit extends AbstractBasePlugIn {

    /**
     * The balance's id is used directly as an entity number for metadata lookup and as the grid's
     * entity.
     */
    private static final String F_BAL_ID = "bal.id";
    private static final String GRID_BAL_FS = "balfsitem";
    /**
     * Text column that persists the grid condition as JSON between saves and loads.
     */
    private static final String F_TAG_BAL_FS = "balfsinfo_tag";
    private static final String F_BAL = "bal";
    private static final String F_TASK_TYPE = "tasktype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive clicks from the "toolbarap"
        // toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = FormUtil.getOpKey(e);

        switch (key) {
            case "publishtask":
                beforePublishTask(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject data = getModel().getDataEntity();

        String balName = data.getString(F_BAL_ID);
        // unParseFs yields null when either the balance or the stored JSON is blank. initGrid then
        // starts from an empty condition.
        FilterCondition balCondition = unParseFs(balName, GRID_BAL_FS, data.getString(F_TAG_BAL_FS));
        initGrid(balName, GRID_BAL_FS, balCondition);
        getModel().setDataChanged(false);
    }


    private void beforePublishTask(BeforeDoOperationEventArgs e) {
        DynamicObject data = getModel().getDataEntity();
        String balName = data.getString(F_BAL_ID);
        // The condition must be copied into the tag column before the operation runs, because the
        // grid state itself is not a model field.
        parseFs(balName, GRID_BAL_FS, F_TAG_BAL_FS);
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case F_BAL:
                balChanged();
                break;
            case F_TASK_TYPE:
                taskTypeChanged();
                break;
            default:
                break;
        }
    }

    private void taskTypeChanged() {
        String taskType = getModel().getDataEntity().getString(F_TASK_TYPE);
        // Only type "1" gets filter columns. For any other type the grid is reset with no entity,
        // which empties its columns.
        if (!"1".equals(taskType)) {
            initGrid(null, GRID_BAL_FS, null);
        } else {
            String balName = getModel().getDataEntity().getString(F_BAL_ID);
            // The condition passed is null, so any condition built earlier is discarded even when
            // the balance is unchanged.
            initGrid(balName, GRID_BAL_FS, null);
        }
    }

    private void balChanged() {
        String balName = getModel().getDataEntity().getString(F_BAL_ID);
        reBuildGrid(balName, GRID_BAL_FS);
    }


    private void initGrid(String entityName, String gridName, FilterCondition condition) {
        // A null condition is replaced by an empty one so the grid always receives a value to
        // display.
        condition = condition == null ? new FilterCondition() : condition;
        FilterGrid filterGrid = getView().getControl(gridName);
        filterGrid.SetValue(condition);
        if (StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(Collections.emptyList());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            GetFilterFieldsParameter param = new GetFilterFieldsParameter(entityType);
            // Compare-type, flex and alias-empty field options are switched off to narrow the
            // columns offered.
            param.setNeedFieldCompareType(false);
            param.setNeedFlexField(false);
            param.setNeedAliasEmptyFieldProp(false);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(EntityTypeUtil.createFilterColumns(param));
        }

        // Grid changes are sent to the client only after this refresh.
        getView().updateView(gridName);

    }

    private void reBuildGrid(String entityName, String gridName) {
        initGrid(entityName, gridName, null);
    }


    private void parseFs(String entityName, String gridName, String tagCol) {
        if (StringUtils.isBlank(entityName)) {
            // With no balance there is no entity to filter, so any stored condition is cleared
            // rather than kept.
            getModel().setValue(tagCol, null);
        } else {
            FilterGrid filterGrid = getView().getControl(gridName);
            FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
            getModel().setValue(tagCol, SerializationUtils.toJsonString(condition));
        }
    }


    private FilterCondition unParseFs(String entityName, String gridName, String conditionStr) {
        // For example, a blank "balfsinfo_tag" on a record with a balance returns null and skips
        // deserialization.
        return StringUtils.isAnyBlank(entityName, conditionStr) ? null : SerializationUtils.fromJsonString(
                conditionStr, FilterCondition.class);
    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case "showtask":
                showTask();
                break;
            default:
                break;
        }
    }

    private void showTask() {
        Object pk = getModel().getDataEntity().getPkValue();
        // A null primary key, or 0L, is treated as a record not yet saved, so no child tasks can
        // exist.
        if (pk != null && !pk.equals(0L)) {
            ListShowParameter fsp = new ListShowParameter();
            fsp.setBillFormId("bal_record_split_task");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = fsp.getListFilterParameter();
            // Child tasks point back to this record through their "parenttask" field.
            param.setFilter(new QFilter("parenttask", "=", pk));
            getView().showForm(fsp);
        } else {
            getView().showTipNotification(ResManager.loadKDString("还未发布子任务。",
                    "BalRecordSplitEdit_0", "bos-biz-balance"));
        }
    }


}
