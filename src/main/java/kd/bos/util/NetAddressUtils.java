/*
 * Reports whether the JVM property java.net.preferIPv6Addresses equals "true", ignoring case.
 */
package kd.bos.util;

public class NetAddressUtils {
    /**
     * True when the JVM runs with java.net.preferIPv6Addresses=true.
     */
    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}
