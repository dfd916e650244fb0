package com.dalvaza.ldap;

import com.dalvaza.commons.iterator.FetchIterator;
import com.dalvaza.commons.iterator.IterableIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.SearchControls;

import org.apache.log4j.Logger;

public class RangeUtil {

    static Logger log = Logger.getLogger("connector.ldap");

    /**
     * Lets an Iterator be used in a for-each loop.
     */
    private static <T> Iterable<T> it(Iterator<T> t) {
        return new IterableIterator<T>(t);
    }

    /**
     * Get number of results to provided filter.
     * Using the parameter "exact" to false allows to return as soon as one result is found.
     *
     * @param ldap        connection
     * @param base        DN of the search
     * @param filter      LDAP filter
     * @param timeout     search timeout
     * @param exact       if set to false, allows to return as soon as one result is found
     * @return
     * @throws LDAPException
     */
    protected static int getNbResults (Connection ldap, String base, String filter, int timeout, boolean exact) throws LDAPException {
        int nb = 0;
        // The elapsed time is measured so the caller then sleeps twice as long, slowing down
        // repeated counting queries against the server.
        long start = System.currentTimeMillis();
        for (Entry entry : it(ldap.search(base, filter, new ArrayList<String>(), SearchControls.SUBTREE_SCOPE, timeout))) {
            nb = nb + 1;
            // With exact false the loop stops at the first entry, so the result is only 0 or 1.
            if (!exact) {
                break;
            }
        }
        start = System.currentTimeMillis() - start;
        try{
            Thread.sleep( (int) (2 * start));
        } catch (InterruptedException e) {

        }
        return nb;
    }

    /**
     * Get number of results to provided filter.
     *
     * @param ldap        connection
     * @param base        DN of the search
     * @param filter      LDAP filter
     * @param timeout     search timeout
     * @return
     * @throws LDAPException
     */
    protected static int getNbResults (Connection ldap, String base, String filter, int timeout) throws LDAPException {
        return getNbResults(ldap, base, filter, timeout, true);
    }

    /**
     * str to unsigned int
     * @param str
     * @return result
     */
    protected static long strToUInt(String str) {
        String strLow = str.toLowerCase();
        int n = 0;
        long result = 0;
        // Reads the first 12 letters as a base-26 number, 'a' being 0, padding short strings with
        // 'a'. For example "b" gives 26^11. Letters outside a-z give digits out of range.
        for(; n < str.length() && n < 12; n++) {
            result = 26*result + (strLow.charAt(n) - 'a');
        }
        for(; n < 12; n++) {
            result = 26*result;
        }
        return result;
    }

    /**
     * unsigned int to str
     * @param x
     * @return result
     */
    protected static String uintToStr(long x) {
        String result = "";
        // Inverse of strToUInt, left-padded with 'a' to 12 letters; strings longer than 12 letters
        // can come out when the value is out of range.
        for(; x > 0; x /= 26) {
            char c = (char) ('a' + x % 26);
            if (c < 'a') {
                c = 'a';
            }
            result = c + result;
        }
        for(; result.length() < 12; result = "a" + result) {
        }
        return result;
    }


    /**
     * Compute middle of the two strings
     * @param beg the first string
     * @param end the second string
     * @return the middle
     */
    protected static String middle(String beg, String end) {
        long x = strToUInt(beg);
        long y = strToUInt(end);
        System.out.println(x + " #  " + y + " # " + beg + " # " + end);
        // The midpoint of the two base-26 values, used to split an alphabetical interval in half.
        return uintToStr((x + y)/2);
    }

    /**
     * Utility method to combine a base filter on an attribute
     * with a ">= beg" and a "<= end". A null bound is left out.
     *
     * @param filter  base filter
     * @param attr    attribute
     * @param beg     lower bound
     * @param end     upper bound
     * @return filter
     */
    protected static String getBegEndFilter (String filter, String attr, String beg, String end) {
        // Both bounds are inclusive, so adjacent ranges sharing a bound match their common value
        // twice.
        if (beg == null) {
            return "(&" + filter + "(" + attr + "<=" + end + "))";
        } else if (end == null){
            return "(&" + filter + "(" + attr + ">=" + beg + "))";
        } else {
            return "(&" + filter + "(" + attr + ">=" + beg + ")(" + attr + "<=" + end + "))";
        }
    }

    /**
     * Returns the list of ranges
     * @param ldap a connection
     * @param base base for the filter
     * @param filter the filter
     * @param attr the attribute to split on
     * @param numerical true if the attribute is numerical
     * @param limit nb rows 
     * @param splitMin the manually specified minimum attribute value of the range
     * @param splitMax the manually specified maximum attribute value of the range
     * @param timeout search timeout
     * @param result the result list
     * @return returns a list of strings. Each consecutive pair shall be 
     * interpreted as a range.
     * @throws LDAPException
     */
    protected static List<String> getRanges(Connection ldap, String base, String filter, 
            String attr, boolean numerical, int limit,
            Long splitMin, Long splitMax, int timeout,
            List<String> result) throws LDAPException {
        // A limit of 0 means the total count of results is used as the range size.
        if (limit == 0) {
            limit = getNbResults(ldap, base, filter, timeout);
        }
        // With one result or fewer, a single range is returned covering every value.
        if (limit <= 1) {
            log.info("limit:" + limit + " -> no ranges computation");
            if (numerical) {
                result.add(null);
                result.add(Long.toString(Long.MAX_VALUE));
                return result;
            } else {
                result.add(null);
                result.add("zzzzzzzzzzzz");
                return result;
            }
        }

        if (numerical) {
            log.info("computing numerical LDAP ranges");
            log.info("limit: " + limit);

            long beg = 0;
            boolean splitted = false;
            if (splitMin != null && splitMax != null) {
                long end = 0;
                try {
                    // manual split
                    beg = splitMin;
                    end = splitMax;
                    if (beg > end) {
                        throw new RuntimeException("invalid values for splitMax and splitMin");
                    }
                    // Manual split: [beg, beg+limit-1] steps, the last one closed at splitMax.
                    // With min 0, max 250, limit 100 this gives 0-99, 100-199, 200-250.
                    while (true) {
                        result.add(Long.toString(beg));
                        if (beg + limit > end || limit == 0) {
                            break;
                        }
                        beg = beg + limit;
                        result.add(Long.toString(beg - 1));
                    }
                    result.add(Long.toString(end));
                    splitted = true;
                } catch (Exception e) {
                    log.info("unable to use manual split", e);
                }
            }
            if (!splitted) {    
                // auto split
                log.debug("using auto split");
                // Auto split starts at 0 and stops once no value at or above the window start
                // remains; empty windows are kept and skipped when searching.
                while (true) {
                    String flt = getBegEndFilter(filter, attr, Long.toString(beg), null);
                        if (getNbResults(ldap, base, flt, timeout, false) <= 0) {
                            break;
                        }
                    result.add(Long.toString(beg));
                    beg = beg + limit;
                    result.add(Long.toString(beg - 1));
                }
            }
            return result;

        } else{

            log.info("computing alphanumerical LDAP ranges");   
            log.info("limit: " + limit);
            int total = 0;
            String beg = "a";
            List<String> end = new ArrayList<String>();
            end.add("zzzzzzzzzzzz");
            result.add(null);
            result.add(beg);
            // The stack holds pending upper bounds; an interval with limit or more entries is
            // halved until small enough or no longer divisible, then emitted, its end becoming the
            // next start.
            while (end.size() > 0) {
                String last = end.get(end.size() - 1);
                int nb = getNbResults(ldap, base, getBegEndFilter(filter, attr, beg, last), timeout);
                if (nb >= limit && strToUInt(last) - strToUInt(beg) > 1) {
                    end.add(middle(beg, last));
                } else {
                    log.info("LDAP segment: [ " + beg + ", " + last + " ]");
                    result.add(beg);
                    result.add(last);
                    end.remove(end.size() - 1);
                    beg = last;
                    total += nb;
                }
            }   

            log.info("found " + total + " entries");
            return result;
        }



    }


    public static class RangeConnection implements Connection {

        private Connection delegate;
        private String splitAttr;
        private boolean numericalSplit;
        private int limit;
        private Long splitMin;
        private Long splitMax;

        public RangeConnection(Connection delegate, String splitAttr,
                boolean numericalSplit, int limit,
                Long splitMin, Long splitMax) {
            super();
            this.delegate = delegate;
            this.splitAttr = splitAttr;
            this.numericalSplit = numericalSplit;
            this.limit = limit;
            this.splitMin = splitMin;
            this.splitMax = splitMax;
        }

        @Override
        public void close() throws LDAPException {
            delegate.close();
        }

        @Override
        public Iterator<Entry> search(String name, String filter, List<String> attrs,
                int scope, int timeout) throws LDAPException {
            // Ranges are computed on every search, using extra counting queries before any entry
            // is returned.
            ArrayList<String> ranges = new ArrayList<String>();
            String[] nranges = RangeUtil.getRanges(delegate, name, filter, splitAttr,
                    numericalSplit, limit, splitMin, splitMax, timeout, ranges).toArray(new String[0]);

            return RangeUtil.searchWithRange(delegate, nranges, splitAttr, filter, name, attrs, scope, timeout);
        }
    }

    /**
     * Searches each range in turn and iterates on all found entries.
     *
     * @param connection connection to ldap
     * @param nranges consecutive pairs of range bounds
     * @param splitAttr the attribute on which the ranges are computed
     * @param filter base filter
     * @param base DN of the search
     * @param attrs attributes to return
     * @param scope search scope
     * @param timeout search timeout
     * @return
     */
    public static Iterator<Entry> searchWithRange(final Connection connection, final String[] nranges, final String splitAttr, final String filter, final String base, final List<String> attrs, final int scope, final int timeout) {
        return new FetchIterator<Entry>() {

            int rangeIndex = 0;

            protected Iterator<Entry> fetchNext() {
                Iterator<Entry> res = null;

                // Pairs are consumed two by two, so nranges must have even length; ranges with no
                // entries are skipped.
                while (rangeIndex < nranges.length) {
                    String flt = getBegEndFilter(filter, splitAttr, nranges[rangeIndex], nranges[rangeIndex + 1]);
                    log.info("dumping ranges: [ " + nranges[rangeIndex] + ", " + nranges[rangeIndex + 1] + " ]");
                    try {
                        rangeIndex += 2;
                        res = connection.search(base, flt, attrs, scope, timeout);
                        if (!res.hasNext()) continue;
                    } catch (LDAPException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }

                    return res;
                }
                return null;
            }
        };
    }




}
