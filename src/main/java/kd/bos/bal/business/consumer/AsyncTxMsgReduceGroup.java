package kd.bos.bal.business.consumer;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Keeps one temporary async-info row per bill and rule: the one with the smallest FID. The other
 * FIDs of the group go comma-joined into ids_del, to be deleted.
 */
class AsyncTxMsgReduceGroup extends ReduceGroupFunctionWithCollector {

    private final RowMeta rowMeta;
    private final IdxInfo idx;

    AsyncTxMsgReduceGroup(RowMeta rowMeta, IdxInfo idx) {
        this.rowMeta = rowMeta;
        this.idx = idx;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector collector) {
        Object[] keep = null;
        StringBuilder idsDel = new StringBuilder();
        while (rows.hasNext()) {
            Object[] data = RowUtil.toArray(rows.next());
            Object[] drop = data;
            if (keep == null || ((Number) data[idx.idIdx]).longValue() < ((Number) keep[idx.idIdx]).longValue()) {
                drop = keep;
                keep = data;
            }
            if (drop != null) {
                idsDel.append(idsDel.length() == 0 ? "" : ",").append(((Number) drop[idx.idIdx]).longValue());
            }
        }
        if (keep != null) {
            keep[idx.idsDelIdx] = idsDel.toString();
            collector.collect(keep);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
