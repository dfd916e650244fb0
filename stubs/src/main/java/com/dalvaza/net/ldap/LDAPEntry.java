/* Stand-in for the maker's LDAP client library (not available here); it hands on to the UnboundID LDAP SDK. */
package com.dalvaza.net.ldap;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** A search result: its DN and one LDAPAttribute per attribute value. */
public class LDAPEntry {
    public String dn;
    public LDAPAttribute[] contents;

    LDAPEntry(Entry entry) {
        dn = entry.getDN();
        List<LDAPAttribute> values = new ArrayList<LDAPAttribute>();
        for (Attribute a : entry.getAttributes()) {
            for (byte[] v : a.getValueByteArrays()) {
                try {
                    values.add(new LDAPTextAttribute(a.getName(),
                        StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(v)).toString()));
                } catch (CharacterCodingException e) {
                    values.add(new LDAPBinaryAttribute(a.getName(), v));
                }
            }
        }
        contents = values.toArray(new LDAPAttribute[0]);
    }
}
