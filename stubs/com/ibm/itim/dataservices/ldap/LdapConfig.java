// Stand-in for the server's LdapConfig: the JNDI environment from enRoleLDAPConnection.properties.
package com.ibm.itim.dataservices.ldap;

import com.ibm.itim.common.properties.PropertiesManager;

import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;

public class LdapConfig {

    public static Properties getEnvironment() throws IOException {
        Properties env = PropertiesManager.gInstance().getProperties("enRoleLDAPConnection");
        if (env.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        }
        return env;
    }
}
