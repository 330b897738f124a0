package de.quavinor.maven.plugin;

/**
 * LDAP Attributes.
 * 
 * 
 */
public enum LdapAttributes {
    /**
     * uniqueMember.
     */
    UNIQUEMEMBER("uniqueMember"),
    /**
     * ou.
     */
    OU("ou"),

    /**
     * cn.
     */
    CN("cn"),

    /**
     * serialNumber.
     */
    SERIALNUMBER("serialNumber"),

    /**
     * uid.
     */
    UID("uid"),

    /**
     * labeledURI.
     */
    LABELED_URI("labeledURI"),

    /**
     * objectClass.
     */
    OBJECTCLASS("objectClass");

    /**
     * Attribute name exactly as used in search filters, DNs and attribute sets.
     */
    private String value;

    /**
     * 
     * @param aValue
     *            value
     */
    private LdapAttributes(final String aValue) {
        value = aValue;
    }

    /**
     * Provide the value.
     * 
     * @return value
     */
    public String getValue() {
        return value;
    }
}
