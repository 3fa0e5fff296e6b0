// Stand-in for the host platform: a DataSet grouped by key fields, summed or reduced per group.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunctionWithCollector func);
}
