/*
 * Creates and caches named thread pools for balance work, keyed by a string that may carry a task
 * type, lock name or the current account id. getExecutor builds each ThreadPoolExecutor once per
 * key, records the raw executor in POOL_CACHE for showStatus, and hands out a
 * DynamicExecutorService wrapper kept in EXEC_SERS. Sizes, queue capacity and rejection policy are
 * fixed by the first call for a key; later calls with other sizes get the existing pool. The other
 * pool falls back to running a task on the caller's thread when it rejects it.
 */
package kd.bos.bal.common;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.DynamicExecutorService;
import kd.bos.threads.impl.DynamicExecutorServiceImpl;

public class BalPoolUtil {
	public final static int REJECTED_TYPE_ABORT = 0;
	public final static int REJECTED_TYPE_DISCARD = 1;
	private final static String POOL_UPDATE = "BalPool_update";
	private final static String POOL_CHECK = "BalPool_check";
	private final static String POOL_OTHER = "BalPool_other";
	private static final String POOL_NOTIFY = "BalPool_notify";
	private static final String POOL_MOVE_AQ = "BalPool_moveAq";

	private final static int MAX_POOL_SIZE = 32;
	/**
	 * Both maps share the same keys: EXEC_SERS holds the wrappers handed out, POOL_CACHE the
	 * underlying executors used only to read statistics.
	 */
	private final static Map<String, DynamicExecutorService> EXEC_SERS = new ConcurrentHashMap<>(8);
	private final static Map<String, ThreadPoolExecutor> POOL_CACHE = new ConcurrentHashMap<>(8);

	public static String showStatus(String poolName) {
		StringBuilder msg = new StringBuilder();
		POOL_CACHE.forEach((name, executor) -> {
			// A null poolName reports every pool, one line each.
			if (poolName == null || poolName.equals(name)) {
				msg.append(String.format(
						"BalPoolName=%s, ActiveCount=%s, PoolSize=%s, TaskCount=%s, CompletedTaskCount=%s", name,
						executor.getActiveCount(), executor.getPoolSize(), executor.getTaskCount(),
						executor.getCompletedTaskCount())).append("\n");
			}
		});
		return msg.toString();
	}

	private static DynamicExecutorService getExecutor(String poolKey, int corePoolSize, int maxPoolSize, int queueSize,
			int rejectedType) {
		// Lock-free read first; the synchronized computeIfAbsent guarantees a single executor is
		// built per key even under concurrent first calls.
		DynamicExecutorService pool = EXEC_SERS.get(poolKey);
		if (pool == null) {
			synchronized (EXEC_SERS) {
				pool = EXEC_SERS.computeIfAbsent(poolKey, (key) -> {
					// A queueSize of 0 or less uses a SynchronousQueue, so tasks go straight to a
					// thread and are rejected once maxPoolSize threads are busy; a positive size
					// uses a bounded queue, and threads beyond the core count start only after
					// that queue is full.
					ThreadPoolExecutor tempPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS,
							queueSize > 0 ? new LinkedBlockingQueue<>(queueSize) : new SynchronousQueue<>(),
							new ThreadFactory() {
								private final AtomicInteger atomicInteger = new AtomicInteger(0);

								@Override
								public Thread newThread(Runnable r) {
									// Threads are named poolKey-1, poolKey-2 and so on.
									return new Thread(r, poolKey + '-' + atomicInteger.incrementAndGet());
								}
							}, getRejectedExecutionHandler(rejectedType));
					// Core threads also expire after 60 idle seconds, so an idle pool shrinks to
					// no threads.
					tempPool.allowCoreThreadTimeOut(true);
					POOL_CACHE.put(poolKey, tempPool);
					return new DynamicExecutorServiceImpl(ThreadLifeCycleManager.wrapExecutorService(tempPool));
				});
			}
		}
		return pool;
	}

	private static RejectedExecutionHandler getRejectedExecutionHandler(int type) {
		switch (type) {
		case REJECTED_TYPE_ABORT:
			return (task, executor) -> {
				// Abort throws, which lets executeByOtherExecutor and submitByOtherExecutor fall
				// back to running inline; discard, and any unknown type, drops the task silently.
				throw new RejectedExecutionException();
			};
		case REJECTED_TYPE_DISCARD:
		default:
			return (task, executor) -> {
			};
		}
	}

	public static DynamicExecutorService getUpdateExecutor() {
		// Core 0 with a direct handoff queue: up to 32 tasks run at once, and a 33rd concurrent
		// submission is rejected with an exception.
		return getExecutor(POOL_UPDATE, 0, MAX_POOL_SIZE, 0, REJECTED_TYPE_ABORT);
	}

	public static DynamicExecutorService getUpdateExecutor(final String taskType, final int corePoolSize,
														   final int maxPoolSize, final int queueSize, final boolean useAccId) {
		String poolKey = POOL_UPDATE + '_' + taskType;
		if (useAccId) {
			// With useAccId each account gets its own pool, keyed as BalPool_update_, the task
			// type, then the account id.
			poolKey += '_' + RequestContext.getOrCreate().getAccountId();
		}
		return getExecutor(poolKey, corePoolSize, maxPoolSize, queueSize, REJECTED_TYPE_ABORT);
	}

	private static DynamicExecutorService getOtherExecutor() {
		return getExecutor(POOL_OTHER, 8, 8, 256, REJECTED_TYPE_ABORT);
	}

	public static <T> Future<T> submitByOtherExecutor(Callable<T> task) {
		final DynamicExecutorService executor = getOtherExecutor();
		try {
			return executor.submit(task);
		} catch (RejectedExecutionException e) {
			// Caller-runs fallback: the task executes synchronously on this thread and comes back
			// as an already completed FutureTask, whose get returns the result or rethrows the
			// task's failure wrapped in ExecutionException.
			FutureTask<T> futureTask = new FutureTask<>(task);
			futureTask.run();
			return futureTask;
		}
	}

	public static void executeByOtherExecutor(Runnable task) {
		final DynamicExecutorService executor = getOtherExecutor();
		try {
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			// Here the task runs on the caller's thread, so its exceptions reach the caller
			// directly.
			task.run();
		}
	}

	public static DynamicExecutorService getCheckExecutor() {
		return getExecutor(POOL_CHECK, 8, 8, 5120, REJECTED_TYPE_ABORT);
	}

	public static DynamicExecutorService getNotifyExecutor() {
		return getExecutor(POOL_NOTIFY, 4, 20, 256, REJECTED_TYPE_ABORT);
	}

	public static DynamicExecutorService getNotifyExecutor(final String lock, final boolean useAccId) {
		String poolKey = POOL_NOTIFY + '_' + lock;
		if (useAccId) {
			poolKey += '_' + RequestContext.getOrCreate().getAccountId();
		}
		// One thread, one queue slot and discard: while one task runs and one waits, further
		// submissions for the same lock are dropped, leaving at most one pending run per key.
		return getExecutor(poolKey, 1, 1, 1, REJECTED_TYPE_DISCARD);
	}

	public static DynamicExecutorService getMoveAqExecutor() {
		return getExecutor(POOL_MOVE_AQ, 10, 10, 64, REJECTED_TYPE_ABORT);
	}

	public static DynamicExecutorService getMoveAqExecutorByAcc() {
		// A separate 4-thread pool per account, independent of the shared 10-thread pool above.
		final String key = POOL_MOVE_AQ + '_' + RequestContext.getOrCreate().getAccountId();
		return getExecutor(key, 4, 4, 64, REJECTED_TYPE_ABORT);
	}
}
