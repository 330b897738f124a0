package de.quavinor.maven.plugin;

import de.quavinor.maven.plugin.item.Item;
import de.quavinor.maven.plugin.item.StringArrayItem;
import de.quavinor.maven.plugin.item.StringItem;
import de.quavinor.maven.plugin.util.LdapUtils;
import de.quavinor.maven.plugin.value.ValueItem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * Register artifacts in an ldap directory.
 * 
 * @goal register
 */
public class LdapArtifactMojo extends AbstractMojo {

    /**
     * @parameter expression="${ldap.rootdn}"
     * @required
     *           description="LDAP root dn"
     */
    private String rootdn;

    /**
     * @parameter expression="${ldap.host}"
     * @required
     *           description="LDAP host"
     */
    private String host;

    /**
     * @parameter expression="${ldap.port}"
     * @required
     *           description="LDAP port"
     */
    private Integer port;

    /**
     * @parameter expression="${ldap.user}"
     * @required
     *           description="LDAP user"
     */
    private String user;

    /**
     * @parameter expression="${ldap.password}"
     * @required
     *           description="LDAP password"
     */
    private String password;

    /**
     * @parameter expression="${ldap.ssl}" default-value="false"
     * 
     *                     description="LDAP SSL mode"
     */
    private boolean ssl;

    /**
     * @parameter expression="${ldap.keystore}"
     *            description="LDAP Keystore location (SSL)"
     */
    private String keystore;

    /**
     * @parameter expression="${ldap.keystore.password}"
     *            description="LDAP Keystore password (SSL)"
     */
    private String keystorePassword;

    /**
     * @parameter expression="${ldap.truststore}"
     *            description="LDAP Truststore location (SSL)"
     */
    private String truststore;

    /**
     * @parameter expression="${ldap.truststore.password}"
     *            description="LDAP Truststore password (SSL)"
     */
    private String truststorePassword;

    /**
     * @parameter expression="${proxy.host}"
     *            description="Proxy host"
     */
    private String proxyHost;

    /**
     * @parameter expression="${proxy.port}"
     *            description="Proxy port"
     */
    private Integer proxyPort;

    /**
     * @parameter expression="${project}"
     * @required
     * @readonly
     *           description="Maven project reference"
     */
    protected MavenProject project;

    /**
     * @parameter expression="${localRepository}"
     * @required
     * @readonly
     *           description="Local repository reference"
     */
    protected ArtifactRepository local;

    /**
     * Custom {@link ProxySelector} for LDAP access.
     * 
     */
    class LdapProxySelector extends ProxySelector {
        /**
         * The selector that was the default before execute() ran; execute() installs it again when
         * it finishes.
         */
        private final ProxySelector defaultProxySelector;

        public LdapProxySelector(ProxySelector defaultProxySelector) {
            this.defaultProxySelector = defaultProxySelector;
        }

        public ProxySelector getDefaultProxySelector() {
            return defaultProxySelector;
        }

        /**
         * Every URI gets exactly one entry. That entry is a SOCKS proxy when proxyHost and
         * proxyPort are both set, and a direct connection otherwise, so the list is never empty.
         */
        @Override
        public List<Proxy> select(URI uri) {
            List<Proxy> proxies = new ArrayList<Proxy>();
            // A host without a port, or a port without a host, falls back to a direct connection.
            if (null != proxyHost && null != proxyPort) {
                SocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, addr);
                proxies.add(proxy);
            } else {
                proxies.add(Proxy.NO_PROXY);
            }
            return proxies;
        }

        /**
         * A failed connection through the chosen proxy is rethrown unchecked, wrapping the
         * IOException.
         */
        @Override
        public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Empty constructor.
     */
    public LdapArtifactMojo() {
    }

    /**
     * Constructor.
     * 
     * @param rootdn
     * @param host
     * @param port
     * @param user
     * @param password
     * @param ssl
     * @param keystore
     * @param keystorePassword
     * @param truststore
     * @param truststorePassword
     */
    public LdapArtifactMojo(final String rootdn, final String host, final Integer port, final String user, 
            final String password, final boolean ssl, final String keystore, final String keystorePassword, 
            final String truststore, final String truststorePassword) {
        this();
        this.rootdn = rootdn;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.ssl = ssl;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
        this.truststore = truststore;
        this.truststorePassword = truststorePassword;
    }

    /**
     * 
     * @see org.apache.maven.plugin.AbstractMojo#execute()
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Coordinates of the project being built; they decide which group and artifact entries are
        // checked.
        final String groupId = project.getGroupId();
        final String artifactId = project.getArtifactId();
        final String version = project.getVersion();

        // Wraps the current default so the finally block below can restore it.
        final LdapProxySelector ldapProxySelector = new LdapProxySelector(ProxySelector.getDefault());

        try {
            // The default selector is JVM-wide. It is installed before the context is created so
            // that sockets opened during the bind consult it.
            ProxySelector.setDefault(ldapProxySelector);
            final Properties env = new Properties();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            // These are JVM-wide system properties, so they also apply to later SSL connections in
            // the same process. System.setProperty rejects null values, so in SSL mode all four
            // store settings must be given.
            if (ssl) {
                System.setProperty("javax.net.ssl.keyStore", keystore);
                System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
                System.setProperty("javax.net.ssl.trustStore", truststore);
                System.setProperty("javax.net.ssl.trustStorePassword", truststorePassword);

                env.put(Context.PROVIDER_URL, "ldaps://" + host + ":" + port.intValue());
            } else {
                env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port.intValue());
            }
            // Simple bind with user as the principal and password as the credentials, both passed
            // as given.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password);

            // Connects and binds here. A refused bind arrives as NamingException and becomes a
            // MojoExecutionException below.
            DirContext ctx = new InitialDirContext(env);
            try {
                // Order matters: the artifact step looks for an entry whose cn is the full
                // groupId, and the group step creates such entries when none exist.
                checkGroupEntry(ctx, groupId);
                checkArtifactEntry(ctx, groupId, artifactId, version);
            } finally {
                // The context is closed even when a check fails, before the selector is restored.
                ctx.close();
            }
        } catch (NamingException e) {
            getLog().error("Error accessing ldap server");
            throw new MojoExecutionException("Error accessing ldap server", e);
        } finally {
            // Restores the previous default even after a failed bind or search.
            ProxySelector.setDefault(ldapProxySelector.getDefaultProxySelector());
        }
    }

    /**
     * Check, if a matching group-entry with the projects groupId exists. If not
     * create a new group-entry for each missing part of the groupId.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param groupId
     *            projects groupId
     * @throws NamingException
     *             on error
     */
    private void checkGroupEntry(final DirContext ctx, final String groupId) throws NamingException {
        // Looks for any entry whose cn equals the full groupId, fetching only its uniqueMember
        // values. If at least one matches, nothing is created.
        Map<String, Set<String>> results = LdapUtils.findMemberOfEntry(ctx, rootdn, LdapAttributes.UNIQUEMEMBER.getValue(),
                String.format("(%1$s=%2$s)", LdapAttributes.CN.getValue(), groupId));

        if (results.isEmpty()) {
            // For example, "org.example.tools" gives the parts "org", "example" and "tools",
            // handled from the outermost part inward.
            String[] parents = groupId.split("[.]");
            List<String> path = new ArrayList<String>();

            for (String parent : parents) {
                path.add(parent);
                // Each part is searched by the dotted path so far as cn, as createGroupEntry stores it.
                Map<String, Set<String>> foundEntry = LdapUtils.findMemberOfEntry(ctx, rootdn, LdapAttributes.UNIQUEMEMBER.getValue(),
                        String.format("(%1$s=%2$s)", LdapAttributes.CN.getValue(), String.join(".", path)));
                if (foundEntry.isEmpty()) {
                    // The DN runs from the innermost part outward. With path [org, example] and
                    // rootdn "dc=repo" it becomes "ou=example,ou=org,dc=repo", since rootdn is
                    // appended right after the trailing comma.
                    StringBuilder targetName = new StringBuilder();
                    for (int i = path.size() - 1; i >= 0; i--) {
                        targetName.append(String.format("%1$s=%2$s,", LdapAttributes.OU.getValue(), path.get(i)));
                    }
                    // The cn is the path so far joined with dots, e.g. "org.example".
                    StringBuilder commonName = new StringBuilder();
                    for (int i = 0; i < path.size(); i++) {
                        commonName.append(path.get(i));
                        if (i < (path.size() - 1)) {
                            commonName.append(".");
                        }
                    }

                    // The outermost parts are created first, so a parent is added before its
                    // children, as an LDAP add requires.
                    createGroupEntry(ctx, parent, commonName.toString(), String.format("%1$s%2$s", targetName.toString(), rootdn));
                }
            }
        }
    }

    /**
     * Checks, if the artifact-entry with the projects artifactId exists. If so
     * update it, if not create a new entry. If there is more than one parent,
     * this is done for each parent-entry.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param groupId
     *            projects groupId
     * @param artifactId
     *            projects artifactId
     * @param version
     *            projects version
     * @throws NamingException
     *             on error
     */
    private void checkArtifactEntry(final DirContext ctx, final String groupId, final String artifactId, final String version)
            throws NamingException {
        // Every entry with cn=groupId is handled, so each such group gets its own artifact entry.
        Map<String, Set<String>> results = LdapUtils.findMemberOfEntry(ctx, rootdn, LdapAttributes.UNIQUEMEMBER.getValue(),
                String.format("(%1$s=%2$s)", LdapAttributes.CN.getValue(), groupId));

        for (Map.Entry<String, Set<String>> result : results.entrySet()) {
            boolean exists = false;
            // Search result names are relative to rootdn, so rootdn is appended to form the full
            // DN.
            String parent = result.getKey() + "," + rootdn;
            // For example, artifactId "tool" under "ou=example,ou=org,dc=repo" gives
            // "ou=tool,ou=example,ou=org,dc=repo".
            String targetEntry = String.format("%1$s=%2$s,%3$s", LdapAttributes.OU.getValue(), artifactId, parent);
            // Argument 7 ("/", as in any URL) joins the parts, and the dots in groupId become
            // separators too. For example, "org.example", "tool", "1.0", final name "tool-1.0" and
            // packaging "jar" give the repository URL followed by
            // "/org/example/tool/1.0/tool-1.0.jar".
            String url = String.format("%1$s%7$s%2$s%7$s%3$s%7$s%4$s%7$s%5$s.%6$s", local.getUrl(),
                    groupId.replace(".", "/"), artifactId, version, project.getBuild()
                            .getFinalName(), project.getPackaging(), "/");

            // Member DNs are compared as plain strings, ignoring case. A match means the entry
            // exists, and only its version and URL are replaced.
            for (String member : result.getValue()) {
                if (member.equalsIgnoreCase(targetEntry)) {
                    updateArtifactEntry(ctx, version, url, targetEntry);
                    exists = true;
                    break;
                }
            }
            // Not listed as a member of this group, so the entry is created and then linked.
            if (!exists) {
                createArtifactEntry(ctx, parent, artifactId, version, url, targetEntry);
            }
        }

    }

    /**
     * Create the group-entry.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param entryName
     *            the entry-name
     * @param commonName
     *            common name of the entry
     * @param targetName
     *            target entry name
     * @throws NamingException
     *             on error
     */
    private void createGroupEntry(final DirContext ctx, final String entryName, final String commonName, final String targetName)
            throws NamingException {
        // The group's own DN is stored as its first uniqueMember, and cn holds the dotted path.
        ValueItem<Item>[] values = new ValueItem[] { new ValueItem<Item>(DirContext.ADD_ATTRIBUTE,
                LdapAttributes.OBJECTCLASS.getValue(), new StringArrayItem("groupOfUniqueNames", "top")),
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.UNIQUEMEMBER.getValue(), new StringItem(targetName)),
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.CN.getValue(), new StringItem(commonName)),
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.OU.getValue(), new StringItem(entryName)) };

        // Throws NamingException if the entry already exists or its parent is missing.
        LdapUtils.addEntry(ctx, targetName, values);
    }

    /**
     * Create the artifact-entry.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param parentName
     *            the parent entry name
     * @param version
     *            projects version
     * @param entryName
     *            the entry-name
     * @param url
     *            the artifact local url
     * @param targetName
     *            target entry name
     * @throws NamingException
     *             on error
     */
    private void createArtifactEntry(final DirContext ctx, final String parentName, final String entryName, final String version,
            final String url, final String targetName) throws NamingException {
        // Each new artifact entry gets a random UUID as uid. The version goes into serialNumber
        // and the artifact path into labeledURI.
        ValueItem<Item>[] values = new ValueItem[] {
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.OBJECTCLASS.getValue(), new StringArrayItem("uidObject",
                        "top", "organizationalUnit", "extensibleObject", "labeledURIObject")),
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.UID.getValue(), new StringItem(UUID.randomUUID()
                        .toString())), new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.OU.getValue(), new StringItem(
                        entryName)),
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.LABELED_URI.getValue(), new StringItem(url)),
                new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.SERIALNUMBER.getValue(), new StringItem(version)) };

        // The entry is added before it is linked, so a failed add leaves the parent untouched.
        LdapUtils.addEntry(ctx, targetName, values);

        // Lists the new entry in the parent's uniqueMember, which is what checkArtifactEntry
        // matches on in later runs.
        LdapUtils.modifyMember(ctx, parentName, new ValueItem<Item>(DirContext.ADD_ATTRIBUTE, LdapAttributes.UNIQUEMEMBER.getValue(),
                new StringItem(targetName)));
    }

    /**
     * Update the artfifact-entry.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param version
     *            the entries version
     * @param url
     *            the entries url
     * @param targetName
     *            target entry name
     * @throws NamingException
     *             on error
     */
    private void updateArtifactEntry(final DirContext ctx, final String version, final String url, final String targetName)
            throws NamingException {
        // REPLACE overwrites all existing values of both attributes; uid and ou stay as they were.
        ValueItem<Item>[] values = new ValueItem[] {
                new ValueItem<Item>(DirContext.REPLACE_ATTRIBUTE, LdapAttributes.SERIALNUMBER.getValue(), new StringItem(version)),
                new ValueItem<Item>(DirContext.REPLACE_ATTRIBUTE, LdapAttributes.LABELED_URI.getValue(), new StringItem(url)) };

        LdapUtils.modifyMember(ctx, targetName, values);
    }

}
