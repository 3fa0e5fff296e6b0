// Stand-in for the host platform: a message for the log sink (topic and text).
package kd.bos.logging.logback.kafka;

public class KafkaMessage {
    final String topic;
    final String message;

    public KafkaMessage(String topic, String message) {
        this.topic = topic;
        this.message = message;
    }
}
