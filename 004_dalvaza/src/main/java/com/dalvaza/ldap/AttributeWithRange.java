/*
 * Wraps an Attribute whose ID may carry a ";range=start-end" suffix; getID reports the name
 * without the suffix. For a ranged attribute, the first listValues call collects every value into
 * attributeValues. It starts with the wrapped attribute's own values, then searches the entry
 * again for each following range until a returned range ends in "*". An unranged attribute simply
 * delegates to the wrapped one.
 */
package com.dalvaza.ldap;

import com.dalvaza.commons.iterator.FetchIterator;
import com.dalvaza.commons.iterator.IterableIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttributeWithRange implements Attribute{
    /**
     * Group 1 is the base name and group 3 the end index or "*"; for example,
     * "member;range=0-1499" gives "member" and "1499".
     */
    public static final Pattern pattern = Pattern.compile("(.*);range=([0-9]+)-(\\*|([0-9]+))");

    private Connection connection;
    private Attribute a;
    private String dn;
    private String id;
    private boolean hasRanges = false;
    
    /**
     * 
     * @param a the wrapped attribute
     * @param dn DN of the entry holding the attribute
     * @param c connection used to fetch the remaining ranges
     */
    public AttributeWithRange(Attribute a, String dn, Connection c) {
        this.dn = dn;
        this.connection = c;
        this.a = a;
        Matcher m = pattern.matcher(a.getID());
        if (m.matches()){
            id = m.group(1);
            hasRanges = true;
        } else {
            id = a.getID();
        }
    }

    public String getID () {
        return id;
    }

    List<Object> attributeValues;
    public Iterator<Object> listValues () throws LDAPException{		
        if ( ! hasRanges){
            return a.listValues();
        } else {
            // Values are fetched only on the first call; later calls iterate the same cached list
            // without searching again.
            if (attributeValues == null) {
                attributeValues = new ArrayList<Object>();
                for (Object c : new IterableIterator<Object>(new AttributeIterator(connection, a, dn))) {
                    attributeValues.add(c);
                }
            }
            return attributeValues.iterator();
        }
    }

    public static class AttributeIterator extends FetchIterator<Object>{
        Connection c;
        Attribute attribute;
        String entryDn;
        String id;
        /**
         * A value of -1 means no further range to fetch; it stays -1 when the starting ID ends in
         * "*" or has no range suffix.
         */
        int end = -1;
        List<Iterator<Object>> iterators = new ArrayList<Iterator<Object>>();

        public AttributeIterator(Connection c, Attribute a, String entryDN) throws LDAPException {
            this.c = c;
            this.attribute = a;
            this.entryDn = entryDN;
            Matcher m = pattern.matcher(a.getID());
            if(m.matches()){
                id = m.group(1);
                String endString = m.group(3);
                if (!"*".equals(endString)) {
                    end = Integer.valueOf(endString);
                }
            }

        }

        boolean attributeIteratorFetched = false;

        @Override
        protected Iterator<Object> fetchNext() {
            // The first call yields the wrapped attribute's own values; each later call searches
            // for the range after end.
            if(!attributeIteratorFetched){
                attributeIteratorFetched = true;
                try {
                    return attribute.listValues();
                } catch (LDAPException e) {
                    // fetchNext cannot throw checked exceptions, so the LDAPException is rethrown
                    // unchecked, keeping only its message.
                    throw new RuntimeException(e.getMessage());
                }
            }
            if(end == -1) return null;
            List<String> attrs = new ArrayList<String>();
            // The request starts just past the last received index; with end 1499 it asks for
            // "member;range=1500-*".
            String attrName = id
            + ";range="
            + (end + 1)
            + "-*";

            attrs.add(attrName);
            try {
                // Scope 0 is the object scope in SearchControls numbering, so only the entry
                // itself is read; 1000 is the timeout.
                Iterator<Entry> results = c.search(entryDn, "(objectClass=*)", attrs, 0, 1000);
                Iterator<Object> itToSend = null;
                for (Entry e: new IterableIterator<Entry>(results)) {
                    for (Attribute a: new IterableIterator<Attribute>(e.listAttributes())) {
                        Matcher m = pattern.matcher(a.getID());
                        if (m.matches()) {
                            String endString = m.group(3);

                            if (!"*".equals(endString)) {
                                // The end the server reports drives the next request; "*" sets -1,
                                // so the following fetchNext returns null.
                                end = Integer.valueOf(endString);
                            } else {
                                end = -1;
                            }
                            itToSend = a.listValues();
                        }
                    }
                }
                // A null result, when no ranged attribute came back, ends the iteration in
                // FetchIterator.
                return itToSend;
            } catch (LDAPException e) {
                throw new RuntimeException(e.getMessage());
            }
        }

    }

}
