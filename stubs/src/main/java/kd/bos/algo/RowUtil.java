// Stand-in for the host platform: copies a row's values into a new array.
package kd.bos.algo;

public class RowUtil {

    public static Object[] toArray(Row row) {
        return ((MemDataSet.MemRow) row).values().clone();
    }
}
