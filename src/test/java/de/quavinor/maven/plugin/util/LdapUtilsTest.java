package de.quavinor.maven.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.quavinor.maven.plugin.LdapArtifactMojoTest;
import de.quavinor.maven.plugin.item.Item;
import de.quavinor.maven.plugin.item.StringArrayItem;
import de.quavinor.maven.plugin.value.ValueItem;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Calls {@link LdapUtils} against an in-memory directory server.
 * 
 */
public class LdapUtilsTest {

    private InMemoryDirectoryServer server;

    private DirContext ctx;

    /**
     * Start the server, add ou=a below dc=repo and bind.
     * 
     * @throws Exception
     *             on error
     */
    @Before
    public void bind() throws Exception {
        server = LdapArtifactMojoTest.startServer(null);
        server.add("dn: ou=a,dc=repo", "objectClass: organizationalUnit", "ou: a");
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:" + server.getListenPort());
        env.put(Context.SECURITY_PRINCIPAL, LdapArtifactMojoTest.ADMIN);
        env.put(Context.SECURITY_CREDENTIALS, LdapArtifactMojoTest.SECRET);
        ctx = new InitialDirContext(env);
    }

    /**
     * Close the context and stop the server.
     * 
     * @throws Exception
     *             on error
     */
    @After
    public void unbind() throws Exception {
        ctx.close();
        server.shutDown(true);
    }

    /**
     * A search with no filters returns rootDn and every entry below it.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void searchWithoutFiltersFindsEveryEntry() throws Exception {
        Map<String, Set<String>> results = LdapUtils.findMemberOfEntry(ctx, "dc=repo", null);

        assertEquals(Set.of("", "ou=a"), results.keySet());
    }

    /**
     * Binary values, such as userPassword, come back as text when all attributes are asked for.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void searchForAllAttributesReadsBinaryValues() throws Exception {
        server.add("dn: ou=b,dc=repo", "objectClass: organizationalUnit", "ou: b", "userPassword: pw");

        Map<String, Set<String>> results = LdapUtils.findMemberOfEntry(ctx, "dc=repo", null, "ou=b");

        assertTrue(results.get("ou=b").contains("pw"));
    }

    /**
     * A StringArrayItem modification stores every string.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void modifyWithStringArrayStoresEveryValue() throws Exception {
        LdapUtils.modifyMember(ctx, "ou=a,dc=repo", new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, "description",
                new StringArrayItem("a", "b")));

        assertTrue(server.getEntry("ou=a,dc=repo").hasAttributeValue("description", "a"));
        assertTrue(server.getEntry("ou=a,dc=repo").hasAttributeValue("description", "b"));
    }
}
