package com.ibm.piri.util.ldap.schema;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Replacement for the utility library's schema reader: reads, through JNDI, the schema that the
 * server publishes for a base entry. Each definition comes back as BasicAttributes whose IDs are
 * the definition's field names in lower case (name, desc, sup, must, may, syntax, ...), with
 * String values. Failures come back in the SchemaData's error code and message, not as exceptions.
 */
public class IBMSchemaReader {

    private static final String CLASS = "ClassDefinition";
    private static final String ATTRIBUTE = "AttributeDefinition";

    private final DirContext schema;
    private Map<String, BasicAttributes> attributeTypes;

    public IBMSchemaReader(DirContext ctx, String base) throws NamingException {
        schema = ctx.getSchema(base);
    }

    /** A Vector of BasicAttributes, one per objectclass. */
    public SchemaData getObjectClasses() {
        try {
            Vector<BasicAttributes> classes = new Vector<BasicAttributes>();
            for (NamingEnumeration<NameClassPair> names = schema.list(CLASS); names.hasMore();) {
                classes.add(definition(CLASS, names.next().getName()));
            }
            return new SchemaData(classes);
        } catch (NamingException e) {
            return new SchemaData(1, e.toString(), null);
        }
    }

    /** The Attributes of the named objectclass. */
    public SchemaData getObjectClass(String objectClass) {
        try {
            return new SchemaData(definition(CLASS, objectClass));
        } catch (NamingException e) {
            return new SchemaData(1, e.toString(), null);
        }
    }

    /** A Vector of BasicAttributes, one per attribute type that the objectclass must or may hold. */
    public SchemaData getAttributeDefinitions(String objectClass) {
        try {
            Set<String> names = new LinkedHashSet<String>();
            collectAttributeNames(objectClass, names);
            Vector<BasicAttributes> definitions = new Vector<BasicAttributes>();
            for (String name : names) {
                BasicAttributes type = attributeTypes().get(name);
                definitions.add(type != null ? type : definition(ATTRIBUTE, name));
            }
            return new SchemaData(definitions);
        } catch (NamingException e) {
            return new SchemaData(1, e.toString(), null);
        }
    }

    /**
     * Every attribute type, keyed by each of its names in lower case, read once: the schema names
     * each attribute type by its first name, while a class may use any of them.
     */
    private Map<String, BasicAttributes> attributeTypes() throws NamingException {
        if (attributeTypes == null) {
            Map<String, BasicAttributes> types = new HashMap<String, BasicAttributes>();
            for (NamingEnumeration<NameClassPair> all = schema.list(ATTRIBUTE); all.hasMore();) {
                BasicAttributes type = definition(ATTRIBUTE, all.next().getName());
                for (int i = 0; i < type.get("name").size(); i++) {
                    types.put(type.get("name").get(i).toString().toLowerCase(), type);
                }
            }
            attributeTypes = types;
        }
        return attributeTypes;
    }

    /** The MUST and MAY attribute names, in lower case, of the class and of its superclasses. */
    private void collectAttributeNames(String objectClass, Set<String> names) throws NamingException {
        Attributes definition = schema.getAttributes(CLASS + "/" + objectClass);
        for (String id : new String[] { "MUST", "MAY" }) {
            Attribute attr = definition.get(id);
            for (int i = 0; attr != null && i < attr.size(); i++) {
                names.add(attr.get(i).toString().toLowerCase());
            }
        }
        Attribute sup = definition.get("SUP");
        for (int i = 0; sup != null && i < sup.size(); i++) {
            collectAttributeNames(sup.get(i).toString(), names);
        }
    }

    private BasicAttributes definition(String kind, String name) throws NamingException {
        BasicAttributes result = new BasicAttributes(true);
        for (NamingEnumeration<? extends Attribute> all = schema.getAttributes(kind + "/" + name).getAll(); all.hasMore();) {
            Attribute field = all.next();
            BasicAttribute copy = new BasicAttribute(field.getID().toLowerCase());
            for (int i = 0; i < field.size(); i++) {
                copy.add(String.valueOf(field.get(i)));
            }
            result.put(copy);
        }
        return result;
    }
}
