// Stand-in for the host platform: how a publisher partitions messages (by the key given to publish).
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
