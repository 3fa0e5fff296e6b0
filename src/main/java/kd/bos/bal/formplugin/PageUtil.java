/*
 * Shared helpers for the balance form plugins. They open list pages in a new main tab with a
 * QFilter and check how many list rows are selected. They also shorten long text and build a
 * comma-joined string of bill numbers looked up by a column's values.
 */
package kd.bos.bal.formplugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PageUtil {

	static void showTaskList(IFormView view, QFilter fs) {
		view.showForm(buildShowList("bal_check_repair_task", fs));
	}

	public static Object[] getOnlyOnePK(IFormView view, ListSelectedRowCollection rows) {
		// Exactly one row must be selected; otherwise a tip is shown and null is returned.
		return buildListPK(view, rows, rows.size() != 1);
	}

	/**
	 * Zero or one row passes, so callers may receive keys for no rows.
	 */
	public static Object[] getAtMostOnePK(IFormView view, ListSelectedRowCollection rows) {
		return buildListPK(view, rows, rows.size() > 1);
	}

	private static Object[] buildListPK(IFormView view, ListSelectedRowCollection rows, boolean isShowTip) {
		// The keys are read first but returned only when no tip was needed.
		Object[] pks = rows.getPrimaryKeyValues();
		if (isShowTip) {
			view.showTipNotification(
					ResManager.loadKDString("请选择一条记录。", "BAL-E-0046", "bos-biz-balance", new Object[0]));
			return null;
		}
		return pks;
	}

	static void showRepairList(IFormView view, QFilter fs) {
		view.showForm(buildShowList("bal_repair_record", fs));
	}

	static void showSpDataSplitTaskList(IFormView view, QFilter fs) {
		view.showForm(buildShowList("bal_spdata_split_task", fs));
	}

	public static ListShowParameter buildShowList(String formId, QFilter fs) {
		ListShowParameter fsp = new ListShowParameter();
		fsp.setBillFormId(formId);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter param = fsp.getListFilterParameter();
		param.setFilter(fs);
		return fsp;
	}

	/**
	 * 95 characters is the default limit used for log fields.
	 */
	static String getPrecis(String fullMsg) {
		int limitLen = 95;
		return getPrecis(fullMsg, limitLen);
	}

	/**
	 * For example, a 12-character string with limit 10 becomes its first 10 characters plus "...",
	 * 13 in all; null or shorter text is returned as is.
	 */
	static String getPrecis(String fullMsg, int limitLen) {
		if (fullMsg != null && fullMsg.length() > limitLen) {
			fullMsg = fullMsg.substring(0, limitLen) + "...";
		}
		return fullMsg;
	}

	static String loadBillNoById(String billEntity, List<Long> ids) {
		return loadBillNoByCol(billEntity, ids, "id");
	}

	static String loadBillNoByCol(String billEntity, List<Long> colVals, String colName) {
		// An empty string is returned when the entity or column name is blank or there are no
		// values.
		String billNoStr = "";
		if (!StringUtils.isAnyBlank(new CharSequence[] { billEntity, colName })
				&& colVals != null && !colVals.isEmpty()) {
			MainEntityType type = MetadataServiceHelper.getDataEntityType(billEntity);
			String billNo = "billno";
			// Bill types name their own number field; other types fall back to "billno".
			if (type instanceof IBillEntityType) {
				billNo = ((IBillEntityType) type).getBillNo();
			}

			// An entity without that field yields an empty string rather than a failing query.
			if (type.findProperty(billNo) == null) {
				return billNoStr;
			}

			QFilter fs = new QFilter(colName, "in", colVals);
			StringBuilder nos = new StringBuilder();
			// The row limit equals the number of values, and try-with-resources closes the
			// DataSet.
			try (DataSet billNos = QueryServiceHelper.queryDataSet("loadBillNos", billEntity, billNo, fs.toArray(),
					null, colVals.size())) {
				int i = 0;
				int idxBillNo = billNos.getRowMeta().getFieldIndex(billNo);

				for (Row row : billNos) {
					// A comma is written only before each number after the first, in the order the
					// query returns rows.
					if (i++ != 0) {
						nos.append(',');
					}
					nos.append(row.getString(idxBillNo));
				}
			}
			billNoStr = nos.toString();
		}
		return billNoStr;
	}

}
