// Stand-in for the host platform: executors whose tasks run with the submitting thread's request context.
// Stand-in extra: isIdle() tells MQFactory.awaitIdle whether any wrapped pool still has queued or running tasks.
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.DynamicExecutorServiceImpl;

public class ThreadLifeCycleManager {
    private static final List<ThreadPoolExecutor> POOLS = new CopyOnWriteArrayList<>();

    public static ExecutorService wrapExecutorService(ExecutorService es) {
        if (es instanceof ThreadPoolExecutor) {
            POOLS.add((ThreadPoolExecutor) es);
        }
        return new DynamicExecutorServiceImpl(es) {
            @Override
            public void execute(Runnable task) {
                super.execute(wrap(task));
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
        for (ThreadPoolExecutor pool : POOLS) {
            if (!pool.getQueue().isEmpty() || pool.getActiveCount() > 0) {
                return false;
            }
        }
        return true;
    }
}
