// Stand-in for the host platform: marks a delivered message as consumed.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
