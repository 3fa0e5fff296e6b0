// Stand-in for the host platform: a single-pass set of rows; every transformation returns a new DataSet.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    int count(String field, boolean distinct);

    DataSet copy();

    DataSet distinct();

    DataSet filter(String expr);

    DataSet filter(FilterFunction func);

    DataSet select(String... exprs);

    DataSet addField(String expr, String name);

    DataSet addFields(String[] exprs, String[] names);

    DataSet addNullField(String... names);

    DataSet updateFields(String[] names, String[] exprs);

    DataSet orderBy(String[] items);

    DataSet union(DataSet... others);

    DataSet map(MapFunction func);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet fullJoin(DataSet right);

    @Override
    void close();
}
