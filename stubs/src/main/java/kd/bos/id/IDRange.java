// Stand-in for the host platform: inclusive range of global ids.
package kd.bos.id;

public class IDRange {

    private final long minId;
    private final long maxId;

    IDRange(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public long getMaxId() {
        return maxId;
    }
}
