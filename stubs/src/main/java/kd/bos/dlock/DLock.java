// Stand-in for the host platform: a non-blocking lock per key, exclusive across the threads of this JVM.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }
}
