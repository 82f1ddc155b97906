/*
 * Exercises RabbitmqFactory against a live broker, first putting each case's settings text into a
 * system property named by the server key it then asks for. The cases cover pooling and renewal,
 * settings refused with KDException, address lists, IPv6 hosts, mapping regions to keys with
 * hashed shared connections, the failover server, encoded passwords, the dispatch pool's thread
 * names, and TLS with the default trust store, a client certificate and EXTERNAL login. Settings
 * are newline-separated key=value lines, and LOCAL is the plain baseline most cases reuse or edit.
 */
package kd.bos.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.AMQP;

import java.net.Inet6Address;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the broker that scripts/start-broker.sh starts. The factory's maps are never
 * emptied, so each case uses a server key or region of its own.
 */
public class RabbitmqFactoryTest {
    /**
     * Plain AMQP on port 5672 with the guest login on the default vhost.
     */
    private static final String LOCAL = "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/\n";
    /**
     * TLS port 5671 with ssl.enable but no login, so each case appends its own user and password.
     */
    private static final String TLS = "host=127.0.0.1\nport=5671\nvhost=/\nssl.enable=true\n";
    /**
     * Adds the client keystore and trust store paths and their passwords to TLS;
     * certificatePathThatClimbsOutIsRefused rewrites the client path.
     */
    private static final String CERTIFICATE = TLS + "certificate.enable=true\nssl.certificate.clientPath=/etc/rabbitmq/tls/client.p12\n"
            + "ssl.certificate.trustPath=/etc/rabbitmq/tls/trust.jks\nssl.certificate.keyPassword=changeit\nssl.certificate.trustPassword=changeit\n";

    @BeforeClass
    public static void setUp() {
        // Set before any case, so that regions falling back to mq.server and
        // deliveriesRunOnTheSharedPool find settings.
        System.setProperty("mq.server", LOCAL);
    }

    /**
     * A null settings value leaves the property unset. The check passes only if the factory throws
     * a KDException whose message contains the text; a returned connection fails the case, and
     * other exceptions propagate.
     */
    private static void assertRefused(String serverKey, String settings, String message) {
        if (settings != null) {
            System.setProperty(serverKey, settings);
        }
        try {
            RabbitmqFactory.getConnection(serverKey);
            fail("connected with " + settings);
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private static void assertChannelOpens(Connection connection) throws Exception {
        Channel channel = connection.createChannel();
        assertTrue(channel.isOpen());
        channel.close();
    }

    @Test
    public void connectionIsPooledAndRenewedOnceClosed() throws Exception {
        System.setProperty("mq.pooled", LOCAL);
        Connection first = RabbitmqFactory.getConnection("mq.pooled");
        assertTrue(first.isOpen());
        // A second call with the same key returns the pooled connection object.
        assertSame(first, RabbitmqFactory.getConnection("mq.pooled"));
        first.close();
        // Once the pooled connection is closed, the next call must build a new open one.
        Connection second = RabbitmqFactory.getConnection("mq.pooled");
        assertNotSame(first, second);
        assertTrue(second.isOpen());
    }

    @Test
    public void badSettingsEndInKDException() {
        // No property exists for mq.unknown, so the message names the missing key.
        assertRefused("mq.unknown", null, "rabbit server not config for mq.unknown");
        assertRefused("mq.novhost", "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\n", "vhost can't be empty.");
        assertRefused("mq.nohost", "port=5672\nuser=guest\nvhost=/\n", "host can't be empty.");
        assertRefused("mq.noport", "host=127.0.0.1\nuser=guest\nvhost=/\n", "port can't be empty.");
        // "amqp" replaces the port number, so the NumberFormatException text "For input string"
        // must reach the KDException message.
        assertRefused("mq.badport", LOCAL.replace("5672", "amqp"), "For input string");
        // An address entry without ":port" fails with the address parser's message.
        assertRefused("mq.addressnoport", "address=127.0.0.1\nuser=guest\nvhost=/\n", "Invalid address format");
    }

    @Test
    public void failedSettingsAreReadAgainOnTheNextCall() {
        String noUser = "host=127.0.0.1\nport=5672\npassword=guest\nvhost=/\n";
        assertRefused("mq.nouser", noUser, "user can't be empty.");
        // The identical second call must fail the same way, showing that the failed settings are
        // read and rejected again.
        assertRefused("mq.nouser", noUser, "user can't be empty.");
    }

    @Test
    public void addressListUsesTheFirstThatAnswers() {
        // Port 1 is expected to refuse, so the connection falls through to the second address;
        // getPort reports the port actually used, 5672.
        System.setProperty("mq.list", "address=127.0.0.1:1,127.0.0.1:5672\nuser=guest\npassword=guest\nvhost=/\n");
        assertEquals(5672, RabbitmqFactory.getConnection("mq.list").getPort());
    }

    @Test
    public void ipv6HostIsBracketed() {
        System.setProperty("mq.ipv6", LOCAL.replace("127.0.0.1", "::1"));
        // Set only around this call and cleared in finally, so the preference does not leak into
        // other cases.
        System.setProperty("java.net.preferIPv6Addresses", "true");
        try {
            assertTrue(RabbitmqFactory.getConnection("mq.ipv6").getAddress() instanceof Inet6Address);
        } finally {
            System.clearProperty("java.net.preferIPv6Addresses");
        }
    }

    @Test
    public void regionsShareHashedSlots() {
        System.setProperty("mq.server.own", LOCAL);
        // A region with its own mq.server.<region> property maps to that key; region "a" has none
        // and falls back to mq.server.
        assertEquals("mq.server.own", RabbitmqFactory.getRegionServerKey("own"));
        assertEquals("mq.server", RabbitmqFactory.getRegionServerKey("a"));
        // "a", "c" and "schedule" hash to slot 1 of 2, "b" to slot 0.
        Connection a = RabbitmqFactory.getConnectionByRegion("a");
        // Regions in the same slot get the same connection object, and regions in different slots
        // get different ones.
        assertSame(a, RabbitmqFactory.getConnectionByRegion("c"));
        assertNotSame(a, RabbitmqFactory.getConnectionByRegion("b"));
        // A region with its own key gets its own connection rather than a slot's.
        assertNotSame(a, RabbitmqFactory.getConnectionByRegion("own"));
        // With this switch on, "schedule" gets a separate connection even though it shares a's
        // slot.
        System.setProperty("mq.rabbitmq.schedule.connection.alone.enable", "true");
        try {
            assertNotSame(a, RabbitmqFactory.getConnectionByRegion("schedule"));
        } finally {
            System.clearProperty("mq.rabbitmq.schedule.connection.alone.enable");
        }
    }

    @Test
    public void failoverServerIsUsedOnlyForTypeRabbitmq() {
        // Failover is on only inside the try; mq.failover.server stays set afterwards.
        System.setProperty("mq.failover.enable", "true");
        try {
            System.setProperty("mq.failover.server", "type=rabbitmq\n" + LOCAL);
            // type=rabbitmq makes the region map to the failover key.
            assertEquals("mq.failover.server", RabbitmqFactory.getRegionServerKey("failover1"));
            assertTrue(RabbitmqFactory.getConnectionByRegion("failover1").isOpen());
            System.setProperty("mq.failover.server", "type=kafka\n" + LOCAL);
            // With another type the failover server is ignored. A fresh region name is used
            // because the factory's maps keep failover1's result.
            assertEquals("mq.server", RabbitmqFactory.getRegionServerKey("failover2"));
        } finally {
            System.clearProperty("mq.failover.enable");
        }
    }

    @Test
    public void encodedPasswordIsDecoded() {
        // The password carries the base64: prefix that Encrypters.decode strips; the connection
        // opens only if the decoded text is the broker's password.
        System.setProperty("mq.encoded", LOCAL.replace("password=guest", "password=base64:Z3Vlc3Q="));
        assertTrue(RabbitmqFactory.getConnection("mq.encoded").isOpen());
    }

    @Test
    public void deliveriesRunOnTheSharedPool() throws Exception {
        Channel channel = RabbitmqFactory.getConnection("mq.server").createChannel();
        String queue = channel.queueDeclare().getQueue();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        channel.basicConsume(queue, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                received.add(new String(body, StandardCharsets.UTF_8) + "@" + Thread.currentThread().getName());
            }
        });
        channel.basicPublish("", queue, null, "hello".getBytes(StandardCharsets.UTF_8));
        // A null result after ten seconds makes startsWith throw, which fails the case.
        String delivery = received.poll(10, TimeUnit.SECONDS);
        // The name prefix shows that the delivery ran on a thread of the factory's dispatch pool.
        assertTrue(delivery, delivery.startsWith("hello@MQ-rabbit-pool-"));
        channel.close();
    }

    @Test
    public void tlsUsesTheDefaultTrustStore() throws Exception {
        // JVM-wide trust store properties, never cleared; mq.tls sets no trust path, so the
        // server's certificate must be checked against these.
        System.setProperty("javax.net.ssl.trustStore", "/etc/rabbitmq/tls/trust.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("mq.tls", TLS + "user=guest\npassword=guest\n");
        assertChannelOpens(RabbitmqFactory.getConnection("mq.tls"));
    }

    @Test
    public void tlsWithClientCertificate() throws Exception {
        // Adds a password login to the certificate settings, so the client certificate from
        // client.p12 is presented alongside it.
        System.setProperty("mq.certificate", CERTIFICATE + "user=guest\npassword=guest\n");
        assertChannelOpens(RabbitmqFactory.getConnection("mq.certificate"));
    }

    @Test
    public void externalLogsInAsTheCertificateUser() throws Exception {
        // kd-client's password is unknown, so only EXTERNAL lets it in.
        System.setProperty("mq.external", CERTIFICATE + "user=kd-client\npassword=unknown\nauth.mechanism=external\n");
        // auth.mechanism=external makes the broker identify the client by its certificate instead
        // of the password.
        assertChannelOpens(RabbitmqFactory.getConnection("mq.external"));
    }

    @Test
    public void certificatePathThatClimbsOutIsRefused() {
        // Inserting "../tls" keeps the same file but adds a ".." part; the case expects a
        // KDException whose message contains "..".
        assertRefused("mq.climb", CERTIFICATE.replace("tls/client.p12", "tls/../tls/client.p12") + "user=guest\n", "..");
    }
}
