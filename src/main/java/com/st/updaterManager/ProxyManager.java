package com.st.updaterManager;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Puts the proxy of the updater settings in force for the program's connections.
 */
public class ProxyManager {

    /**
     * These are the values of the updater's proxy type setting.
     */
    public static final String SYSTEM_PROXY = "1";
    public static final String MANUAL_PROXY = "2";

    /**
     * Use the proxies of the system
     */
    public static void setSystemProxy() {
        // Clearing host and port stops a proxy set earlier by setProxyParameters from taking
        // precedence over the system ones.
        System.setProperty("java.net.useSystemProxies", "true");
        for (String protocol : new String[] {"http", "https"}) {
            System.clearProperty(protocol + ".proxyHost");
            System.clearProperty(protocol + ".proxyPort");
        }
    }

    /**
     * Use the given proxy for http and https
     *
     * @param host     proxy host
     * @param port     proxy port
     * @param user     proxy user, empty for none
     * @param password proxy password, may be null
     * @param type     proxy type of the updater settings
     */
    public static void setProxyParameters(String host, String port, String user, String password, String type) {
        // System proxies are turned off so that the host and port below are used.
        System.setProperty("java.net.useSystemProxies", "false");
        for (String protocol : new String[] {"http", "https"}) {
            System.setProperty(protocol + ".proxyHost", host);
            System.setProperty(protocol + ".proxyPort", port);
        }
        // With no user, the default Authenticator is left as it was.
        if (user != null && !user.isEmpty()) {
            // A null password is sent as an empty one.
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only proxy challenges get the credentials. A server asking for a login gets
                    // null.
                    if (getRequestorType() == RequestorType.PROXY) {
                        return new PasswordAuthentication(user, pwd);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Check that the updater server answers
     *
     * @return true if the server answered within a few seconds
     */
    public static boolean checkForConnection() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Utility.getUpdaterUrlServer()).openConnection();
            // Up to 3 s to connect and 3 s to read, so about 6 s at worst.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Any HTTP status, even an error, counts as an answer. Only an IOException, including
            // a timeout or a malformed URL, gives false.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
