package kd.bos.context;

/**
 * The context of the operations that one thread runs.
 */
public class OperationContext {
}
