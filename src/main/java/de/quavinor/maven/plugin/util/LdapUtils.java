package de.quavinor.maven.plugin.util;

import de.quavinor.maven.plugin.item.Item;
import de.quavinor.maven.plugin.item.StringArrayItem;
import de.quavinor.maven.plugin.item.StringItem;
import de.quavinor.maven.plugin.value.ValueItem;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Utility class for handling default ldap operations.
 * 
 */
public final class LdapUtils {

    /**
     * Search for values of a single 'memberOf'-element where all filter
     * criteria match.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param rootDn
     *            root-dn
     * @param returnAttribute
     *            defines the attributes to retrieve of the result-element. If
     *            not set, all attributes are returned.
     * @param filters
     *            search filter (single filters will be combined using logical
     *            'and'). E.g.: (&(sn=*)(ou=*)...)
     * @return the value of the found entries.
     * @throws NamingException
     *             on error
     */
    public static Map<String, Set<String>> findMemberOfEntry(final DirContext ctx, final String rootDn, final String returnAttribute,
            final String... filters) throws NamingException {
        // Keys are result names relative to rootDn. Each value is the set of all returned
        // attribute values of that entry, merged together.
        Map<String, Set<String>> results = new HashMap<String, Set<String>>();

        SearchControls sc = new SearchControls();
        // A null returnAttribute asks for all user attributes through "*".
        if (null != returnAttribute) {
            sc.setReturningAttributes(new String[] { returnAttribute });
        } else {
            sc.setReturningAttributes(new String[] { "*" });
        }
        // Searches the whole subtree below rootDn, not just its direct children.
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The filters are joined under one '&', and each filter string is wrapped in its own
        // parentheses. With no filters, the single term "objectClass=*" is used, which every entry
        // matches.
        StringBuilder filterString = new StringBuilder();
        filterString.append("(&");
        if (filters.length == 0) {
            filterString.append("(").append(String.format("%1$s=%2$s", "objectClass", "*")).append(")");
        } else {
            for (String filter : filters) {
                filterString.append("(").append(filter).append(")");
            }
        }
        filterString.append(")");

        NamingEnumeration<SearchResult> searchResults = ctx.search(rootDn, filterString.toString(), sc);
        try {
            while (searchResults.hasMoreElements()) {
                // A fresh set for each result keeps the values of different entries apart.
                Set<String> members = new HashSet<String>();
                SearchResult searchResult = searchResults.nextElement();

                NamingEnumeration<? extends Attribute> attrs = searchResult.getAttributes().getAll();

                while (attrs.hasMoreElements()) {
                    NamingEnumeration<?> attributes = attrs.nextElement().getAll();
                    while (attributes.hasMoreElements()) {
                        // Binary values, such as userPassword, come as byte arrays and are read as
                        // UTF-8 text; every other value is a String.
                        Object value = attributes.nextElement();
                        String attribute = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                                : (String) value;
                        members.add(attribute);
                    }
                }
                results.put(searchResult.getName(), members);
            }
        } finally {
            // Closes the enumeration even when reading a result fails.
            searchResults.close();
        }
        return results;
    }

    /**
     * Add an entry, which contains all given items.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param targetName
     *            the target elements name
     * @param attributes
     *            attributes to add
     * @throws NamingException
     *             on error
     */
    public static void addEntry(final DirContext ctx, final String targetName, final ValueItem<Item>... attributes)
            throws NamingException {
        // Attribute IDs are compared ignoring case, so a later put with the same ID, in any case,
        // replaces the earlier attribute.
        Attributes attrs = new BasicAttributes(true); // case-ignore
        for (ValueItem<Item> attribute : attributes) {
            String key = attribute.getKey();
            Item value = attribute.getValue();

            // Items of any other type are skipped without error.
            if (value instanceof StringItem) {
                StringItem stringItem = (StringItem) value;
                attrs.put(new BasicAttribute(key, stringItem.getItem()));
            } else if (value instanceof StringArrayItem) {
                StringArrayItem stringArrayItem = (StringArrayItem) value;
                // One attribute holding one value per string, e.g. the objectClass list.
                Attribute subAttrs = new BasicAttribute(key);
                for (String item : stringArrayItem.getItem()) {
                    subAttrs.add(item);
                }
                attrs.put(subAttrs);
            }
        }
        // targetName is resolved relative to ctx. This fails if the entry exists or its parent
        // does not.
        ctx.createSubcontext(targetName, attrs);
    }

    /**
     * Modify the member of the subtree.
     * 
     * @param ctx
     *            {@link DirContext}
     * @param entry
     *            the entry to modify
     * @param attributes
     *            attributes to modify
     * @throws NamingException
     *             on error
     */
    public static void modifyMember(final DirContext ctx, final String entry, final ValueItem<Item>... attributes)
            throws NamingException {

        // One modification per ValueItem, kept in the given order and sent in a single
        // modifyAttributes call.
        ModificationItem[] mods = new ModificationItem[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            ValueItem<Item> attribute = attributes[i];
            Item value = attribute.getValue();

            if (value instanceof StringItem) {
                StringItem stringValue = (StringItem) value;
                mods[i] = new ModificationItem(attribute.getMode(), new BasicAttribute(attribute.getKey(), stringValue.getItem()));
            } else if (value instanceof StringArrayItem) {
                StringArrayItem stringArrayValue = (StringArrayItem) value;

                String[] items = stringArrayValue.getItem();
                // One attribute holding one value per string, as in addEntry.
                Attribute subAttrs = new BasicAttribute(attribute.getKey());
                for (String item : items) {
                    subAttrs.add(item);
                }
                mods[i] = new ModificationItem(attribute.getMode(), subAttrs);
            }
        }
        // entry is resolved relative to ctx.
        ctx.modifyAttributes(entry, mods);
    }
}
