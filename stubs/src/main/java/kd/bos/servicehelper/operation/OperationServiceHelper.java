// Stand-in for the host platform: runs an entity's operation (metadata "operations": key, type, plug-ins, fields it
// sets) with the platform's event order: prepare, validators, before, transaction (begin, save/delete, end), after.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }

    /**
     * The option is never read here, so the operation's plug-ins get none of its variables, unlike
     * the platform, which hands the caller's option to the plug-ins running the operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONObject op = null;
        JSONArray ops = type.getMeta().getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (operationKey.equals(ops.getJSONObject(i).getString("key"))) {
                op = ops.getJSONObject(i);
            }
        }
        if (op == null) {
            throw new KDBizException("no operation " + operationKey + " on " + entityNumber);
        }
        OperationResult result = new OperationResult();
        try {
            run(op, dataEntities, result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void run(JSONObject op, DynamicObject[] dataEntities, OperationResult result) {
        String key = op.getString("key");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray classes = op.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(classes.getString(i))
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validators);
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            rows.add(new ExtendedDataEntity(obj));
        }
        Set<String> errors = new LinkedHashSet<>();
        JSONObject set = op.getJSONObject("set");
        if (set != null) {
            rows.removeIf(row -> set.entrySet().stream().allMatch(f -> String.valueOf(f.getValue())
                    .equals(String.valueOf(row.getDataEntity().get(f.getKey())))) && errors.add(
                    row.getDataEntity().getPkValue() + ": " + op.getString("name") + " - already in this status"));
        }
        for (AbstractValidator validator : validators.getValidators()) {
            if (rows.isEmpty()) {
                break;
            }
            validator.initialize(key, rows.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            rows.removeAll(validator.getFailed());
            errors.addAll(validator.getErrors());
        }
        DynamicObject[] datas = rows.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (!errors.isEmpty()) {
            result.setMessage(String.join("\n", errors));
        }
        if (datas.length == 0) {
            result.setSuccess(dataEntities.length == 0);
            return;
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(key, datas));
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, datas));
                }
                for (DynamicObject data : set == null ? new DynamicObject[0] : datas) {
                    set.forEach(data::set);
                }
                if ("delete".equals(op.getString("type"))) {
                    DeleteServiceHelper.delete((MainEntityType) datas[0].getDataEntityType(),
                            rows.stream().map(r -> r.getDataEntity().getPkValue()).toArray());
                } else if ("save".equals(op.getString("type")) || set != null) {
                    SaveServiceHelper.save(datas);
                }
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(new EndOperationTransactionArgs(key, datas));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        result.setSuccess(errors.isEmpty());
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(key, datas));
        }
    }
}
