/*
 * Lower-cases the FSPARSECOL values in T_BAL_SPARSE_SEQ on the meta route. doUpdate reads every
 * row and queues only those whose value changes under English lower-casing. The queued rows are
 * written in one batch inside a new transaction. Null values are skipped, and nothing is written
 * when no row needs a change.
 */
package kd.bos.bal.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BalSparseSeqUpgrade implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		doUpdate();
		return new UpgradeResult();
	}

	public void doUpdate() {
		try (DataSet datas = DBUtil.queryDataSet("BalSparseSeqUpgrade", 
			DBRoute.meta, "SELECT FID,FSPARSECOL FROM T_BAL_SPARSE_SEQ")) {
			List<Object[]> params = new ArrayList<>(32);
			for (Row data : datas) {
				String col = data.getString("FSPARSECOL");
				if (col == null) {
					continue;
				}
				String lowerCaseCol = col.toLowerCase(Locale.ENGLISH);
				// E.g. "FQty" becomes "fqty" and is queued, while "fqty" is unchanged and left
				// alone.
				if (!col.equals(lowerCaseCol)) {
					params.add(new Object[] {lowerCaseCol, data.getLong("FID")});
				}
			}
			if (params.isEmpty()) {
				return;
			}
			try (TXHandle tx = TX.requiresNew("BalSparseSeqUpgrade")) {
				DBUtil.executeBatch(DBRoute.meta, "UPDATE T_BAL_SPARSE_SEQ SET FSPARSECOL = ? WHERE FID = ? ", params);
			}
		}
	}

}
