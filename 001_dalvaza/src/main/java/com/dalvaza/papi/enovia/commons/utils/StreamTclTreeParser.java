/*
 * Reads top-level brace groups one at a time from a character stream and yields each as a TclNode
 * tree, built the same way as in SimpleTclTreeParser but in a single forward pass with no restart.
 * readNext is the only read path; it records end of stream and I/O errors in nextChar and error,
 * and hasNext and next check both before parsing. hasNext parses one group ahead into currentNode,
 * and next returns it.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclDataLeaf;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclDataNode;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class StreamTclTreeParser implements Iterator<TclNode> {

private final Reader source;
private TclNode currentNode;

/**
 * Last value from the reader. It starts at 0, meaning not yet at the end; once it is -1, every
 * later readNext returns -1 without reading.
 */
private int nextChar;
/**
 * Text consumed by the latest top-level parse, including anything before its opening brace; it is
 * rebuilt on each call of parseTcl(true).
 */
private StringBuilder parsedPart;
private Exception error;

public StreamTclTreeParser(Reader sourceReader) {
  this.source = new BufferedReader(sourceReader);
  this.currentNode = null;
  this.nextChar = 0;
  this.parsedPart = null;
  this.error = null;
}

public final Exception getError() {
  return error;
}

public String getParsedPart() {
  return parsedPart == null?null:parsedPart.toString();
}

private final int readNext() {
  if (error == null && nextChar != -1) {
    try {
      nextChar = source.read();
    } catch (IOException e) {
      error = e;
      nextChar = -1;
    }
  }
  return nextChar;
}

@Override
public boolean hasNext() {
  // A node already parsed and not yet returned by next is kept, so repeated calls do not skip it.
  if (currentNode != null) return true;
  if (error == null && nextChar != -1) {
    try {
      currentNode = parseTcl(true);
    } catch (Exception e) {
      error = e;
      return false;
    }
    // A clean end of stream yields a null node, so hasNext returns false with no error set.
    return currentNode != null;
  } else {
    return false;
  }
}

@Override
public TclNode next() {
  if (error != null) {
    throw new NoSuchElementException("Error in the source " + error);
  } else {
    if (currentNode == null) {
      try {
        // When the stream is exhausted this returns null rather than throwing.
        return parseTcl(true);
      } catch (Exception e) {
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
public void remove() {
  throw new UnsupportedOperationException();
}

private TclNode parseTcl(boolean isFirst) throws Exception {
  if (isFirst) parsedPart = new StringBuilder();
  boolean esc = false;
  boolean spaceOnly = true;
  
  // List used to store the child of an encompassing node
  List<TclNode> children = null;
  
  // Used to define that this TCL entry is the container of a multi-level node
  // A mult-level node is a node that contains only nodes, like in the example:
  // toto = {{1 2 3} {4 5 6}}
  
  
  StringBuilder data = new StringBuilder();
  for(int c = readNext(); c != -1; c = readNext()) {
    parsedPart.append((char)c);
    if (esc) {
      esc = false;
      // An escaped character is kept with its backslash, so leaf data matches the raw text, as in
      // the string-based parser.
      data.append('\\').append((char)c);
      continue;
    }

    switch (c) {
      case '\\':
        esc = true;
        break;
        
      case '}': {
        if (null == children) {
          // data holds every plain and escaped character of this group, so whitespace is kept: { a
          // } gives " a ".
          return new TclDataLeaf(data.toString());
        } else {
          return new TclDataNode(children);
        }
      }

      case '{':
        TclNode toConcat = parseTcl(false);
        if (isFirst) {
          return toConcat;
        } else if (null != toConcat) {
          if (spaceOnly) {
            if (null == children) {
              children = Lists.newArrayList();
            }
            children.add(toConcat);
          } else {
            throw new Exception("'"+data.toString()+"' : Encompassing nodes cannot contain anything but spaces");
          }
        }
        break;

      default:
        spaceOnly &= Character.isWhitespace((char)c);
        data.append((char)c);
    }
  }
  // Ending before any '{' at top level is a normal end; ending inside an open group throws.
  if (isFirst) return null;
  throw new IOException("Malformed entry");
}

}
