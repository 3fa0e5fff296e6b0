// Stand-in for the host platform: the date column types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    public DateType(String name) {
        super(name);
    }
}
