/*
 * Runs one round trip through RabbitmqFactory: it loads the settings text from the file named by
 * the first argument, connects, declares a queue, consumes from it with automatic acknowledgement,
 * publishes one message and prints what the consumer reported. The consumer hands its text back to
 * main through a one-slot blocking queue. That queue is the only state the delivery thread and
 * main share.
 */
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * Reads the server settings from a properties file into mq.server, publishes a message to a queue
 * and prints it as a consumer receives it, with the thread that received it.
 */
public class RabbitmqExample {
    public static void main(String[] args) throws Exception {
        // ISO-8859-1 maps every byte to one char, so any file content reads without a decoding
        // error.
        System.setProperty("mq.server", new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.ISO_8859_1));
        Connection connection = RabbitmqFactory.getConnection("mq.server");
        Channel channel = connection.createChannel();
        // With no arguments the broker names the queue, and the queue is exclusive to this
        // connection and deleted automatically.
        String queue = channel.queueDeclare().getQueue();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        channel.basicConsume(queue, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                received.add("received \"" + new String(body, StandardCharsets.UTF_8) + "\" on " + Thread.currentThread().getName());
            }
        });
        channel.basicPublish("", queue, null, "hello from RabbitmqFactory".getBytes(StandardCharsets.UTF_8));
        // poll returns null if no delivery arrives within ten seconds, so "null" is printed then.
        System.out.println(received.poll(10, TimeUnit.SECONDS));
        connection.close();
        // The dispatch pool's threads keep the JVM alive; exiting runs its shutdown hook.
        System.exit(0);
    }
}
