package kd.bos.thread;

import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Takes charge of the life cycle of the platform's thread pools.
 */
public class ThreadLifeCycleManager {
    private static Logger logger = Logger.getLogger(ThreadLifeCycleManager.class);

    /**
     * Returns the pool to use; it is shut down when the process exits.
     */
    public static ExecutorService wrapExecutorService(ExecutorService es) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("shutting down executor service " + es);
            es.shutdownNow();
        }, "ThreadLifeCycleManager-shutdown"));
        return es;
    }
}
