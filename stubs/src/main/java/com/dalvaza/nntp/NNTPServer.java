/* Stand-in for the maker's NNTP client library (not available here); the protocol work is done by commons-net. */
package com.dalvaza.nntp;

import com.dalvaza.util.mime.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

/**
 * One connection to a news server. It reads the newsgroups matching a wildmat mask
 * ("comp.*,!comp.test", the last matching pattern decides) and walks their articles from the
 * watermarks of an {@link NNTPState} on. Timeouts are in seconds, -1 for none.
 */
public class NNTPServer {
    protected final NNTPClient client = new NNTPClient();
    protected final String address;
    protected final boolean dedupXpost;
    protected final NNTPState state;
    protected final Set<String> seen;
    /** First and last article numbers of each group this connection walks, as listed at connect time. */
    protected final Map<String, long[]> groups = new TreeMap<String, long[]>();
    protected String currentGroup;

    /**
     * @param state watermarks shared with other connections, or null for a fresh one; a group
     *              without a watermark starts before its first article when fetchAll is 1, else at
     *              its last article (only articles posted later are read)
     * @param part  with a pool, this connection's share: the groups whose position in the sorted
     *              list modulo the pool size is part
     * @param pool  the connections reading together, sharing the Message-IDs seen for dedup; null
     *              when this connection reads alone
     */
    public NNTPServer(String host, int port, String mask, int fetchAll, int dedupXpost, int rdTimeout, int wrTimeout,
                      NNTPState state, int part, NNTPServerMultiple pool) throws NNTPException {
        this.address = host + ":" + port;
        this.dedupXpost = dedupXpost != 0;
        this.state = state != null ? state : new NNTPState();
        this.seen = pool != null ? pool.seen : Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        try {
            if (wrTimeout >= 0)
                client.setConnectTimeout(wrTimeout * 1000);
            if (rdTimeout >= 0)
                client.setDefaultTimeout(rdTimeout * 1000);
            client.connect(host, port);
            // a server that starts in transit mode (INN) only serves readers after MODE READER
            client.sendCommand("MODE READER");
            NewsgroupInfo[] list = client.listNewsgroups();
            if (list == null)
                throw new NNTPException("could not list newsgroups on " + address + ": " + client.getReplyString());
            List<NewsgroupInfo> matching = new ArrayList<NewsgroupInfo>();
            for (NewsgroupInfo info : list)
                if (matches(mask, info.getNewsgroup()))
                    matching.add(info);
            matching.sort((a, b) -> a.getNewsgroup().compareTo(b.getNewsgroup()));
            for (int i = 0; i < matching.size(); ++i) {
                if (pool != null && i % pool.size() != part)
                    continue;
                NewsgroupInfo info = matching.get(i);
                groups.put(info.getNewsgroup(), new long[] { info.getFirstArticleLong(), info.getLastArticleLong() });
                if (this.state.get(info.getNewsgroup()) == null)
                    this.state.set(info.getNewsgroup(), (int) (fetchAll != 0 ? info.getFirstArticleLong() - 1 : info.getLastArticleLong()));
            }
        } catch (IOException e) {
            disconnect();
            throw new NNTPException("could not connect to " + address, e);
        }
    }

    /** Wildmat list: '*' and '?' wildcards, '!' negates, the last pattern that matches decides. */
    public static boolean matches(String mask, String group) {
        boolean result = false;
        for (String pattern : mask.split(",")) {
            pattern = pattern.trim();
            boolean negate = pattern.startsWith("!");
            if (negate)
                pattern = pattern.substring(1);
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray())
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            if (!pattern.isEmpty() && group.matches(regex.toString()))
                result = !negate;
        }
        return result;
    }

    /** Copies the watermarks of the groups this connection walks into out. */
    public void getState(NNTPState out) {
        for (String group : groups.keySet())
            out.set(group, state.get(group));
    }

    /** Takes the watermarks of out for the groups this connection walks. */
    public void setState(NNTPState in) {
        for (Map.Entry<String, Integer> entry : in.entrySet())
            if (groups.containsKey(entry.getKey()))
                state.set(entry.getKey(), entry.getValue());
    }

    /**
     * Reads up to max articles past the watermarks, moving them on. Articles that are gone are
     * skipped, and so are cross-posts already read when dedup is on.
     * @throws EOFException when every group is read up to its last article
     */
    public List<Message> getNextMessages(int max) throws EOFException, NNTPException {
        List<Message> messages = new ArrayList<Message>();
        boolean pending = false;
        try {
            for (Map.Entry<String, long[]> group : groups.entrySet()) {
                String name = group.getKey();
                long[] range = group.getValue();
                for (long n = Math.max(state.get(name) + 1, range[0]); n <= range[1] && messages.size() < max; ++n) {
                    pending = true;
                    if (!name.equals(currentGroup)) {
                        if (!client.selectNewsgroup(name))
                            throw new NNTPException("could not select " + name + " on " + address + ": " + client.getReplyString());
                        currentGroup = name;
                    }
                    Message message = read(client.retrieveArticle(n));
                    state.set(name, (int) n);
                    if (message != null && (!dedupXpost || seen.add(message.messageId)))
                        messages.add(message);
                }
            }
        } catch (IOException e) {
            throw new NNTPException("could not read articles from " + address, e);
        }
        if (!pending)
            throw new EOFException("no more articles on " + address);
        return messages;
    }

    /** The article with this Message-ID ("&lt;id@host&gt;"), or null if the server has none. */
    public Message getMessage(String messageId) throws NNTPException {
        try {
            return read(client.retrieveArticle(messageId));
        } catch (IOException e) {
            throw new NNTPException("could not read " + messageId + " from " + address, e);
        }
    }

    public void disconnect() {
        try {
            if (client.isConnected()) {
                client.logout();
                client.disconnect();
            }
        } catch (IOException e) {
            // the connection is dropped either way
        }
    }

    /** Reads an article to its end; commons-net reads the protocol as ISO-8859-1, so bytes map back one to one. */
    protected static Message read(Reader reader) throws IOException {
        if (reader == null)
            return null;
        StringBuilder text = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = reader.read(buf)) != -1; )
            text.append(buf, 0, n);
        reader.close();
        return new Message(text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
