/*
 * One method maps a source DataSet to its transformed DataSet.
 */
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

/**
 * 余额更新前对单据数据的转换。
 */
public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
