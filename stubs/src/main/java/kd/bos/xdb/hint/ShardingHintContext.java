// Stand-in for the host platform: sharding hint scope; accepted and changes nothing (nothing is sharded).
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void setBatchShardingEnabled(boolean enabled) {
    }

    @Override
    public void close() {
    }
}
