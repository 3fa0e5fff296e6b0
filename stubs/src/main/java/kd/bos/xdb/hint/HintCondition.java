// Stand-in for the host platform: sharding hint condition; accepted and ignored (nothing is sharded).
package kd.bos.xdb.hint;

public class HintCondition {

    public HintCondition(String field, String compare, Object value) {
    }
}
