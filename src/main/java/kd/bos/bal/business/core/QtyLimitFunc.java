/*
 * Checks each row of a dataset against a symmetric quantity bound and passes rows through
 * unchanged under the same row meta. The constructor turns column names into field indexes.
 * setQtyLimit must run before map, because map compares against both bounds.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

class QtyLimitFunc extends MapFunction {

    protected RowMeta rowMeta;

    protected int[] qtyIdxs;

    private BigDecimal maxQty;

    private BigDecimal minQty;

    QtyLimitFunc(RowMeta rowMeta, Collection<String> cols) {
        this.rowMeta = rowMeta;

        qtyIdxs = new int[cols.size()];

        int i = 0;
        for (String col : cols) {
            qtyIdxs[i++] = rowMeta.getFieldIndex(col, false);
        }
    }

    QtyLimitFunc setQtyLimit(BigDecimal limit) {
        maxQty = limit;
        // Mirroring the limit gives an open interval, e.g. a limit of 100 accepts 99.9 and -99.9
        // but rejects 100 and -100.
        minQty = limit.negate();
        return this;
    }

    @Override
    public Object[] map(Row row) {
        // The row is copied before checking so that it is returned as-is when every column passes.
        Object[] result = RowUtil.toArray(row);
        for (int idx : qtyIdxs) {
            BigDecimal qty = row.getBigDecimal(idx);
            // quantities must lie strictly inside (minQty, maxQty)
            if (qty.compareTo(maxQty) >= 0 || qty.compareTo(minQty) <= 0) {
                // The two placeholders are filled with the current bounds.
                String msg = ResManager.loadKDString("测试数据的数量字段值请控制在({0},{1})区间，超过限定的数据可能引起数据库存储异常，请修改数量后重试。", "BAL-E-0001",
                    "bos-biz-balance", new Object[]{minQty, maxQty});
                throw new KDBizException(msg);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
