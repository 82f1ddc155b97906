/*
 * Registers one JVM shutdown hook per wrapped pool, calling shutdownNow, which interrupts running
 * tasks; the same pool is returned unchanged.
 */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

/**
 * Takes charge of the life cycle of the platform's thread pools.
 */
public class ThreadLifeCycleManager {
    /**
     * Returns the pool to use; it is shut down when the process exits.
     */
    public static ExecutorService wrapExecutorService(ExecutorService es) {
        Runtime.getRuntime().addShutdownHook(new Thread(es::shutdownNow, "ThreadLifeCycleManager-shutdown"));
        return es;
    }
}
