/*
 * A group reduce function that keeps only the rows of each group lying before the archive limits,
 * and zeroes the opening (INIT-type) amounts on every kept row except the group's first. A row
 * passes when its period is below limitPer or, for period 0, when its id is below limitId. Column
 * positions are resolved once from the row meta in the constructor and reused for every row, and
 * output rows keep the input layout.
 */
package kd.bos.bal.business.repair;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;

class CalLimitPerFunc extends ReduceGroupFunctionWithCollector {

    private RowMeta rowMeta;
    private int limitPer;
    private long limitId;
    private int idxPeriod;
    private int idxId;
    private int[] idxQty;

    CalLimitPerFunc(RowMeta rowMeta, BalanceTB bal, SpDataArchInfo info) {
        this.rowMeta = rowMeta;
        this.limitPer = info.getLimitPer();
        this.limitId = info.getLimitId();
        buildIdx(bal);
    }

    private void buildIdx(BalanceTB bal) {
        String periodCol = bal.getPeriodCol();
        this.idxPeriod = rowMeta.getFieldIndex(periodCol);
        this.idxId = rowMeta.getFieldIndex("id");

        // INIT-type columns hold the opening amounts that are zeroed on rows after the first.
        String[] qtys = bal.getColsByDataType(BizDataType.INIT).toArray(new String[0]);
        int len = qtys.length;
        this.idxQty = new int[len];
        for (int i = 0; i < len; i++) {
            this.idxQty[i] = rowMeta.getFieldIndex(qtys[i]);
        }
    }

    @Override
    public void reduce(Iterator<Row> it, Collector collector) {
        boolean firstRow = true;
        while (it.hasNext()){
            Row row = it.next();
            // Works on an array of the row's values so they can be edited before collection.
            Object[] data = RowUtil.toArray(row);
            int per = row.getInteger(idxPeriod);
            long id = row.getLong(idxId);

            // 只采集未到limitPer的数据，分组内首行之外的期初金额清零
            if (per == 0 ? id < limitId : per < limitPer){
                // firstRow refers to the first row read in the group, not the first row kept. For
                // rows with periods 5 then 3 and limitPer 4, the first row is dropped and the
                // second is kept with its opening amounts zeroed.
                if (!firstRow) {
                    reSetInitQty(data);
                }
                collector.collect(data);
            }
            // Cleared after every row, whether or not it was kept.
            firstRow = false;
        }
    }

    private void reSetInitQty(Object[] data) {
        for (int i : idxQty) {
            data[i] = BigDecimal.ZERO;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output schema is the input schema, since rows are emitted with only their values
        // changed.
        return rowMeta;
    }
}
