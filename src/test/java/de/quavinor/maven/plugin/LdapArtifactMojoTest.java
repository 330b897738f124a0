package de.quavinor.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * Runs the register goal against an in-memory directory server.
 * 
 */
public class LdapArtifactMojoTest {

    /**
     * Bind DN the server accepts besides its entries.
     */
    public static final String ADMIN = "cn=admin";

    /**
     * Password of {@link #ADMIN}.
     */
    public static final String SECRET = "secret";

    /**
     * Holds the generated key store.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private InMemoryDirectoryServer server;

    /**
     * Start a server without schema, holding only dc=repo, on a free loopback port.
     * 
     * @param listener
     *            listener config, or null for plain LDAP
     * @return the started server
     * @throws Exception
     *             on error
     */
    public static InMemoryDirectoryServer startServer(final InMemoryListenerConfig listener) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=repo");
        config.setSchema(null);
        config.addAdditionalBindCredentials(ADMIN, SECRET);
        config.setListenerConfigs(null != listener ? listener : InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer started = new InMemoryDirectoryServer(config);
        started.add("dn: dc=repo", "objectClass: top", "objectClass: domain", "dc: repo");
        started.startListening();
        return started;
    }

    /**
     * Stop the server.
     */
    @After
    public void stopServer() {
        if (null != server) {
            server.shutDown(true);
        }
    }

    /**
     * A mojo set up as Maven sets it up for a project with the given coordinates.
     * 
     * @param groupId
     *            groupId
     * @param version
     *            version
     * @param password
     *            bind password
     * @param keystore
     *            key store, or null without SSL
     * @param truststore
     *            trust store (SSL)
     * @return the mojo
     */
    private LdapArtifactMojo mojo(final String groupId, final String version, final String password, final String keystore,
            final String truststore) {
        LdapArtifactMojo mojo = new LdapArtifactMojo("dc=repo", "localhost", server.getListenPort(), ADMIN, password,
                null != keystore, keystore, SECRET, truststore, SECRET);
        mojo.project = new MavenProject();
        mojo.project.setGroupId(groupId);
        mojo.project.setArtifactId("tool");
        mojo.project.setVersion(version);
        mojo.project.getBuild().setFinalName("tool-" + version);
        mojo.local = new MavenArtifactRepository("local", "file:///repo", new DefaultRepositoryLayout(),
                new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy());
        return mojo;
    }

    /**
     * Set a private parameter, as Maven does.
     * 
     * @param mojo
     *            the mojo
     * @param name
     *            field name
     * @param value
     *            the value
     * @throws Exception
     *             on error
     */
    private static void set(final LdapArtifactMojo mojo, final String name, final Object value) throws Exception {
        Field field = LdapArtifactMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    /**
     * Check that the artifact entry under the group holds the version and its URL, and is listed
     * in the group.
     * 
     * @param group
     *            group entry DN
     * @param path
     *            groupId as a path, e.g. "/org/example/tools"
     * @param version
     *            expected version
     * @throws Exception
     *             on error
     */
    private void assertArtifact(final String group, final String path, final String version) throws Exception {
        Entry artifact = server.getEntry("ou=tool," + group);
        assertEquals(version, artifact.getAttributeValue("serialNumber"));
        String url = artifact.getAttributeValue("labeledURI");
        assertTrue(url, url.endsWith(path + "/tool/" + version + "/tool-" + version + ".jar"));
        assertTrue(server.getEntry(group).hasAttributeValue("uniqueMember", "ou=tool," + group));
    }

    /**
     * The first run creates a group entry per groupId part and the artifact entry.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void firstRunCreatesGroupsAndArtifact() throws Exception {
        server = startServer(null);
        mojo("org.example.tools", "1.0", SECRET, null, null).execute();

        assertEquals("org", server.getEntry("ou=org,dc=repo").getAttributeValue("cn"));
        assertEquals("org.example", server.getEntry("ou=example,ou=org,dc=repo").getAttributeValue("cn"));
        assertEquals("org.example.tools", server.getEntry("ou=tools,ou=example,ou=org,dc=repo").getAttributeValue("cn"));
        assertArtifact("ou=tools,ou=example,ou=org,dc=repo", "/org/example/tools", "1.0");
    }

    /**
     * A later run replaces version and URL of the same entry.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void secondRunReplacesVersion() throws Exception {
        server = startServer(null);
        mojo("org.example.tools", "1.0", SECRET, null, null).execute();
        String uid = server.getEntry("ou=tool,ou=tools,ou=example,ou=org,dc=repo").getAttributeValue("uid");
        mojo("org.example.tools", "1.1", SECRET, null, null).execute();

        assertArtifact("ou=tools,ou=example,ou=org,dc=repo", "/org/example/tools", "1.1");
        assertEquals(uid, server.getEntry("ou=tool,ou=tools,ou=example,ou=org,dc=repo").getAttributeValue("uid"));
        assertEquals(1, server.search("dc=repo", SearchScope.SUB, Filter.createEqualityFilter("ou", "tool")).getEntryCount());
    }

    /**
     * A group below an inner group that exists already is added beside its sibling.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void secondGroupUnderExistingInnerGroup() throws Exception {
        server = startServer(null);
        mojo("org.example.tools", "1.0", SECRET, null, null).execute();
        mojo("org.example.other", "1.0", SECRET, null, null).execute();

        assertEquals("org.example.other", server.getEntry("ou=other,ou=example,ou=org,dc=repo").getAttributeValue("cn"));
        assertArtifact("ou=other,ou=example,ou=org,dc=repo", "/org/example/other", "1.0");
        assertEquals(1, server.search("dc=repo", SearchScope.SUB, Filter.createEqualityFilter("ou", "example")).getEntryCount());
    }

    /**
     * A refused bind fails the goal.
     * 
     * @throws Exception
     *             on error
     */
    @Test(expected = MojoExecutionException.class)
    public void wrongPasswordFails() throws Exception {
        server = startServer(null);
        mojo("org.example.tools", "1.0", "wrong", null, null).execute();
    }

    /**
     * In SSL mode the goal registers over LDAPS with the given key and trust stores.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void sslRegisters() throws Exception {
        File store = new File(folder.getRoot(), "store.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ldap",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", SECRET).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(store, SECRET.toCharArray());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ldap", keyStore.getCertificate("ldap"));
        File trust = new File(folder.getRoot(), "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, SECRET.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, SECRET.toCharArray());
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(keys.getKeyManagers(), null, null);
        // The server gets its own client factory, so that the JVM's default SSL context is first
        // made by the goal, after it has set the javax.net.ssl properties.
        server = startServer(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
                serverSsl.getServerSocketFactory(), serverSsl.getSocketFactory()));
        mojo("org.example.tools", "1.0", SECRET, store.getPath(), trust.getPath()).execute();

        assertArtifact("ou=tools,ou=example,ou=org,dc=repo", "/org/example/tools", "1.0");
    }

    /**
     * A SOCKS proxy that does not answer fails the run that succeeds without it, and the previous
     * default ProxySelector is back afterwards.
     * 
     * @throws Exception
     *             on error
     */
    @Test
    public void proxyIsUsedAndSelectorRestored() throws Exception {
        server = startServer(null);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector before = ProxySelector.getDefault();
        LdapArtifactMojo proxied = mojo("org.example.tools", "1.0", SECRET, null, null);
        set(proxied, "proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        set(proxied, "proxyPort", closedPort);
        try {
            proxied.execute();
            fail("connected past the proxy");
        } catch (Exception e) {
            assertSame(before, ProxySelector.getDefault());
        }
        mojo("org.example.tools", "1.0", SECRET, null, null).execute();
        assertSame(before, ProxySelector.getDefault());
    }
}
