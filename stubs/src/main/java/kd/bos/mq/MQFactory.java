// Stand-in for the host platform: in-process message queues. Each queue has one delivery thread (so messages keep
// their order) that hands them, with the publisher's request context, to the consumer class bound to the queue by
// the classpath file bal-queues.properties (queue name = consumer class). On the wire a String stays as it is,
// a fastjson value becomes its JSON text and other objects travel as a serialised copy. A message that is not
// acked is delivered again (resend = true), at most 3 times in all. A queue without a consumer drops its messages.
// Stand-in extra: awaitIdle(timeoutMillis) waits until no message and no pooled task is queued or running.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.thread.ThreadLifeCycleManager;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, ExecutorService> QUEUES = new ConcurrentHashMap<>();
    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    private static final Properties BINDINGS = new Properties();

    static {
        try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("bal-queues.properties")) {
            if (in != null) {
                BINDINGS.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createPartitionPublisher(String region, final String queue, PartitionStrategy strategy) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message, String partitionKey) {
                send(queue, toWire(message), String.valueOf(IDS.incrementAndGet()), 1);
            }

            @Override
            public void close() {
            }
        };
    }

    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int idleChecks = 0;
        try {
            while (idleChecks < 3) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                idleChecks = ThreadLifeCycleManager.isIdle() ? idleChecks + 1 : 0;
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    private static void send(final String queue, final Object msg, final String id, final int delivery) {
        final String consumerClass = BINDINGS.getProperty(queue);
        if (consumerClass == null) {
            LOG.warn("no consumer bound to queue {}, message dropped: {}", queue, msg);
            return;
        }
        ExecutorService exec = QUEUES.computeIfAbsent(queue, q -> ThreadLifeCycleManager.wrapExecutorService(
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "mq-" + q);
                    t.setDaemon(true);
                    return t;
                })));
        exec.execute(() -> {
            final boolean[] acked = new boolean[1];
            try {
                consumer(queue, consumerClass).onMessage(msg, id, delivery > 1, messageId -> acked[0] = true);
            } catch (Throwable t) {
                LOG.error("consumer of queue " + queue + " failed on message " + id, t);
            }
            if (!acked[0] && delivery < 3) {
                send(queue, msg, id, delivery + 1);
            }
        });
    }

    private static MessageConsumer consumer(String queue, String className) {
        return CONSUMERS.computeIfAbsent(queue, q -> {
            try {
                return (MessageConsumer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create consumer " + className + " of queue " + q, e);
            }
        });
    }

    private static Object toWire(Object msg) {
        if (msg == null || msg instanceof String) {
            return msg;
        }
        if (msg instanceof JSON) {
            return ((JSON) msg).toJSONString();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(msg);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("message cannot be sent: " + msg, e);
        }
    }
}
