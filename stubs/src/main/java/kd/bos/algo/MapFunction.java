// Stand-in for the host platform: row-by-row transformation for DataSet.map.
package kd.bos.algo;

public abstract class MapFunction {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
