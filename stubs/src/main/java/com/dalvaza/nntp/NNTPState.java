/* Stand-in for the maker's NNTP client library (not available here); the protocol work is done by commons-net. */
package com.dalvaza.nntp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/** The watermark of each newsgroup: the number of the last article already read in it. */
public class NNTPState {
    private final ConcurrentSkipListMap<String, Integer> watermarks = new ConcurrentSkipListMap<String, Integer>();

    public void set(String group, int watermark) { watermarks.put(group, watermark); }

    public Integer get(String group) { return watermarks.get(group); }

    public Set<Map.Entry<String, Integer>> entrySet() { return watermarks.entrySet(); }
}
