// Stand-in for the host platform: the boolean column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    public BooleanType() {
        super("Boolean");
    }
}
