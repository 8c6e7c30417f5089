package com.ibm.piri.util.ldap.schema;

/**
 * Replacement for the utility library's LDAP schema reader interface. Failures come back in the
 * SchemaData's error code and message, not as exceptions.
 */
public interface SchemaReader {

    /** A Vector of BasicAttributes, one per objectclass. */
    SchemaData getObjectClasses();

    /** The Attributes of the named objectclass. */
    SchemaData getObjectClass(String objectClass);

    /** A Vector of BasicAttributes, one per attribute type that the objectclass must or may hold. */
    SchemaData getAttributeDefinitions(String objectClass);
}
