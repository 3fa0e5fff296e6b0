// Stand-in for the host platform: publishes messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message, String partitionKey);

    void close();
}
