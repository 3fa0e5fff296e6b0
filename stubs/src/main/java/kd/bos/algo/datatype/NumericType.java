// Stand-in for the host platform: the numeric column types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NumericType extends DataType {

    public NumericType(String name) {
        super(name);
    }
}
