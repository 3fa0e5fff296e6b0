// Stand-in for the host platform: a headless form. Its model holds the form's entity object, its plug-ins come
// from the entity's metadata ("form": {"plugins"}, "controls", "operations") and get the platform's events.
// The forms open in the session are a stack whose top is the current form; what a form shows the user is
// printed with its name and kept in getShown(). Forms without metadata (the host's own) are only printed.
package kd.bos.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    private static final Deque<FormView> OPEN = new ArrayDeque<>();
    protected final FormShowParameter param;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private FormView parent;
    private IDataModel model;
    private ConfirmCallBackListener confirm;
    private final Map<String, String> pageCache = new HashMap<>();

    protected FormView(FormShowParameter param, String entity) {
        this.param = param;
        this.type = EntityMetadataCache.findDataEntityType(entity);
    }

    /** Opens a form or a list (a ListShowParameter) as the platform does; it becomes the current form. */
    public static FormView show(FormShowParameter param) {
        return open(param, null);
    }

    /** The form on top, or null. */
    public static FormView current() {
        return OPEN.peek();
    }

    private static FormView open(FormShowParameter param, FormView parent) {
        FormView view = param instanceof ListShowParameter ? new ListView((ListShowParameter) param)
                : new FormView(param, param.getFormId());
        view.parent = parent;
        view.print("opens" + view.describe());
        OPEN.push(view);
        try {
            if (view.type != null) {
                view.load();
            }
        } catch (RuntimeException e) {
            OPEN.remove(view);
            throw e;
        }
        return view;
    }

    protected void load() {
        createPlugins("form");
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        boolean isNew = param.getBillStatus() == BillOperationStatus.ADDNEW;
        DynamicObject data = isNew ? new DynamicObject(type)
                : BusinessDataServiceHelper.loadSingle(param.getPkId(), type.getName());
        if (data == null) {
            throw new KDBizException("No record " + param.getPkId() + " of " + type.getName());
        }
        model = new DataModel(type, data, e -> fire(p -> p.propertyChanged(e)));
        if (isNew) {
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
    }

    protected void createPlugins(String section) {
        JSONObject meta = type.getMeta().getJSONObject(section);
        JSONArray names = meta == null ? null : meta.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin plugin = newInstance(names.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** Fires an event on every plug-in of the form, in the order of the metadata. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    public void print(String msg) {
        String line = "[" + name() + "] " + msg;
        shown.add(line);
        System.out.println(line);
    }

    /** What the form has shown the user so far. */
    public List<String> getShown() {
        return shown;
    }

    protected String name() {
        return param.getFormId();
    }

    protected String describe() {
        String status = param.getBillStatus() == BillOperationStatus.ADDNEW ? "new"
                : param.getBillStatus().name().toLowerCase() + " " + param.getPkId();
        return (type == null ? " host form" : " " + status) + " in "
                + param.getOpenStyle().getShowType() + (param.getCustomParams().isEmpty() ? ""
                : ", parameters " + param.getCustomParams());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject meta = controlMeta(key);
            IDataEntityProperty prop = type.findProperty(key);
            if (meta != null && "codeedit".equals(meta.getString("type"))) {
                control = new CodeEdit();
            } else if (meta != null && "filtergrid".equals(meta.getString("type"))) {
                control = new FilterGrid();
            } else if (meta != null && "combo".equals(meta.getString("type"))) {
                control = new ComboEdit();
            } else if (prop instanceof EntryProp) {
                control = new EntryGrid();
            } else if (prop instanceof BasedataProp) {
                control = new BasedataEdit();
            } else if (meta != null || prop != null) {
                control = new Control();
            } else {
                return null;
            }
            control.init(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private JSONObject controlMeta(String key) {
        JSONArray metas = type.getMeta().getJSONArray("controls");
        for (int i = 0; metas != null && i < metas.size(); i++) {
            if (key.equals(metas.getJSONObject(i).getString("key"))) {
                return metas.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean isItem(String key) {
        JSONArray metas = type.getMeta().getJSONArray("controls");
        for (int i = 0; metas != null && i < metas.size(); i++) {
            JSONArray items = metas.getJSONObject(i).getJSONArray("items");
            if (items != null && items.contains(key)) {
                return true;
            }
        }
        return operation(key) != null;
    }

    private JSONObject operation(String key) {
        JSONArray ops = type.getMeta().getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (key.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        return null;
    }

    @Override
    public void showForm(FormShowParameter param) {
        open(param, this);
    }

    @Override
    public void showTipNotification(String msg) {
        // In this stub the tip is only printed and kept in getShown(), unlike the platform, which
        // displays the notification on the user's client.
        print("tip: " + msg);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        Map<String, String> buttons = new LinkedHashMap<>();
        for (MessageBoxResult result : MessageBoxResult.values()) {
            if (buttonNames != null && buttonNames.containsKey(result.getValue())) {
                buttons.put(result.name(), buttonNames.get(result.getValue()));
            }
        }
        // In this stub the prompt is only printed and the listener is kept until answer() is
        // called, unlike the platform, which opens a message box on the client; the ConfirmTypes
        // argument is ignored here.
        confirm = listener;
        print("asks: " + msg + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")") + ", " + options
                + (buttons.isEmpty() ? "" : " " + buttons));
    }

    /** The user answers the open confirmation. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        if (listener == null) {
            throw new KDBizException("No confirmation is open on " + name());
        }
        confirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // In this stub no control changes visibility; the call is only printed, unlike the
        // platform, which shows or hides the controls on the client.
        print((visible ? "shows " : "hides ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // In this stub no control is locked or unlocked; the call is only printed, unlike the
        // platform, which enables or disables the controls on the client.
        print((enable ? "enables " : "disables ") + String.join(", ", keys));
    }

    @Override
    public void updateView(String key) {
        // In this stub the key is only printed, unlike the platform, which refreshes that control
        // on the client from the model.
        print("updates " + key);
    }

    /** The user clicks a toolbar item (then its operation, if one has its key), a control, or a reference field. */
    public void click(String key) {
        if (type == null) {
            throw new KDBizException(name() + " is the host's own form");
        } else if (isItem(key)) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            fire(p -> p.itemClick(new ItemClickEvent(this, key)));
            if (operation(key) != null) {
                invokeOperation(key);
            }
            return;
        }
        Control control = getControl(key);
        if (control == null) {
            throw new KDBizException("No item or control " + key + " on " + name());
        } else if (control instanceof BasedataEdit) {
            f7((BasedataEdit) control);
        } else {
            fire(p -> p.click(new EventObject(control)));
        }
    }

    /** Opens the F7 lookup list of a reference field; the value it returns is set into the field. */
    private void f7(BasedataEdit edit) {
        BasedataProp prop = (BasedataProp) type.findProperty(edit.getKey());
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(prop.getBaseEntityId());
        lookup.getOpenStyle().setShowType(ShowType.Modal);
        lookup.setCloseCallBack(new CloseCallBack(this, edit.getKey()));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, lookup);
        for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            print("F7 of " + edit.getKey() + " cancelled");
        } else {
            showForm(lookup);
        }
    }

    /** The user selects rows (0-based) of an entry grid. */
    public void select(String grid, int... rows) {
        EntryGrid control = getControl(grid);
        control.selectRows(rows);
        model.setEntryCurrentRowIndex(grid, rows.length == 0 ? 0 : rows[0]);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public Object getService(Class<?> type) {
        if (type != IClientViewProxy.class) {
            return null;
        }
        return new IClientViewProxy() {
            public void addAction(String action, Object param) {
                // In this stub the action is only printed, unlike the platform, which sends it to
                // the form's client.
                print("client action " + action + " " + ("setFormStatus".equals(action)
                        ? BillOperationStatus.values()[(Integer) param] : param));
            }

            public void removeAction(String action) {
            }
        };
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        JSONObject op = operation(opKey);
        if (op == null) {
            throw new KDBizException("No operation " + opKey + " on " + name());
        }
        FormOperate operate = op.containsKey("formOperate") ? newInstance(op.getString("formOperate")) : new FormOperate();
        operate.setView(this);
        operate.initialize(op);
        return operate.execute();
    }

    @Override
    public void close() {
        close(null);
    }

    /** Closes the form (unless a plug-in keeps it open), handing returnData to its CloseCallBack. */
    public void close(Object returnData) {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        OPEN.remove(this);
        print("closed" + (returnData == null ? "" : ", returns " + returnData));
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack == null || parent == null) {
            return;
        }
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        } else if (callBack.getPlugin() == parent && returnData != null) {
            parent.getModel().setValue(callBack.getActionId(), returnData);
        }
    }

    /** Prints the named fields and entries of the form's object (all when none is named). */
    public void show(String... keys) {
        if (model == null) {
            print("shows the host's own form");
            return;
        }
        StringBuilder sb = new StringBuilder("shows");
        DynamicObject data = model.getDataEntity();
        for (FieldProp prop : type.getProperties()) {
            if (keys.length > 0 && !Arrays.asList(keys).contains(prop.getName())) {
                continue;
            }
            if (!(prop instanceof EntryProp)) {
                sb.append("\n  ").append(prop.getName()).append(": ").append(text(data.get(prop.getName())));
                continue;
            }
            int n = 0;
            for (DynamicObject row : data.getDynamicObjectCollection(prop.getName())) {
                sb.append("\n  ").append(prop.getName()).append(" row ").append(++n).append(":");
                for (FieldProp field : ((EntryProp) prop).getItemType().getProperties()) {
                    if (!"id".equals(field.getName()) && !"seq".equals(field.getName())) {
                        sb.append(' ').append(field.getName()).append('=').append(text(row.get(field.getName())));
                    }
                }
            }
        }
        print(sb.toString());
    }

    /** A value as the form shows it. */
    public static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        } else if (v instanceof QFilter) {
            List<Object> values = new ArrayList<>();
            String sql = ((QFilter) v).toSql(p -> p, values);
            for (Object value : values) {
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(
                        value instanceof String ? "'" + value + "'" : text(value)));
            }
            return sql;
        }
        return v == null ? "" : String.valueOf(v);
    }
}
