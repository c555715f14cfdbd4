// Stand-in for the server's PropertiesManager: loads property files from the classpath.
package com.ibm.itim.common.properties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesManager {

    private static final PropertiesManager INSTANCE = new PropertiesManager();

    public static PropertiesManager gInstance() {
        return INSTANCE;
    }

    /**
     * Loads NAME.properties from the classpath; "enrole" names enRole.properties.
     */
    public Properties getProperties(String name) throws IOException {
        String fileName = ("enrole".equals(name) ? "enRole" : name) + ".properties";
        InputStream in = PropertiesManager.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            throw new FileNotFoundException(fileName + " is not on the classpath");
        }
        Properties properties = new Properties();
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
