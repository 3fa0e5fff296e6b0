/*
 * Archives balance rows whose occupation columns are all zero. Each row's split columns are
 * written to a side table as a Base64 string of a gzip-compressed JSON array, and then the row is
 * deleted. The column list is versioned in bal_record_split_ver: applyVer4ColList makes sure the
 * balance's current list has a version number, and archiveZeroRecord stores that number as the
 * first element of every array. Loading reverses this: loadBalBackRecordByKeycol reads side-table
 * rows, decompresses them, looks up the column list for the stored version through a per-account
 * cache, and rebuilds new balance objects keyed by keycol.
 */
package kd.bos.bal.business.archive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/** 不常更新字段分表工具类 */
class RecordSplitUtil {
    // key = accountId + "_" + balName; value = {key = ver; value = colList}
    private static final Map<String, ConcurrentHashMap<Integer, List<String>>> VER_CACHE = new ConcurrentHashMap<>();

    static List<String> queryColList(String balName, int ver) {

        // The account id is part of the key, so two accounts with the same balance name never
        // share cached column lists.
        String key = RequestContext.getOrCreate().getAccountId() + "_" + balName;
        Map<Integer, List<String>> cacheItem = VER_CACHE.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        List<String> colList = cacheItem.get(ver);
        // On a miss the database is queried every time until a non-empty list is found, so a
        // version saved later is still picked up.
        if (colList == null) {
            colList = queryColListFromDB(balName, ver);
            // Once more than 100 versions are held, the next miss empties the whole map before the
            // new entry is added.
            if (cacheItem.size() > 100) {
                cacheItem.clear();  // 简单的防止大量不同的版本叠加时导致缓存过大
            }
            if (!colList.isEmpty()) {
                // 只允许放入不为空的colList，防止被击穿
                cacheItem.put(ver, colList);
            }
        }
        return colList;
    }

    /**
     * Reads the single version row for this balance and version; when there is no row, or its
     * col_tag is blank, the result is an empty list.
     */
    private static List<String> queryColListFromDB(String balName, int ver) {
        QFilter fs = new QFilter("ver", "=", ver).and("bal", "=", balName);
        DynamicObject info = QueryServiceHelper.queryOne("bal_record_split_ver", "col_tag", fs.toArray());
        if (info != null) {
            String cols = info.getString("col_tag");
            return buildCols(cols);
        }
        return Collections.emptyList();
    }

    private static List<String> buildCols(String cols) {
        // For example, "qty,amount" gives [qty, amount]. The list is unmodifiable because it may
        // be cached and shared between threads.
        if (StringUtils.isNotBlank(cols)) {
            String[] colArr = cols.split(",");
            List<String> colList = new ArrayList<>(colArr.length);
            for (String col : colArr) {
                colList.add(col);
            }
            return Collections.unmodifiableList(colList);
        }
        return Collections.emptyList();
    }

    /**
     * The synchronized keyword serializes callers within this JVM, and the DLock serializes them
     * across nodes. When tryLock fails the method returns -1 and writes nothing. For example, if
     * the latest row is version 3 with "qty,amount" and the balance now lists qty,amount,price,
     * version 4 is saved and returned; if the lists match, 3 is returned unchanged.
     */
    static synchronized int applyVer4ColList(String balName) {

        try (DLock lock = DLock.create("Bal_applyVer4ColList_" + balName)) {

            if (lock.tryLock()) {
                BalanceTB bal = BalanceTB.getBalanceTB(balName);
                QFilter fs = new QFilter("bal", "=", balName);
                DynamicObjectCollection datas = QueryServiceHelper.query("applyVer4ColList",
                        "bal_record_split_ver", "ver,col_tag", fs.toArray(), "ver desc");
                int ver = 1;  // 默认从1开始
                if (datas != null && !datas.isEmpty()) {
                    DynamicObject info = datas.get(0);
                    ver = info.getInt("ver");
                    List<String> colList = buildCols(info.getString("col_tag"));
                    if (!checkColList(colList, bal.getColList4RecordSplit())) {
                        ver++;
                        addVerInfo(ver, bal);
                    }
                    return ver;
                }
                // 首次初始化
                addVerInfo(ver, bal);
                return ver;
            }
        }
        return -1;
    }

    /**
     * The comparison is order-sensitive because each JSON array position maps to a column by
     * index: [a,b] against [b,a] returns false.
     */
    static boolean checkColList(List<String> taskColList, List<String> balColList) {
        if (taskColList.size() != balColList.size()) {
            return false;
        }
        int len = taskColList.size();
        for (int i = 0; i < len; i++) {
            if (!taskColList.get(i).equals(balColList.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static void addVerInfo(int ver, BalanceTB bal) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bal_record_split_ver");
        info.set("ver", ver);
        info.set("bal", bal.getName());
        info.set("createdate", new Date());
        info.set("creater", RequestContext.getOrCreate().getCurrUserId());
        info.set("col_tag", String.join(",", bal.getColList4RecordSplit()));
        // The version row is saved in its own new transaction, so it commits independently of any
        // transaction the caller holds.
        try (TXHandle tx = TX.requiresNew("addVerInfo")) {
            SaveServiceHelper.save(new DynamicObject[] {info});
        }
    }

    // 将 row 数据转为 json 后压缩为 base64 字符串
    static String zipRecordByRow(Row balData, List<String> sortCols, int ver) throws IOException {
        // Produces [ver, v1, ..., vn], with the values in the order of sortCols.
        String jsonStr = toJsonRecord(balData, sortCols, ver);
        return zipRecord(jsonStr);
    }

    private static String zipRecord(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes("UTF-8"));
            // Closing writes the gzip trailer; reading the buffer before this would give an
            // incomplete stream.
            gzip.close();
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    // 将 base64压缩过的字符串解压缩为 json字符串
    static String unZipRecord(String base64Str) throws IOException {
        // Invalid Base64 makes the decoder throw IllegalArgumentException rather than IOException.
        // reBuildRecord catches both.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(base64Str));
                GZIPInputStream zipIn = new GZIPInputStream(in);) {
            byte[] bytes = new byte[1024];
            int len;
            // Copies the data in 1024-byte chunks until read returns -1, then decodes the
            // collected bytes as UTF-8.
            while ((len = zipIn.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            return out.toString("UTF-8");
        }
    }

    private static String toJsonRecord(Row balData, List<String> sortCols, int ver) {

        // Slot 0 holds the version and slots 1..n hold the column values. For example, columns
        // [qty, amount] with version 3 give JSON such as [3,10,5.5].
        Object[] vals = new Object[sortCols.size() + 1];
        vals[0] = ver;  // 保存 ver，方便后续解析
        for (int i = 0; i < sortCols.size(); i++) {
            vals[i + 1] = balData.get(sortCols.get(i));
        }

        return JSON.toJSONString(vals);
    }

    /**
     * Only rows among balIds whose occupation columns are all zero are archived. Each side-table
     * write and each deletion of a balance row happens in one new transaction; any failure rolls
     * all of it back and is logged, not thrown.
     */
    static void archiveZeroRecord(int ver, BalanceTB bal, List<Long> balIds, boolean isAutoRepair) {

        if (isAutoRepair) {
            // The repair runs before the query, so the zero filter sees whatever the repair wrote.
            BalRepairManager.repairSpDataSumBal(bal, balIds);
        }

        QFilter fs = buildFs4ArchiveZeroRecord(bal, balIds);
        List<String> colList = bal.getColList4RecordSplit();
        List<Object[]> params = new ArrayList<>(balIds.size());
        List<Object> ids = new ArrayList<>(balIds.size());
        try (DataSet balDatas = QueryServiceHelper.queryDataSet("archiveZeroRecord", bal.getName(),
                "keycol,id," + String.join(",", colList), fs.toArray(), null)) {
            for (Row balData : balDatas) {
                buildParams(params, ids, balData, colList, ver);
            }
        }

        // Nothing matched, or every row failed to compress, so no transaction is opened.
        if (params.isEmpty() || ids.isEmpty()) {
            return;
        }

        List<Object[]> keycols = new ArrayList<>(params.size());
        for (Object[] param : params) {
            keycols.add(new Object[] {param[0]});
        }

        try (TXHandle tx = TX.requiresNew("archiveZeroRecord")) {
            try {
                // Existing side-table rows for each keycol are deleted before the insert, so a
                // keycol archived again is left with one backup row.
                DB.executeBatch(bal.getDbRoute(), "DELETE FROM " + bal.getColBackTb() + " WHERE FKEYCOL = ?", keycols);
                DB.executeBatch(bal.getDbRoute(),
                        "INSERT INTO " + bal.getColBackTb() + " (FKEYCOL,FID,FCOLBACK) VALUES (?,?,?)", params);
                // The balance rows are deleted last, inside the same transaction, so a failed
                // insert never loses a row.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(bal.getName()), ids.toArray());
            } catch (Throwable ex) {
                // 出错时回滚并记录错误，不向外抛出
                tx.markRollback();
                BalLogUtil.saveError("RecordSplitUtil", "keycols.size=" + keycols.size(), "archiveZeroRecord", ex);
            }
        }
    }

    /**
     * Adds to params and ids together. A row whose compression throws IOException is logged and
     * skipped in both lists, so that row is neither backed up nor deleted.
     */
    private static void buildParams(List<Object[]> params, List<Object> ids, Row balData, List<String> colList,
            int ver) {
        try {
            long id = balData.getLong("id");
            String backInfo = zipRecordByRow(balData, colList, ver);
            params.add(new Object[] {balData.getString("keycol"), id, backInfo});
            ids.add(id);
        } catch (IOException e) {
            BalLogUtil.error("RecordSplitTaskHandle.buildParams error: balData = " + balData, e);
        }
    }

    static Map<String, DynamicObject> loadBalBackRecordByKeycol(BalanceTB bal, Collection<String> keys) {
        // The keys become an IN-style condition on FKEYCOL, built by QFUtil.
        String filter = " FKEYCOL " + QFUtil.getIdsFilter(keys, true);
        return loadBalBackRecord(bal, filter);
    }

    /**
     * Each side-table row becomes a new, unsaved balance object. When the balance has a
     * modify-time column, it is set to the epoch (Date(0)). Rows that fail to rebuild are left
     * out, and if a keycol appears twice the later row replaces the earlier one.
     */
    private static Map<String, DynamicObject> loadBalBackRecord(BalanceTB bal, String filter) {
        Map<String, DynamicObject> reBuildRecords = new HashMap<>();
        String modifyTimeCol = bal.getModifyTimeCol();
        Date initDate = new Date(0);
        try (DataSet infos = DB.queryDataSet("loadBalBackRecord", bal.getDbRoute(),
                "SELECT FKEYCOL,FID,FCOLBACK FROM " + bal.getColBackTb() + " WHERE " + filter)) {

            RowMeta rowMeta = infos.getRowMeta();
            int idxKey = rowMeta.getFieldIndex("FKEYCOL");
            int idxId = rowMeta.getFieldIndex("FID");
            int idxCol = rowMeta.getFieldIndex("FCOLBACK");

            String balName = bal.getName();
            for (Row info : infos) {
                DynamicObject balRecord = BusinessDataServiceHelper.newDynamicObject(balName);
                if (modifyTimeCol != null) {
                    balRecord.set(modifyTimeCol, initDate);
                }

                String keyCol = info.getString(idxKey);
                balRecord.set("keycol", keyCol);
                balRecord.set("id", info.getLong(idxId));

                if (reBuildRecord(balName, balRecord, info.getString(idxCol))) {
                    reBuildRecords.put(keyCol, balRecord);
                }
            }
        }
        return reBuildRecords;
    }

    /**
     * 解压并解析 colBackInfo，将各字段值写入 balRecord
     *
     * @return 解析成功返回 true，否则返回 false
     */
    private static boolean reBuildRecord(String balName, DynamicObject balRecord, String colBackInfo) {
        // Array slot i+1 is written to column i of the list for the stored version. An array
        // shorter than the list throws, which is caught here and returns false. An unknown version
        // yields an empty list, so no fields are set but true is still returned.
        try {
            String jsonData = unZipRecord(colBackInfo);
            JSONArray vals = JSON.parseArray(jsonData);
            int ver = vals.getIntValue(0);
            List<String> colList = queryColList(balName, ver);
            for (int i = 0; i < colList.size(); i++) {
                String col = colList.get(i);
                Object val = vals.get(i + 1);
                balRecord.set(col, val);
            }
            return true;
        } catch (Exception e) {
            BalLogUtil.error("unZipRecord error: balName=" + balName + ", keycol=" + balRecord.getString("keycol")
                    + ", colBackInfo=" + colBackInfo, e);
            return false;
        }
    }

    /**
     * Adds an equals-zero condition for every occupation column, so a row matches only when all of
     * them are 0; returns null when the balance has no occupation columns.
     */
    static QFilter buildOccQtyFs(BalanceTB bal) {
        QFilter fs = null;
        Set<String> occCols = bal.getOccCols();
        for (String occCol : occCols) {
            fs = fs == null ? new QFilter(occCol, "=", 0) : fs.and(occCol, "=", 0);
        }
        return fs;
    }

    /** 构建归档列 筛选 */
    private static QFilter buildFs4ArchiveZeroRecord(BalanceTB bal, List<Long> balIds) {
        // The filter starts from the given ids, and an equals-zero condition is applied for each
        // occupation column.
        QFilter fs = new QFilter("id", "in", balIds);
        Set<String> occCols = bal.getOccCols();
        for (String occCol : occCols) {
            fs.and(occCol, "=", 0);
        }
        return fs;
    }

}
