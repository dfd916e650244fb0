/*
 * Splits a string into its top-level brace groups and yields each as a tree: a group holding only
 * nested groups becomes a TclDataNode of them, and any other group becomes a TclDataLeaf of its
 * raw text. hasNext parses one group ahead into currentNode and next hands it out, so both share
 * that slot along with the read position idx. A parse failure is kept in error and ends the
 * iteration. iterator() returns a new parser over the same string, so each for-each loop starts
 * from the beginning, independent of this object's own position.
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

public class SimpleTclTreeParser implements Iterable<SimpleTclTreeParser.TclNode>, Iterator<SimpleTclTreeParser.TclNode> {

  private final String source;
  private TclNode currentNode = null;
  private ParseException error;

  /**
   * idx is the next character to read. charCount and lineCount give the column and zero-based line
   * of the last character read, for error messages. partStart is where the latest top-level parse
   * began.
   */
  private int idx;
  private int charCount;
  private int lineCount;
  private int partStart;
  
  public SimpleTclTreeParser(String source) {
    this.source = source;
    this.partStart = 0;
    this.idx = 0;
    this.lineCount = 0;
    this.charCount = 0;
    this.error = null;
  }
  
  public ParseException getError() {
    return error;
  }

  @Override
  public boolean hasNext() {
    if (currentNode != null) {
      return true;
    }
    // A whitespace-only remainder ends the iteration without an error. Any other remainder without
    // a complete group sets error: a trailing abc runs to the end of the string and fails with
    // Invalid entry.
    if (idx < source.length() && error == null) {
      try {
        if (currentNode == null) {
          if (source.substring(idx).trim().isEmpty()) {
            return false;
          }
          currentNode = parseTcl();
        }
        return true;
      } catch (ParseException e) {
        error = e;
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public TclNode next() {
    if (error != null) {
      throw new NoSuchElementException("Error in the source " + error);
    } else {
      // Without a prior hasNext the group is parsed here; at the end of the string this parse
      // fails and is reported as a NoSuchElementException.
      if (currentNode == null) {
        try {
          return parseTcl();
        } catch (ParseException e) {
          error = e;
          throw new NoSuchElementException("Error in the source " + error);
        }
      } else {
        TclNode n = currentNode;
        currentNode = null;
        return n;
      }
    }
  }

  @Override
  @Deprecated
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<TclNode> iterator() {
    return new SimpleTclTreeParser(source);
  }

  private TclNode parseTcl() throws ParseException {
    return parseTcl(true);
  }

  /**
   * With isFirst true it skips text up to the first '{' and returns what the recursive call parses
   * for that group; with false it reads the inside of a group up to its matching '}'. Trace for
   * {{{}}}: the innermost {} returns an empty leaf, the next level wraps it in a one-child node,
   * and the outer level wraps that, giving node(node(leaf "")).
   */
  private TclNode parseTcl(boolean isFirst) throws ParseException {
    int since = idx;
    boolean esc = false;
    boolean spaceOnly = true;
    
    // List used to store the child of an encompassing node
    List<TclNode> children = null;

    // Used to define that this TCL entry is the container of a multi-level node
    // A mult-level node is a node that contains only nodes, like in the example:
    // toto = {{1 2 3} {4 5 6}}

    if (isFirst) partStart = idx;

    while (idx < source.length()) {
      char c = source.charAt(idx++);
      charCount++;
      // A backslash makes the next character plain text, so an escaped brace neither opens nor
      // closes a group, and an escaped line break is not counted as a line.
      if (esc) {
        esc = false;
        continue;
      }

      switch (c) {
        case '\n':
          lineCount++;
          charCount = 0;
          break;

        case '\r':
          // Support d'un écriture avec les 2 caractères de controle
          if (idx < source.length() && source.charAt(idx) == '\n') {
            idx++;
            lineCount++;
            charCount = 0;
          }
          break;

        case '\\':
          esc = true;
          break;

        case '}': {
          if (null == children) {
            // since points just past the opening brace and idx just past this '}', so {a b} gives
            // the leaf text "a b", with spaces and backslashes kept as written. At top level, a
            // '}' before any '{' returns the preceding text as a leaf.
            return new TclDataLeaf(source.substring(since, idx-1));
          } else {
            return new TclDataNode(children);
          }
        }

        case '{':
          TclNode toConcat = parseTcl(false);
          if (isFirst) {
            return toConcat;
          } else if (null != toConcat) {
            // A child group is allowed only while everything before it in this group is
            // whitespace, so {x {y}} throws, reporting the offset where the group's content
            // starts.
            if (spaceOnly) {
              if (null == children) {
                children = Lists.newArrayList();
              }
              children.add(toConcat);
            } else {
              throw new ParseException("(" + charCount + ":" + lineCount + ")Encompassing nodes cannot contain anything but spaces", since);
            }
          }
          break;

        default:
          spaceOnly &= Character.isWhitespace(c);
      }

    }
    
    // Reached when the string ends inside an unclosed group, or at top level when no '{' follows.
    throw new ParseException("Invalid entry", charCount);
  }
  
  /**
   * After a prefetching hasNext this covers the group held in currentNode, not the one last
   * returned by next.
   */
  public String getParsedPart() {
    return source.substring(partStart, idx);
  }
  
  static public abstract class TclNode {
    public static final Function<TclNode, String> NodeToDataFun = new Function<TclNode, String>() { public String apply(TclNode n) { return n.getData(); }};

    abstract public String getData();
    abstract public List<TclNode> getChildren();
    abstract public TclNode getChild(int ... idxes) throws NoSuchElementException;

  }
  
  
  static class TclDataNode extends TclNode {
    private final ImmutableList<TclNode> children;
    public TclDataNode(List<TclNode> children) {
      this.children = ImmutableList.copyOf(children);
    }
    
    @Override
    public String getData() {
      StringBuilder res = new StringBuilder();
      // Children's data is joined with no separator, so {{a} {b}} yields "ab".
      Joiner.on("").appendTo(res, Iterables.transform(children, new Function<TclNode, String>() { public String apply(TclNode n) { return n.getData(); }}));
      return res.toString();
    }
    
    @Override
    public ImmutableList<TclNode> getChildren() {
      return children;
    }
    
    @Override
    public String toString() {
      final StringBuilder res = new StringBuilder();
      res.append('{');
      for(TclNode n : children)
        res.append(n.toString());
      res.append('}');
      return res.toString();
    }

    /**
     * Walks one child index per level from this node, so getChild(1, 0) is the first child of the
     * second child. No index gives null. An index out of range throws IndexOutOfBoundsException
     * from the list, and so does stepping below a leaf, whose children list is empty.
     */
    @Override
    public TclNode getChild(int... idxes)
    throws NoSuchElementException {
      TclNode n = null;
      for(int i : idxes) {
        if (n == null)
          n = getChildren().get(i);
        else
          n = n.getChildren().get(i);
      }
      return n;
    }
  }
  
  static class TclDataLeaf extends TclNode {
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
      final StringBuilder res = new StringBuilder();
      res.append('{').append(data).append('}');
      return res.toString();
    }

    @Override
    public TclNode getChild(int... idxes)
    throws NoSuchElementException {
      // A leaf has no children, so any path, even an empty one, throws.
      throw new NoSuchElementException();
    }
    
  }

  /**
   * Demo that prints the data found two levels below each top-level group of the two sample
   * strings.
   */
  public static void main(String[] args) throws Exception {
    for(String toto : new String[]{ "{{{}}}", "{{{node1.example_STORE} {node2.example_STORE}}}"}) {
      SimpleTclTreeParser s = new SimpleTclTreeParser(toto);

      if (s.getError() != null) {
        throw new Exception("ERROR", s.getError());
      }

      Collection<String> dcores = Lists.newArrayList();

      // TCL : {{{}}} => [""]
      // TCL : {{{node1.example_STORE} {node2.example_STORE}}} => [node1.example_STORE, node2.example_STORE]
      for(TclNode n : s) {
        if (!CollectionUtils.isNotEmpty(n.getChildren())) {
          System.out.println("Level 0 is empty");
          continue;
        }
        for(TclNode dc : n.getChildren()) {
          if (!CollectionUtils.isNotEmpty(dc.getChildren())) {
            System.out.println("Level 1 is empty");
            continue;
          }
          for(TclNode core : dc.getChildren()) {
            dcores.add(core.getData());
          }
        }
      }

      System.out.println("TCL::'" + toto + "'=>'" + Joiner.on("', '").join(dcores) + "'");
    }
  }
}
