/*
 * An operation that opens the balance snapshot form for bills chosen on either a list or a
 * single-bill form. initialize parses the operation's JSON parameter into params, and
 * invokeOperation later reads its "balancetb" and "entrys" keys. On a list, the primary keys of 1
 * to 100 selected rows are passed. On a bill form, the current bill's key is passed, plus the keys
 * of any selected rows in the configured entry grid.
 */
package kd.bos.biz.balance.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bal.report.BalanceSnapShow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class SnapQuery extends FormOperate {

	private Map<String, String> params;

	@Override
	public void initialize(Map<String, Object> opMeta) {
		super.initialize(opMeta);
		// The nested "parameter" value is a JSON string, and a blank string yields an empty map,
		// so later lookups return null.
		Map<String, Object> paramObj = (Map<String, Object>) opMeta.get("parameter");
		final String paramValue = (String) paramObj.get("parameter");
		if (StringUtils.isBlank(paramValue)) {
			params = new HashMap<>();
		} else {
			params = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
	}

	protected OperationResult invokeOperation() {
		IFormView view = getView();
		BalanceSnapShow show = new BalanceSnapShow(params.get("balancetb"));
		String entityName = getEntityId();
		show.setBillName(entityName);
		List<Object> ids = new ArrayList<>(100);
		show.setBillIds(ids);

		if (view instanceof IListView) {
			ListSelectedRowCollection datas = getListSelectedData();
			// An empty selection raises the same "at most 100 bills" error as an oversized one.
			if (datas.isEmpty() || datas.size() > 100) {
				throw new KDBizException(ResManager.loadKDString("最大选择100单。", "SnapQuery_0", "bos-biz-balance", new Object[] {}));// 最大选择100单。
			}
			for (ListSelectedRow data : datas) {
				ids.add(data.getPrimaryKeyValue());
			}
		} else {
			Object billId = getView().getModel().getDataEntity().getPkValue();
            ids.add(billId);
            
            // The "entrys" value names both the grid control and the entry collection, so selected
            // grid indexes are read as positions in that collection.
            if(StringUtils.isNotBlank(params.get("entrys"))){
                EntryGrid entryGrid = view.getControl(params.get("entrys"));
                int[] idxs = entryGrid.getSelectRows();
                if(idxs != null && idxs.length > 0){
                    List<Object> entryIds = new ArrayList<>(idxs.length);
                    DynamicObjectCollection entrys = getView().getModel().getDataEntity(true).getDynamicObjectCollection(params.get("entrys"));
                    for(int idx : idxs){
                        // Selected indexes 0 and 2 pick the first and third entry rows, whose
                        // primary keys are collected.
                        DynamicObject row = entrys.get(idx);
                        entryIds.add(row.getPkValue());
                    }
                    show.setEntryIds(entryIds);
                }
            }
		}

		getView().showForm(show.buildShowParam());
		return new OperationResult();
	}

}
