// Stand-in for the host platform: receives the rows a group reducer emits.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] row);
}
