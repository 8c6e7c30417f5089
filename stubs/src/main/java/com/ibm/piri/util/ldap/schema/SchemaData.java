package com.ibm.piri.util.ldap.schema;

/**
 * Replacement for the utility library's schema query result: the data, or an error code (0 when
 * fine) and message ("" when fine).
 */
public class SchemaData {

    private final int errorCode;
    private final String errorMessage;
    private final Object schemaData;

    SchemaData(Object schemaData) {
        this(0, "", schemaData);
    }

    SchemaData(int errorCode, String errorMessage, Object schemaData) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.schemaData = schemaData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Object getSchemaData() {
        return schemaData;
    }
}
