// Stand-in for the host platform: sharding configuration; no table is sharded.
package kd.bos.xdb;

public class XDBConfig {

    public static TableManager getTableManager() {
        return new TableManager();
    }
}
