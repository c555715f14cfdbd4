/*
 * Starts an in-memory LDAP directory built from the same connection settings the utility reads,
 * seeds it with accounts, runs UpgradeAccountStatus.main in this JVM, and checks both the printed
 * batch messages and each account's eraccountstatus afterwards. The second test runs the utility
 * twice: once in a child JVM without data/ on the classpath, and once in this JVM with no
 * directory listening. runUtility captures what main prints by swapping System.out and restoring
 * it in a finally block.
 */
import com.ibm.itim.dataservices.ldap.LdapConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Properties;

import javax.naming.Context;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the utility as a user does, with data/ on the classpath, against an in-memory directory
 * on the port that data/ names.
 */
public class UpgradeAccountStatusTest {

    private static final String ROOT_DN = "dc=example,dc=com";

    @Test
    public void setsStatusOnAccountsThatLackIt() throws Exception {
        // The bind DN, password and port all come from enRoleLDAPConnection.properties, so the
        // server accepts exactly the bind the utility will attempt.
        Properties env = LdapConfig.getEnvironment();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT_DN);
        config.addAdditionalBindCredentials(env.getProperty(Context.SECURITY_PRINCIPAL),
                        env.getProperty(Context.SECURITY_CREDENTIALS));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                        new URI(env.getProperty(Context.PROVIDER_URL)).getPort()));
        // A null schema turns off schema checking, so entries of class erAccountItem can be added
        // without defining that class.
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The sample holds three accounts to update, one with a value and one under ou=recycleBin.
        server.importFromLDIF(true, "stubs/sample.ldif");
        // These 250 accounts plus the three in the sample give 253 to update, which the utility
        // reports as 100, then another 100, then 53. Only the first two messages and the total are
        // asserted.
        for (int i = 0; i < 250; i++) {
            server.add("dn: eruid=user"+i+",ou=accounts,"+ROOT_DN, "objectClass: erAccountItem", "eruid: user"+i);
        }
        server.startListening();
        String output;
        try {
            output = runUtility();
        } finally {
            // Searching the in-memory data still works after shutdown, because server.search runs
            // inside this JVM and does not go through the listener.
            server.shutDown(true);
        }

        String nl = System.lineSeparator();
        assertTrue(output, output.contains("Updated 100 accounts."+nl+"Updated next batch of 100 accounts."+nl
                        +"Number of accounts updated : 253"));
        String filter = "(objectClass=erAccountItem)";
        for (Entry account : server.search(ROOT_DN, SearchScope.SUB, filter).getSearchEntries()) {
            String dn = account.getDN();
            // Entries under the recycle bin must be left without the attribute, dave keeps its
            // existing "1", and every other account must get "0".
            String[] expected = dn.contains("ou=recycleBin") ? null
                            : dn.startsWith("eruid=dave,") ? new String[] {"1"} : new String[] {"0"};
            assertArrayEquals(dn, expected, account.getAttributeValues("eraccountstatus"));
        }
    }

    @Test
    public void reportsMissingPropertyFilesAndConnectionFailures() throws Exception {
        // Without data/ on the classpath the guidance names both property files.
        Process process = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
                        "-cp", "target/classes", "UpgradeAccountStatus").redirectErrorStream(true).start();
        // Reading all the bytes blocks until the child closes its output. Because stderr was
        // merged into stdout, guidance printed on either stream is captured.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(output, output.contains("1. enRoleLDAPConnection.properties"));
        assertTrue(output, output.contains("2. enRole.properties"));

        // With the files present but no directory listening, only the failure is reported.
        output = runUtility();
        assertTrue(output, output.contains("Exception while trying to execute utility, message - "));
        // Neither property file may be named, so the connection failure must not be reported as a
        // missing file.
        assertFalse(output, output.contains("enRole.properties"));
    }

    private static String runUtility() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush is on, so everything main prints reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            UpgradeAccountStatus.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
