// Stand-in for the host platform: a headless list of an entity's records. Its plug-ins come from the entity's
// metadata ("list": {"plugins", "columns"}); columns are the listed fields (all header fields by default) plus
// what beforeCreateListColumns adds; rows are read with the list's filters and each cell goes through packageData.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(ListShowParameter param) {
        super(param, param.getBillFormId());
    }

    @Override
    protected void load() {
        createPlugins("list");
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        JSONObject list = type.getMeta().getJSONObject("list");
        List<String> keys = new ArrayList<>();
        if (list != null && list.containsKey("columns")) {
            keys = list.getJSONArray("columns").toJavaList(String.class);
        } else {
            for (FieldProp prop : type.getColumns()) {
                keys.add(prop.getName());
            }
        }
        for (String key : keys) {
            DynamicTextListColumn col = new DynamicTextListColumn();
            col.setKey(key);
            col.setCaption(type.getProperty(key).getDisplayName());
            columns.add(col);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(args));
    }

    @Override
    protected String name() {
        return getEntityId() + " list";
    }

    @Override
    protected String describe() {
        ListFilterParameter filter = ((ListShowParameter) param).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.add(0, filter.getFilter());
        filters.remove(null);
        StringBuilder sb = new StringBuilder(" in ").append(param.getOpenStyle().getShowType());
        String sep = ", filter ";
        for (QFilter f : filters) {
            sb.append(sep).append(text(f));
            sep = " and ";
        }
        return sb.toString();
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    private List<DynamicObject> rows() {
        ListFilterParameter filter = ((ListShowParameter) param).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.add(filter.getFilter());
        String pk = type.getPrimaryKey().getName();
        StringBuilder select = new StringBuilder(pk);
        for (FieldProp prop : type.getColumns()) {
            if (!prop.getName().equals(pk)) {
                select.append(',').append(prop.getName());
            }
        }
        return QueryServiceHelper.query(type.getName(), select.toString(), filters.toArray(new QFilter[0]), pk);
    }

    /** Prints the rows as the list shows them, numbered from 1. */
    @Override
    public void show(String... keys) {
        StringBuilder sb = new StringBuilder("shows #");
        for (IListColumn col : columns) {
            sb.append(" | ").append(col.getCaption().getLocaleValue());
        }
        int n = 0;
        for (DynamicObject row : rows()) {
            sb.append("\n  ").append(++n);
            for (IListColumn col : columns) {
                Object value = type.getProperty(col.getKey()) == null ? null : row.get(col.getKey());
                PackageDataEvent e = new PackageDataEvent(col.getKey(), row, value);
                fire(p -> ((AbstractListPlugin) p).packageData(e));
                sb.append(" | ").append(text(e.getFormatValue()));
            }
        }
        print(sb.toString());
    }

    /** The user selects rows (0-based, as shown); the grid is ignored. */
    @Override
    public void select(String grid, int... rows) {
        List<DynamicObject> all = rows();
        selected.clear();
        for (int row : rows) {
            if (row < 0 || row >= all.size()) {
                throw new KDBizException("The list has no row " + (row + 1));
            }
            selected.add(new ListSelectedRow(all.get(row).get(type.getPrimaryKey().getName())));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The user opens a row (0-based) in the entity's form. */
    public void edit(int row) {
        select(null, row);
        FormShowParameter form = new FormShowParameter();
        form.setFormId(getEntityId());
        form.setBillStatus(BillOperationStatus.EDIT);
        form.setPkId(selected.get(0).getPrimaryKeyValue());
        showForm(form);
    }
}
