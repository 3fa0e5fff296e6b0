// Stand-in for the host platform: the log sink's bounded in-process queue.
package kd.bos.logging.logback.kafka;

import java.util.concurrent.LinkedBlockingQueue;

public class KafkaBlockingQueue {
    private static final LinkedBlockingQueue<KafkaMessage> QUEUE = new LinkedBlockingQueue<>(10000);

    public static boolean offer(KafkaMessage msg) {
        return QUEUE.offer(msg);
    }
}
