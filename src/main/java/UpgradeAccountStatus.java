/*
 * Command-line utility that finds erAccountItem entries under the configured LDAP root that have
 * no eraccountstatus value, and sets that value to "0". The constructor loads the connection
 * settings and the root DN from properties. upgradeAccountStatus then opens one connection for
 * searching and a second for writing. It walks the subtree search results, skips recycle-bin
 * entries and replaces the attribute on each remaining entry. main runs the two in order and
 * prints setup hints when reading the configuration fails with an IOException.
 */
import com.ibm.itim.common.properties.PropertiesManager;
import com.ibm.itim.dataservices.ldap.LdapConfig;
import com.ibm.itim.util.SSLHelper;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class UpgradeAccountStatus {

    private String rootDN = null;
    
    private Hashtable ldapEnv = null;
    
    private static final String ENROLE_PROPERTIES = "enrole";
    
    private static final String ACCOUNT_ATTR_STATUS = "eraccountstatus";
    
    private static final int ACTIVE_STATUS = 0;
    
    public UpgradeAccountStatus() throws Exception {
        // The environment is read once and reused by each getLdapConnection call. The SSL system
        // properties are updated before any connection is opened.
        ldapEnv = LdapConfig.getEnvironment();
        SSLHelper.updateSystemSSLProperties();
        System.out.println("Retrieved the LDAP connection details.");
        
        // rootDN serves both as the search base and as the suffix appended to relative result
        // names to build full DNs.
        rootDN = PropertiesManager.gInstance().getProperties(
                        ENROLE_PROPERTIES).getProperty("enrole.ldapserver.root");
        System.out.println("Retrieved root DN - "+rootDN);
    }
    
    /**
     * Each call opens a new connection, and the caller must close it.
     */
    private DirContext getLdapConnection() throws Exception{

        return new InitialDirContext(ldapEnv);
    }
    
    public void upgradeAccountStatus() throws Exception {
    
        long updateCount = 0;
        DirContext dirContext = null;
        DirContext dirContextWrite = null;
        System.out.println(rootDN);
        
        try {
            dirContext = getLdapConnection();
            System.out.println("Updating active accounts with the default value '"+ACTIVE_STATUS+"' for attribute: "+ACCOUNT_ATTR_STATUS);
            
            
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setDerefLinkFlag(false);

            // Filter the attributes so that we only get back the required
            // attributes and not all of
            // them by setReturningAttributes. This is an important optimization
            // so that we don't pull the
            // userpassword.
            String[] returnedAtts = { ACCOUNT_ATTR_STATUS };
            searchControls.setReturningAttributes(returnedAtts);

            // Matches only account entries with no eraccountstatus value at all, so entries
            // already holding any status are never returned.
            String filter = ("(&(objectclass=erAccountItem)(!("+ACCOUNT_ATTR_STATUS+"=*)))");

            // Writes go through a second connection while the first is still iterating over the
            // search enumeration.
            dirContextWrite = getLdapConnection();
            NamingEnumeration enm = dirContext.search(rootDN, filter, searchControls);
            if (enm != null) {
                while (enm.hasMore()) {
                    SearchResult result = (SearchResult) enm.next();

                    // Result names are relative to the search base, so "eruid=a,ou=x" becomes
                    // "eruid=a,ou=x," followed by rootDN.
                    String userDN = result.getName();
                    userDN = userDN+ ',' + rootDN;
                    // Entries whose DN contains the case-sensitive substring ou=recycleBin are
                    // left unchanged.
                    if (userDN.indexOf("ou=recycleBin") != -1) {
                        continue;
                    }
                    Attribute statusAtt = result.getAttributes().get(ACCOUNT_ATTR_STATUS);
                    // This rechecks the filter condition: an entry that still carries the
                    // attribute is skipped and not counted.
                    if (statusAtt != null) {
                        continue;
                    }
                    
                    BasicAttributes basicAttributes = new BasicAttributes();
                    BasicAttribute basicAttribute = new BasicAttribute(ACCOUNT_ATTR_STATUS);
                    basicAttribute.add(String.valueOf(ACTIVE_STATUS));
                    basicAttributes.put(basicAttribute);
                    // REPLACE_ATTRIBUTE creates the attribute with the single value "0" whether or
                    // not it existed.
                    dirContextWrite.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, basicAttributes); 
                    updateCount++;
                    // Progress is reported every 100 updates: at 100 the first message prints, and
                    // at 200, 300 and later the "next batch" message prints.
                    if (updateCount%100 == 0) {
                        if (updateCount == 100)
                            System.out.println("Updated 100 accounts.");
                        else
                            System.out.println("Updated next batch of 100 accounts.");
                    }
                }
            }
            System.out.println("Number of accounts updated : "+updateCount);

        }
        finally {
            // Close failures are swallowed, so a failing close neither stops the other close nor
            // replaces an exception thrown from the try block.
            if (dirContextWrite != null)
            {
                try {
                    dirContextWrite.close();
                } catch (Throwable t){}
            }   
            if (dirContext != null)
            {
                try {
                    dirContext.close();
                } catch (Throwable t){}
            }   
        }
    }
    
    public static void main(String[] args)  {
        System.out.println("This utility is to update active accounts with a default value '"+ACTIVE_STATUS+"' for attribute : "+ACCOUNT_ATTR_STATUS);
       try {
            // If the constructor throws, the update never runs, and the exception reaches the
            // handler below.
            UpgradeAccountStatus upgradeAccountStatus = new UpgradeAccountStatus();
            upgradeAccountStatus.upgradeAccountStatus();
        } catch (Exception e) {
            // An IOException here is reported as the property files likely being missing from the
            // classpath.
            if(e instanceof IOException){
                System.out.println("Please ensure '<ITIM_HOME>\\data' folder is added to the classpath.");
                System.out.println("This utility requires following property files, to be present in the classpath - ");
                System.out.println("1. enRoleLDAPConnection.properties");
                System.out.println("2. enRole.properties");
            }
            System.out.println("Exception while trying to execute utility, message - "+e.getMessage());
            System.out.println("Exception stack trace :");
            e.printStackTrace();          
        }

    }
}
