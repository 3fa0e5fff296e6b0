// Stand-in for the host platform: the log sink's queue; each message is handed on to the log at once (INFO) and not kept.
package kd.bos.logging.logback.kafka;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaBlockingQueue {
    private static final Logger LOG = Logger.getLogger(KafkaBlockingQueue.class.getName());

    public static boolean offer(KafkaMessage msg) {
        LOG.log(Level.INFO, "{0}: {1}", new Object[] {msg.topic, msg.message});
        return true;
    }
}
