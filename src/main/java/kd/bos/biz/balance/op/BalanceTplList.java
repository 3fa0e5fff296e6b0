/*
 * A list plugin for balance entities that opens a snapshot view for one selected record and, when
 * the entity's snapshot data is archived by period, adds a "snapshot status" column.
 * beforeCreateListColumns sets hasPeriod and archInfo. packageData later reads both fields to fill
 * that column, so column creation must run before data packaging. Rows that fall below the archive
 * limit show a carried-forward message, and every other row leaves the cell unformatted.
 */
package kd.bos.biz.balance.op;

import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.report.BalanceSnapShow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class BalanceTplList extends AbstractListPlugin {
	private static final String BT_SHOW_DETAIL = "showdetail";
    private static final String SP_DATA_STATUS = "spdatastatus";
     /**
      * Set only when showStatus finds period-based archiving, so a null value means the status
      * column was never added.
      */
     private SpDataArchInfo archInfo;
     private boolean hasPeriod;

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		
		if (itemKey.equals(BT_SHOW_DETAIL)) {
			showDetail(evt);
		}
		 
	}
	/**
	 * The bill form id of the list's show parameter serves as the balance entity for both the
	 * snapshot view and the archive lookup.
	 */
	private String getBalEntity() {
		// 获取引用实体
		return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
	}
	private void showDetail(ItemClickEvent evt) {
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		Object[] ids = rows.getPrimaryKeyValues();//得到实体ID
		// Both an empty selection and a multi-row selection are rejected with a tip, and no form
		// opens.
		if(ids.length!=1) {
			getView().showTipNotification(ResManager.loadKDString("必须选择一条记录。", "BalanceTplList_0", "bos-biz-balance", new Object[]{}));//必须选择一条记录。
			return;
		}
		BalanceSnapShow showParam = new BalanceSnapShow(getBalEntity());
	    // 传入实体ID
		showParam.setBalanceId(ids[0]);
		getView().showForm(showParam.buildShowParam());
	}

	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        addCol(e);
    }
    
    private void addCol(BeforeCreateListColumnsArgs e){
        // Because of the short-circuit, showStatus, and with it the archive lookup, runs only when
        // the list has a period column.
        hasPeriod = e.getListColumn("period") != null;
        if(hasPeriod && showStatus()){
            DynamicTextListColumn col = new DynamicTextListColumn();
            String name = ResManager.loadKDString("快照状态", "BAL-E-0060", "bos-biz-balance", new Object[]{});
            col.setCaption(new LocaleString(name));
            col.setKey(SP_DATA_STATUS);
            e.getListColumns().add(col);
        }
    }
    
    private boolean showStatus(){
        String balEntity = getBalEntity();
        SpDataArchInfo info = BalSpDataSplitManager.getSpDataArchInfo(balEntity);
        boolean show = info != null && info.isArchByPeriod();
        if(show){
            this.archInfo = info;
        }
        return show;
    }
    
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
         // Only cells of the added status column are formatted, and only when the archive info was
         // found while the columns were being built.
         if(hasPeriod && archInfo != null && SP_DATA_STATUS.equals(e.getColKey())){
            DynamicObject rowData = (DynamicObject)e.getRowData();
            if(isArchive(rowData)){
                String msg = ResManager.loadKDString("快照已结转", "BAL-E-0059", "bos-biz-balance", new Object[]{});
                e.setFormatValue(msg);
            }
        }
    }
    
    private boolean isArchive(DynamicObject rowData){
        int period = rowData.getInt("period");
        long id = rowData.getLong("id");
        
        // A period of zero falls back to comparing ids: with period 0, id 5 and limit id 10 the
        // row counts as archived. Otherwise the period is compared, so period 3 against limit
        // period 5 also counts as archived.
        return period == 0 ? 
                id < archInfo.getLimitId() : period < archInfo.getLimitPer();
    }
 }
