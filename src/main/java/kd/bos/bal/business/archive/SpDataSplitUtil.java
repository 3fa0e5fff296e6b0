/*
 * Reads and writes the split point records in bal_spdata_split_point, one for each balance.
 * getSpDataArchInfos maps each requested balance name to its data type and ID point.
 * addOrUpdateLimitId stores a parent task's point and only ever moves it forward.
 */
package kd.bos.bal.business.archive;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SpDataSplitUtil {
    private static final String BAL_SPDATA_SPLIT_POINT = "bal_spdata_split_point";

    /**
     * Returns null when no record exists for the name.
     */
    static SpDataArchInfo getSpDataArchInfo(String name) {
        return getSpDataArchInfos(Collections.singletonList(name)).get(name);
    }

    static Map<String, SpDataArchInfo> getSpDataArchInfos(Collection<String> balNames) {
        if (balNames == null || balNames.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, SpDataArchInfo> infos = new HashMap<>(4);
        QFilter fs = new QFilter("bal", "in", balNames);
        // Rows come ordered by idpoint descending and a later put replaces an earlier one, so if a
        // balance has several rows the one with the lowest idpoint is kept; at most twice as many
        // rows as names are read.
        try (DataSet datas = QueryServiceHelper.queryDataSet("getSpDataArchInfo", BAL_SPDATA_SPLIT_POINT, "bal, spdatatype, idpoint", fs.toArray(), "idpoint desc", balNames.size() * 2)) {
            for (Row data : datas) {
                String bal = data.getString("bal");
                long limitId = data.getLong("idpoint");
                infos.put(bal, new SpDataArchInfo(data.getString("spdatatype"), limitId));
            }
        }
        return infos;
    }

    static long addOrUpdateLimitId(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        Date timePoint = parentTask.getDate("timepoint");
        long idPoint = parentTask.getLong("idpoint");
        String spDataType = parentTask.getString("spdatatype");
        QFilter fs = new QFilter("bal", "=", balName);
        DynamicObject info = BusinessDataServiceHelper.loadSingle(BAL_SPDATA_SPLIT_POINT, fs.toArray());
        // Saves only when there is no record or the stored point is not above the new one; e.g.
        // stored 500 and new 400 leave the record untouched, yet 400 is still returned.
        if (info == null || info.getLong("idpoint") <= idPoint) {
            if (info == null) {
                info = BusinessDataServiceHelper.newDynamicObject(BAL_SPDATA_SPLIT_POINT);
                info.set("bal", balName);
                info.set("spdatatype", spDataType);
            }
            info.set("modifier", RequestContext.getOrCreate().getCurrUserId());
            info.set("idpoint", idPoint);
            info.set("timepoint", timePoint);
            // On an existing record the data type is overwritten only in period mode; a new record
            // already got its type above.
            if (SpDataArchInfo.ARCH_BY_PERIOD.equals(spDataType)) {
                info.set("spdatatype", spDataType);
            }
            try (TXHandle tx = TX.requiresNew("addOrUpdateLimitId")) {
                SaveServiceHelper.save(new DynamicObject[]{info});
            }
        }
        return idPoint;
    }

}
