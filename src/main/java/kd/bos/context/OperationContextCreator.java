/*
 * Hands each thread its own OperationContext, created on that thread's first getOrCreateForMq call
 * and reused by every later call on that thread.
 */
package kd.bos.context;

/**
 * Keeps one operation context per thread.
 */
public class OperationContextCreator {
    private static final ThreadLocal<OperationContext> CONTEXT = ThreadLocal.withInitial(OperationContext::new);

    /**
     * The calling thread's context, created on its first call.
     */
    public static OperationContext getOrCreateForMq() {
        return CONTEXT.get();
    }
}
