/*
 * Lists the MQ layer's error codes, each holding a String.format pattern with one %s slot that
 * KDException fills from its arguments.
 */
package kd.bos.exception;

/**
 * Error codes of the MQ connection layer. Each carries the message that a {@link KDException}
 * formats with its arguments.
 */
public enum BosErrorCode {
    rabbitmqConfiguration("RabbitMQ configuration error: %s"),
    mqServerConfiguration("MQ server configuration error: %s");

    private final String message;

    BosErrorCode(String message) {
        this.message = message;
    }

    /**
     * Package-private, so only kd.bos.exception classes format codes; arguments beyond the single
     * %s are ignored.
     */
    String format(Object... args) {
        return String.format(message, args);
    }
}
