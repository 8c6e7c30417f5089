package com.ibm.swat.lom;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Replacement for the LOM client library's client: builds LDIF envelopes (transaction ID, client
 * DN, LDIF charset and the LDIF encoded in it; no cryptography) and puts them on the request
 * queue of the LOM server stand-in. The SSL, certificate and key store settings are kept only.
 */
public class LOM extends MQClient {

    private String id = "LOM";
    private String ldifCharSet = "ISO-8859-1";
    private boolean useSSLSecurity;
    private String sslCipherSuite;

    public void setUseSSLSecurity(boolean useSSLSecurity, String sslCipherSuite) {
        this.useSSLSecurity = useSSLSecurity;
        this.sslCipherSuite = sslCipherSuite;
    }

    public void init(String ldapHostName, String applicationDN, String kdbFile, String kdbPsw, String ldifVersion,
            String ldifCharSet, String certSearchBase, String certSearchFilter, boolean useSasl) throws LOMException {
        initClient(applicationDN, kdbFile, kdbPsw);
        this.ldifCharSet = ldifCharSet;
    }

    public void init(Map<String, ?> parms) throws LOMException {
        initClient(parms);
        String charSet = value(parms, "com.ibm.ed.lom.client.ldif.charset");
        if (charSet != null) {
            ldifCharSet = charSet;
        }
    }

    public void setID(String id) {
        this.id = id;
    }

    public byte[] use_LDIF(String ldif) throws LOMException {
        return use_LDIF(ldif, id);
    }

    public byte[] use_LDIF(String ldif, String transactionId) throws LOMException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(transactionId);
            out.writeUTF(clientDn);
            out.writeUTF(ldifCharSet);
            byte[] encoded = ldif.getBytes(ldifCharSet);
            out.writeInt(encoded.length);
            out.write(encoded);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new LOMException("Unable to build the LDIF envelope: " + e);
        }
    }

    public void sendEnvelope(byte[] envelope) throws LOMException {
        exchange(envelope);
    }
}
