/*
 * Checks MIMEFilterImpl: a listed type is accepted and an unlisted one refused, while a null type,
 * or a null list of types, is accepted.
 */
package com.dalvaza.papi.framework.connectors.container;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MIMEFilterImplTest {

    @Test
    public void acceptsOnlyListedMimesAndEverythingWhenEmpty() {
        MIMEFilter filter = new MIMEFilterImpl(new String[] {"application/zip", "application/x-tar"});
        assertTrue(filter.accept("application/zip"));
        assertFalse(filter.accept("text/plain"));
        assertTrue(filter.accept(null));
        assertTrue(new MIMEFilterImpl((String[]) null).accept("text/plain"));
        // The single-string constructor splits the list on commas and ignores the space after a
        // comma.
        assertTrue(new MIMEFilterImpl("application/zip, application/x-tar").accept("application/x-tar"));
        assertFalse(new MIMEFilterImpl("application/zip").accept("text/plain"));
    }
}
