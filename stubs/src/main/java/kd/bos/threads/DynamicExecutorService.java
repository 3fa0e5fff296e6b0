// Stand-in for the host platform: a named executor.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public interface DynamicExecutorService extends ExecutorService {
}
