/*
 * Splits a string into its top-level brace-delimited blocks and turns each into a tree. A block
 * that holds nested blocks becomes a TclDataNode of them, and a block with none becomes a
 * TclDataLeaf holding its raw inner text. Iteration pulls one block per step: hasNext parses ahead
 * and caches the result in currentNode, and next hands that back or parses on the spot. Parsing
 * state lives in the parser itself, so one instance walks the source once; iterator() starts a
 * fresh parser over the same string, and a parse failure is kept for getError.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A parser that can parse TCL files organized in a tree structure. The
 * hasNext() and next() methods allow to go from tree entry to tree entry. The
 * TclNode returned by next() will have its children accessible through the
 * getChildren() method. At the end of the tree, a parse error happened or you
 * reached the end of the stream. In any case a call to getError() will return
 * the parsing exception that happened or NULL.
 */
public class SimpleTclTreeParser implements Iterable<SimpleTclTreeParser.TclNode>, Iterator<SimpleTclTreeParser.TclNode> {
    private final String source;
    /**
     * idx is the next character to read; lineCount and charCount count line breaks and characters
     * since the last one, used only in parse error messages.
     */
    private int idx, charCount, lineCount;
    /**
     * Where the latest top-level parse began, used by getParsedPart and by hasNext to tell
     * trailing whitespace from a real error.
     */
    private int partStart;
    /**
     * Node parsed ahead by hasNext and not yet returned by next.
     */
    private TclNode currentNode = null;
    private ParseException error;

    public SimpleTclTreeParser(String source) {
        this.source = source;
        this.partStart = 0;
        this.lineCount = this.charCount = this.idx = 0;
        error = null;
    }

    public ParseException getError() {
        return error;
    }

    @Override
    public boolean hasNext() {
        // A node already parsed ahead is waiting for next, so repeated hasNext calls do not
        // advance.
        if (currentNode != null) {
            return true;
        }
        // Once an error is recorded the parser stops trying, and at the end of the source nothing
        // more is parsed.
        if (idx < source.length() && error == null) {
            try {
                if (currentNode == null) {
                    currentNode = parseTcl();
                }
                return true;
            } catch (ParseException pe) {
                // Only whitespace after the last top-level block is a clean end, not an error.
                if (!source.substring(partStart).trim().isEmpty()) {
                    error = pe;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Works without a prior hasNext by parsing directly; any parse failure there, including
     * reaching the end with only whitespace left, is recorded and surfaced as
     * NoSuchElementException.
     */
    @Override
    public TclNode next() {
        if (error != null) {
            throw new NoSuchElementException("Error in the source " + error);
        } else if (currentNode == null) {
            try {
                return parseTcl();
            } catch (ParseException pe) {
                error = pe;
                throw new NoSuchElementException("Error in the source " + error);
            }
        }
        TclNode temp = currentNode;
        currentNode = null;
        return temp;
    }

    @Deprecated
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reinitialize the parsing from a start
     */
    @Override
    public Iterator<TclNode> iterator() {
        // Each for-each loop over the parser gets a new parser starting at index 0, independent of
        // this instance's position.
        return new SimpleTclTreeParser(source);
    }

    /**
     * Parse the current tcl string as a tree.
     *
     * @return the next top-level node
     * @throws ParseException
     */
    private TclNode parseTcl() throws ParseException {
        return parseTcl(true);
    }

    /**
     * Parse the current tcl string as a tree.
     *
     * @param firstCall true for a top-level call, which returns the first node found
     * @return the parsed node
     * @throws ParseException
     */
    private TclNode parseTcl(boolean firstCall) throws ParseException {
        // Consumes characters up to the brace closing the block whose opening brace was just read.
        // For "{{a} {b}}" the top-level call stops at the first '{' and recurses. That call meets
        // '{' again and recurses into a call that reads "a" up to '}' and returns a leaf. After
        // the space it gets a leaf "b", and its own '}' returns a node of both leaves, which the
        // top-level call returns unchanged. Running out of input first throws ParseException.
        int startOfTheData = idx;
        boolean isEscapedChar = false;
        // Becomes false at the first non-whitespace character outside a nested block; a nested
        // block after such text throws, while text after the last nested block is not checked and
        // is not kept in the node.
        boolean containsOnlyData = true;
        List<TclNode> container = null;
        if (firstCall) {// bit of state init
            partStart = idx;
        }
        while (idx < source.length()) {
            final char c = source.charAt(idx++);
            ++charCount;
            // A backslash makes the following character plain, so a backslash before a brace stops
            // it from opening or closing a block; the backslash itself stays in a leaf's text.
            if (isEscapedChar) {
                isEscapedChar = false;
                continue;
            }
            switch (c) {
                case '\\':
                    isEscapedChar = true;
                    break;
                case '{':
                    TclNode sub = parseTcl(false);
                    // At top level anything before the first '{' is skipped and that first block
                    // is the result, so one top-level call yields one top-level block.
                    if (firstCall) {
                        return sub;
                    }
                    if (sub != null) {
                        if (!containsOnlyData) {
                            throw new ParseException("(" + charCount + ":"
                                    + lineCount + ")Encompassing nodes cannot contain anything but spaces",
                                    startOfTheData);
                        }
                        if (container == null) {
                            container = Lists.newArrayList();
                        }
                        container.add(sub);
                    }
                    break;
                case '}':// end of the current block
                    if (container == null) {
                        // A block with no nested block keeps its inner text exactly, spaces
                        // included: "{ x }" gives " x ", since idx - 1 leaves out the closing
                        // brace.
                        return new TclDataLeaf(source.substring(startOfTheData, idx - 1));
                    } else {
                        return new TclDataNode(container);
                    }
                case '\r':
                    // A CR LF pair counts as one line break; a lone CR leaves the counters
                    // unchanged.
                    if (idx < source.length() && source.charAt(idx) == '\n') {
                        ++idx;
                        ++lineCount;
                        charCount = 0;
                    }
                    break;
                case '\n':
                    ++lineCount;
                    charCount = 0;
                    break;
                default:
                    containsOnlyData = containsOnlyData & Character.isWhitespace(c);
                    // that's data
                    // whitespace or line breaks are not really data but they are not significant
                    break;
            }
        }
        // Reached when the source ends before the block's closing brace, or at top level when no
        // '{' remains.
        throw new ParseException("Invalid entry", charCount);
    }

    /**
     * Text from the start of the latest top-level parse to the current position, including
     * anything skipped before its opening brace; after hasNext has parsed ahead, this is the
     * cached node's text.
     */
    public String getParsedPart() {
        return source.substring(partStart, idx);
    }

    // Inner classes ############################################################
    public static abstract class TclNode {
        public abstract String getData();

        public abstract List<TclNode> getChildren();

        public abstract TclNode getChild(int... path) throws NoSuchElementException;

    }

    private static class TclDataNode extends TclNode {
        private final ImmutableList<TclNode> children;

        public TclDataNode(List<TclNode> node) {
            // The children are copied into an immutable list, so later changes to the parser's
            // working list do not reach the node.
            children = ImmutableList.copyOf(node);
        }

        @Override
        public String getData() {
            StringBuilder sb = new StringBuilder();
            Joiner.on("").appendTo(sb, Iterables.transform(children, new Function<TclNode, String>() {
                @Override
                public String apply(TclNode n) {
                    return n.getData();
                }
            }));
            return sb.toString();
        }

        @Override
        public ImmutableList<TclNode> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            // Rebuilds brace form from the tree without the whitespace between blocks, so "{{a}
            // {b}}" prints as "{{a}{b}}".
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (TclNode children2 : children) {
                sb.append(children2.toString());
            }
            sb.append('}');
            return sb.toString();
        }

        @Override
        public TclNode getChild(int... path) throws NoSuchElementException {
            TclNode temp = null;
            for (int ind : path) {
                if (temp == null) {
                    temp = this.getChildren().get(ind);
                } else {
                    temp = temp.getChildren().get(ind);
                }
            }

            return temp;
        }
    }

    private static class TclDataLeaf extends TclNode {
        private final String data;

        public TclDataLeaf(String data) {
            this.data = data;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public List<TclNode> getChildren() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{').append(data).append('}');
            return sb.toString();
        }

        @Override
        public TclNode getChild(int... path) throws NoSuchElementException {
            // A leaf has no children, so any path fails.
            throw new NoSuchElementException();
        }
    }

    /**
     * Demonstration that parses sample inputs, collects the data found three levels down and
     * prints a message where a level has no children.
     */
    public static void main(String[] args) throws Exception {
        for (String input : new String[]{
            "{{{}}}",
            "{{{windevsrv112_STORE} {windevsrv106_STORE}}}",}) {
            final SimpleTclTreeParser p = new SimpleTclTreeParser(input);
            if (p.getError() != null) {
                throw new Exception("ERROR", p.getError());
            }
            Collection<String> read = Lists.newArrayList();
            for (TclNode node : p) {
                if (CollectionUtils.isNotEmpty(node.getChildren())) {
                    for (TclNode node2 : node.getChildren()) {
                        if (CollectionUtils.isNotEmpty(node2.getChildren())) {
                            for (TclNode node3 : node2.getChildren()) {
                                read.add(node3.getData());
                            }
                        } else {
                            System.out.println("Level 1 is empty");
                        }
                    }
                } else {
                    System.out.println("Level 0 is empty");
                }
            }
            System.out.println("TCL::'" + input + "'=>'" + Joiner.on("', '").join(read) + "'");
        }
    }
}
