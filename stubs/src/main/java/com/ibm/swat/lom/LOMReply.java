/*
 * Reads back, field by field in the same order, the message that toMessage writes: two UTF
 * strings, two int-and-message return codes, then the LDIF as Base64 of its UTF-8 bytes. decrypt
 * decodes that text once; getLDIF gives Base64 before it.
 */
package com.ibm.swat.lom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Replacement for the LOM client library's reply: what the LOM server stand-in did with one
 * envelope. The LDIF travels Base64-encoded until LOMReplyManager.decryptReply decodes it.
 */
public class LOMReply {

    /** A return code and its message. */
    public static class ReturnCode {
        private final int code;
        private final String message;

        ReturnCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final String exploiterDN;
    private final String id;
    private final ReturnCode entitlementRc;
    private final ReturnCode ldapRc;
    private String ldif;
    private boolean decrypted;

    LOMReply(byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        exploiterDN = in.readUTF();
        id = in.readUTF();
        entitlementRc = new ReturnCode(in.readInt(), in.readUTF());
        ldapRc = new ReturnCode(in.readInt(), in.readUTF());
        ldif = in.readUTF();
    }

    /** The reply message that the LOM server stand-in puts on the reply queue. */
    static byte[] toMessage(String exploiterDN, String id, int entitlementRc, String entitlementMessage, int ldapRc,
            String ldapMessage, String ldif) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(exploiterDN);
        out.writeUTF(id);
        out.writeInt(entitlementRc);
        out.writeUTF(entitlementMessage);
        out.writeInt(ldapRc);
        out.writeUTF(ldapMessage);
        out.writeUTF(Base64.getEncoder().encodeToString(ldif.getBytes(StandardCharsets.UTF_8)));
        return bytes.toByteArray();
    }

    void decrypt() {
        if (!decrypted) {
            ldif = new String(Base64.getDecoder().decode(ldif), StandardCharsets.UTF_8);
            decrypted = true;
        }
    }

    public String getExploiterDN() {
        return exploiterDN;
    }

    public ReturnCode getEntitlement_RC() {
        return entitlementRc;
    }

    public ReturnCode getLDAP_RC() {
        return ldapRc;
    }

    public String getID() {
        return id;
    }

    public String getLDIF() {
        return ldif;
    }

    public boolean wasSuccessful() {
        return entitlementRc.getCode() == 0 && ldapRc.getCode() == 0;
    }
}
