// Stand-in for the host platform: sharding table manager; nothing is sharded, a table is its only shard.
package kd.bos.xdb;

public class TableManager {

    public String[] getShardingTable(String table) {
        return new String[] { table };
    }
}
