/*
 * Opens and caches RabbitMQ connections, keyed either by a server key or by a region spread over a
 * few connection slots. Each server key names a system property holding properties-format
 * settings, which createConnection parses, normalises into an address list via convertAddress, and
 * combines with a per-key cached ConnectionFactory and one dispatch pool shared by all
 * connections. Both public getters share poolMap and the class lock: an unlocked fast path returns
 * an open cached connection, and a locked path drops a closed one and builds a replacement.
 * getRegionServerKey maps a region to a server key once and caches that choice for the life of the
 * process.
 */
package kd.bos.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.context.OperationContextCreator;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.FileUtils;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RabbitmqFactory {
    /**
     * Consumer thread count used when the server settings give no threadNumber: 10 if the
     * mq.parallel.disable property is true, otherwise 2.
     */
    private static final int DEFAULT_THREAD_NUM = Boolean.getBoolean("mq.parallel.disable")? 10 : 2;
    private static Logger logger = Logger.getLogger(RabbitmqFactory.class);
    /**
     * One ConnectionFactory per server key, built on first use; settings read later for the same
     * key do not change it.
     */
    private static final ConcurrentHashMap<String, ConnectionFactory> SERVERKEY_FACTORY_MAP = new ConcurrentHashMap<>();
    /**
     * Open connections keyed by server key (getConnection) or by "serverKey_slot" /
     * "serverKey_schedule" (getConnectionByRegion), so the two getters never share an entry.
     */
    private static ConcurrentHashMap<String, Connection> poolMap = new ConcurrentHashMap<>();
    /**
     * Remembered region to server key choices; entries are never removed, so later property
     * changes do not affect a region already resolved.
     */
    private static final ConcurrentHashMap<String,String> region2mqserverkeyMap = new ConcurrentHashMap<>();

    /**
     * Single executor handed to every connection created here, across all server keys.
     */
    private static ExecutorService consumerDispatchPool;
    private static final Object LOCKER = new Object();
    private static int maxConnectionSize  = 2;

    static {
        // The property can only raise the slot count: a value of 1 or 0 still leaves
        // maxConnectionSize at 2.
        Integer maxSize = Integer.getInteger("mq.rabbitmq.connection.max.size",maxConnectionSize);
        maxConnectionSize = Math.max(maxSize,maxConnectionSize);
    }

    public static Connection getConnection(String serverKey) {
        OperationContextCreator.getOrCreateForMq();
        // Unlocked fast path; a closed or missing entry falls through to the locked check below,
        // which repeats the lookup because another thread may have replaced it meanwhile.
        if (poolMap.containsKey(serverKey)) {
            Connection con = poolMap.get(serverKey);
            if (con != null && con.isOpen())
                return con;
        }

        synchronized (RabbitmqFactory.class) {
            if (poolMap.containsKey(serverKey)) {
                Connection con = poolMap.get(serverKey);
                if (con.isOpen())
                    return con;
                else {
                    // Remove the closed connection before closing it, so a failure in close cannot
                    // leave a dead entry in the map.
                    poolMap.remove(serverKey);
                    try {
                        IOUtils.closeQuietly(con);
                    } catch (Exception e) {
                        logger.warn("IOUtils close connection exception ", e);
                    }
                }
            }

            try {
                // Creation failures are logged and rethrown as KDException, and nothing is stored,
                // so the next call tries again.
                Connection client = createConnection(serverKey);
                poolMap.put(serverKey, client);
                return client;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
            }
        }
    }

    public static Connection getConnectionByRegion(String region) {
        OperationContextCreator.getOrCreateForMq();
        String regionServerKey = getRegionServerKey(region);
        // The remainder lies in (-max, max), so abs yields a slot from 0 to max-1; e.g. max 2 and
        // hashCode -7 give -7 % 2 = -1, slot 1, key "mq.server_1". Regions with the same slot on
        // the same server share one connection.
        int index = Math.abs(region.hashCode() % maxConnectionSize);
        String key = regionServerKey + "_" + index;
        // With the flag set, the "schedule" region gets its own connection instead of sharing a
        // hashed slot.
        if (region.equals("schedule") && Boolean.getBoolean("mq.rabbitmq.schedule.connection.alone.enable")) {
            key = regionServerKey + "_schedule";
        }
        if (poolMap.containsKey(key)) {
            Connection con = poolMap.get(key);
            if (con != null && con.isOpen())
                return con;
        }

        synchronized (RabbitmqFactory.class) {
            if (poolMap.containsKey(key)) {
                Connection con = poolMap.get(key);
                if (con.isOpen())
                    return con;
                else {
                    poolMap.remove(key);
                    try {
                        IOUtils.closeQuietly(con);
                    } catch (Exception e) {
                        logger.warn("IOUtils close connection exception ", e);
                    }
                }
            }
            try {
                // Returns the same key as above, because the first call cached it.
                String serverKey = getRegionServerKey(region);
                Connection client = createConnection(serverKey);
                poolMap.put(key, client);
                return client;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
            }
        }
    }

    private static Connection createConnection(String serverKey) {
        // The server key is itself the name of a system property whose value is parsed as a
        // properties file.
        String serverInfo = System.getProperty(serverKey);
        if (serverInfo == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration, "rabbit server not config for " + serverKey);
        }
        Properties prop = new Properties();
        StringReader reader = new StringReader(serverInfo);
        try {
            prop.load(reader);

            // Must run before the address is read, since it fills in "address" from host and port
            // when only those are given.
            convertAddress(prop);
            // Only the first connection ever created decides the pool size; threadNumber in later
            // server settings is ignored.
            ExecutorService es = getExecutorService(prop);
            ConnectionFactory factory = getConnectionFactory(serverKey, prop);
            String address = prop.getProperty("address");
            List<Address> addressList = Arrays.stream(address.split(",")).map(addrStr -> {
                String[] parts = addrStr.split(":");
                if (parts.length < 2) {
                    throw new IllegalArgumentException("Invalid address format");
                }
                int lastIndex = addrStr.lastIndexOf(":");
                return new Address(addrStr.substring(0, lastIndex),
                        Integer.parseInt(addrStr.substring(lastIndex + 1)));
            }).collect(Collectors.toList());
            // Passing several addresses lets the client try each in order when connecting.
            Connection connection = factory.newConnection(es, addressList);
            return wrap(connection);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
        }
    }

    private static ConnectionFactory getConnectionFactory(String serverKey, Properties prop)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Unlocked lookup first, then a recheck under the lock so concurrent callers build the
        // factory only once per key.
        ConnectionFactory factory = SERVERKEY_FACTORY_MAP.get(serverKey);
        if (factory != null) {
            return factory;
        }
        synchronized (SERVERKEY_FACTORY_MAP) {
            factory = SERVERKEY_FACTORY_MAP.get(serverKey);
            if (factory == null) {
                factory = new ConnectionFactory();
                // user and vhost are required and fail with a NullPointerException carrying the
                // given message; password is optional and passes through Encrypters.decode.
                String value = Objects.requireNonNull(prop.getProperty("user"), "user can't be empty.");
                factory.setUsername(value);

                value = prop.getProperty("password");
                value = Encrypters.decode(value);
                factory.setPassword(value);

                value = Objects.requireNonNull(prop.getProperty("vhost"), "vhost can't be empty.");
                factory.setVirtualHost(value);

                // Defaults: channel RPC timeout 60000 ms, connection timeout 3000 ms, heartbeat 60
                // seconds; a non-numeric value throws NumberFormatException, which
                // createConnection wraps.
                value = prop.getProperty("rpc.timeout", "60000");
                factory.setChannelRpcTimeout(Integer.parseInt(value));

                value = prop.getProperty("connection.timeout", "3000");
                factory.setConnectionTimeout(Integer.parseInt(value));

                value = prop.getProperty("heartbeat.timeout", "60");
                factory.setRequestedHeartbeat(Integer.parseInt(value));

                value = prop.getProperty("ssl.enable", "false");
                if (Boolean.parseBoolean(value)) {
                    // With certificate.enable the client presents its own key and checks the
                    // server against a given truststore; otherwise TLSv1.2 is used with the JVM's
                    // default key and trust managers.
                    String certificate = prop.getProperty("certificate.enable", "false");
                    if (Boolean.parseBoolean(certificate)) {
                        String clientPath = FileUtils.checkFileUrl(Objects.requireNonNull(prop.getProperty("ssl.certificate.clientPath"), "ssl.certificate.clientPath can't be empty."));
                        String trustPath = FileUtils.checkFileUrl(Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPath"), "ssl.certificate.trustPath can't be empty."));
                        String sslClientPassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.keyPassword"), "ssl.certificate.keyPassword can't be empty.");
                        String sslTruststorePassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPassword"), "ssl.certificate.trustPassword can't be empty.");

                        SSLContext sslContext = initSslSupport(clientPath, trustPath, sslClientPassword, sslTruststorePassword);
                        factory.useSslProtocol(sslContext);
                    } else {
                        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                        sslContext.init(null, null, null);
                        factory.useSslProtocol(sslContext);
                    }
                }

                // EXTERNAL auth lets the broker identify the client from its TLS certificate
                // instead of the username and password.
                if ("EXTERNAL".equalsIgnoreCase(prop.getProperty("auth.mechanism"))) {
                    factory.setSaslConfig(DefaultSaslConfig.EXTERNAL);
                }
                SERVERKEY_FACTORY_MAP.putIfAbsent(serverKey, factory);
            }
        }

        return factory;
    }

     private static void convertAddress(Properties prop) {
        //prop.get("address")兼容数组类型
        if (prop.containsKey("address")){
            return ;
        }
        
        String host = Objects.requireNonNull(prop.getProperty("host"),"host can't be empty.");
        boolean isPreferIPv6 = NetAddressUtils.isPreferIPv6();
        // host containing ":" is taken as already carrying a port, e.g. "mq1:5672"; otherwise port
        // is appended, e.g. "mq1" and "5672" give "mq1:5672".
        if (!isPreferIPv6) {
            if (!host.contains(":")) {
                String port = Objects.requireNonNull(prop.getProperty("port"), "port can't be empty.").trim();
                String address = host + ":" + port;
                prop.setProperty("address", address);
            }else {
                prop.setProperty("address", host);
            }
        }else {
            // In IPv6 mode a host without "]" is bracketed before adding the port, e.g. "fe80::1"
            // and "5672" give "[fe80::1]:5672", so the last-colon split in createConnection still
            // finds the port.
            if (!host.contains("]")) {
                String port = Objects.requireNonNull(prop.getProperty("port"), "port can't be empty.").trim();
                String address = "[" + host + "]" + ":" + port;
                prop.setProperty("address" ,address);
            }else {
                prop.setProperty("address", host);
            }
        }
    }

    private static ExecutorService getExecutorService(Properties prop) {
        if (consumerDispatchPool != null) {
            return consumerDispatchPool;
        }
        // Double-checked creation; the pool is created once and never replaced.
        synchronized (LOCKER) {
            if (consumerDispatchPool == null) {
                final String threadNumberText = prop.getProperty("threadNumber");
                int threadNum = DEFAULT_THREAD_NUM;
                if (threadNumberText != null) {
                    threadNum = Integer.parseInt(threadNumberText.trim());
                }
                ExecutorService es = Executors.newFixedThreadPool(threadNum, new ThreadFactory() {
                    private AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are numbered from 1 in creation order, e.g. "MQ-rabbit-pool-1".
                        return new Thread(r, "MQ-rabbit-pool-" + atomicInteger.incrementAndGet());
                    }
                });
                consumerDispatchPool = ThreadLifeCycleManager.wrapExecutorService(es);
            }
        }
        return consumerDispatchPool;
    }

    private static Connection wrap(final Connection connection){
        return connection;
    }
    
    /**
     * Loads a PKCS12 client keystore and a JKS truststore, trimming both passwords, and builds a
     * TLSv1.2 context; any load or init failure is logged and rethrown as KDException, and both
     * files are closed in every case.
     */
    private static SSLContext initSslSupport(String clientPath, String trustPath, String sslClientPassword, String sslTruststorePassword) {
        SSLContext sslContext = null;
        try (
                FileInputStream clientPathStream = new FileInputStream(clientPath);
                FileInputStream trustPathStream = new FileInputStream(trustPath)
        ) {
            char[] clientPassphrase = sslClientPassword.trim().toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(clientPathStream, clientPassphrase);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // The same passphrase is used both to open the keystore and to recover its private
            // key.
            kmf.init(ks, clientPassphrase);

            char[] trustPassphrase = sslTruststorePassword.trim().toCharArray();
            KeyStore tks = KeyStore.getInstance("JKS");
            tks.load(trustPathStream, trustPassphrase);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(tks);

            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            logger.error("SSL auth error,check ssl config please. error message: " + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
        }

        return sslContext;
    }

    public static String getRegionServerKey(String region) {
        String mqServer = region2mqserverkeyMap.get(region);
        if (mqServer != null) {
            return mqServer;
        }
        // Without failover, a region uses its own "mq.server.<region>" property when that property
        // is set, else the shared "mq.server".
        if (!Boolean.getBoolean("mq.failover.enable")) {
            String serverKey = "mq.server." + region;
            String server = System.getProperty(serverKey);
            serverKey = server!=null ? serverKey : "mq.server";
            region2mqserverkeyMap.put(region,serverKey);
            return serverKey;
        }
        // With failover on, failover settings are used only when they declare type=rabbitmq; a
        // missing property or a parse error leaves prop empty, so the region falls back to
        // "mq.server".
        String serverInfo = System.getProperty("mq.failover.server", "");
        Properties prop = new Properties();
        StringReader reader = new StringReader(serverInfo);
        try {
            prop.load(reader);
        } catch (Exception ignored) {}
        if ("rabbitmq".equals(prop.getProperty("type"))) {
            region2mqserverkeyMap.put(region,"mq.failover.server");
            return "mq.failover.server";
        }
        region2mqserverkeyMap.put(region,"mq.server");
        return "mq.server";
    }
}
