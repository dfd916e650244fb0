package com.dalvaza.commons.iterator;

import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class EnumIterator<T> implements java.util.Iterator<T>{
    private Enumeration<? extends T> enumeration;
    private NamingEnumeration<? extends T> nenumeration;

    public EnumIterator(Enumeration<? extends T> enumeration){
        this.enumeration = enumeration;
    }
    public EnumIterator(NamingEnumeration<? extends T> enumeration){
        // Adapts an Enumeration or a NamingEnumeration to a read-only Iterator, so they can be
        // used where an Iterator is expected; remove always throws.
        this.enumeration = enumeration;
        // Both fields hold the same object, and a non-null nenumeration makes hasNext and next use
        // hasMore and next, which report directory errors as NamingException.
        this.nenumeration = enumeration;
    }

    @Override
    public boolean hasNext() {
        if(nenumeration != null){
            try {
                return nenumeration.hasMore();
            } catch (NamingException e) {
                // Iterator methods cannot throw checked exceptions, so the NamingException is
                // rewrapped unchecked, keeping its message and cause.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return enumeration.hasMoreElements();
    }

    @Override
    public T next() {
        if(nenumeration != null){
            try {
                return nenumeration.next();
            } catch (NamingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return enumeration.nextElement();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
