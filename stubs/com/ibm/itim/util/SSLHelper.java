// Stand-in for the server's SSLHelper: sets the javax.net.ssl.* entries of
// enRoleLDAPConnection.properties as system properties.
package com.ibm.itim.util;

import com.ibm.itim.common.properties.PropertiesManager;

import java.io.IOException;
import java.util.Properties;

public class SSLHelper {

    public static void updateSystemSSLProperties() throws IOException {
        Properties properties = PropertiesManager.gInstance().getProperties("enRoleLDAPConnection");
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("javax.net.ssl.")) {
                System.setProperty(key, properties.getProperty(key));
            }
        }
    }
}
