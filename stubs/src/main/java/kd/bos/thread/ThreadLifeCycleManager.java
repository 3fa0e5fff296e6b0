// Stand-in for the host platform: executors whose tasks run with the submitting thread's request context.
// Stand-in extra: isIdle() tells MQFactory.awaitIdle that no task handed to a wrapped executor is still
// waiting or running: a task counts from execute until its run ends, and one the pool rejects counts no more.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.DynamicExecutorServiceImpl;

public class ThreadLifeCycleManager {
    private static final AtomicInteger PENDING = new AtomicInteger();

    public static ExecutorService wrapExecutorService(ExecutorService es) {
        if (es instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) es;
            RejectedExecutionHandler handler = pool.getRejectedExecutionHandler();
            pool.setRejectedExecutionHandler((task, executor) -> {
                if (task instanceof CountedTask) {
                    ((CountedTask) task).end();
                }
                handler.rejectedExecution(task, executor);
            });
        }
        return new DynamicExecutorServiceImpl(es) {
            @Override
            public void execute(Runnable task) {
                super.execute(new CountedTask(wrap(task)));
            }
        };
    }

    private static Runnable wrap(final Runnable task) {
        final RequestContext ctx = RequestContext.getOrCreate();
        return () -> {
            RequestContext old = RequestContext.peek();
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(old);
            }
        };
    }

    public static boolean isIdle() {
        return PENDING.get() == 0;
    }

    private static class CountedTask implements Runnable {
        private final Runnable task;
        private final AtomicBoolean counted = new AtomicBoolean(true);

        CountedTask(Runnable task) {
            this.task = task;
            PENDING.incrementAndGet();
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                end();
            }
        }

        void end() {
            if (counted.compareAndSet(true, false)) {
                PENDING.decrementAndGet();
            }
        }
    }
}
