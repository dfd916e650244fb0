/*
 * Static helpers that build and parse container item URIs, stamps, category paths and meta lists.
 * An item URI is the root URI followed, for each nesting level, by FRONTIER, the URL-encoded
 * identifier, CONTAINER_SEPARATOR and an optional ".ext". getRootContainerUri,
 * getContainerSegments and the getContainer*FromSegment methods take such a URI apart again.
 * Category paths live in the "path" meta and grow by one item filename at a time through
 * getContainerItemCPath. Other helpers turn a ContainerItem into a Meta list or a Part.
 */
package com.dalvaza.papi.framework.connectors.container;

import com.dalvaza.container.ContainerItem;
import com.dalvaza.converter.ConvertCollectionContainerHelper;
import com.dalvaza.mimedetect.MIMETools;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.Part;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ConnectorContainersCommon
{
  public static final char CONTAINER_SEPARATOR = (char)0xEC01;
  public static final String PATH_SEPARATOR = "/";

  /**
   * FRONTIER marks the start of each nested item in a URI. The quoted forms below are needed
   * because String.split takes a regex.
   */
  protected static final String FRONTIER = PATH_SEPARATOR + CONTAINER_SEPARATOR;
  protected static final String FRONTIER_REGEXP = Pattern.quote(FRONTIER);
  protected static final String CONTAINER_SEPARATOR_REGEXP = Pattern.quote(new String(new char[] {CONTAINER_SEPARATOR}));

  public static boolean isAvailable()
  {
    try {
      // Loads the class by name, and a ClassNotFoundException gives false.
      Class.forName("com.dalvaza.converter.ConvertCollectionContainerHelper");
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  public static boolean isContainer(final String mime, final String filename)
  {
    return ConvertCollectionContainerHelper.isMimeSupported(mime, filename);
  }

  public static boolean isContainerItem(final String uri)
  {
    return uri.indexOf(CONTAINER_SEPARATOR) != -1;
  }

  public static String getRootContainerUri(final String uri)
  {
    // Cuts at the first FRONTIER, so only the outermost document's URI is returned. It returns
    // null for a URI that is not a container item.
    final int frontier = uri.indexOf(FRONTIER);
    if (frontier != -1) {
      return uri.substring(0, frontier);
    }
    return null;
  }

  public static String getContainerStamp(final String stamp)
  {
    if (stamp == null) {
      // With no stamp, the current time in milliseconds is used, so two calls give different
      // stamps.
      return new String(new char[] {CONTAINER_SEPARATOR}) + String.valueOf(new Date().getTime());
    }
    // The prefix is not added twice, so calling this again on its own result gives the same value.
    if (isContainerStamp(stamp)) {
      return stamp;
    }
    return new String(new char[] {CONTAINER_SEPARATOR}) + stamp;
  }

  public static boolean isContainerStamp(final String stamp)
  {
    // An empty stamp gives false. A null stamp would throw here, which is why
    // getContainerStampOriginal checks for null first.
    return stamp.length() > 0 && stamp.charAt(0) == CONTAINER_SEPARATOR;
  }

  public static String getContainerStampOriginal(final String stamp)
  {
    if (stamp != null && isContainerStamp(stamp)) {
      return stamp.substring(1);
    }
    return stamp;
  }

  public static String[] getContainerSegments(final String uri)
  {
    final int frontier = uri.indexOf(FRONTIER);
    if (frontier != -1) {
      // Takes everything after the first FRONTIER and splits it at each later FRONTIER, giving one
      // segment per nesting level. Example: root + F + "a" + S + ".zip" + F + "b" + S + ".txt"
      // gives ["a" + S + ".zip", "b" + S + ".txt"].
      final String s = uri.substring(frontier + FRONTIER.length());
      return s.split(FRONTIER_REGEXP);
    }
    return null;
  }

  public static String getContainerIdentifierFromSegment(final String segment)
  {
    final String[] segs = segment.split(CONTAINER_SEPARATOR_REGEXP);
    try {
      // Takes the part before the separator and URL-decodes it, reversing the encoding done in
      // getContainerItemUri.
      return URLDecoder.decode(segs[0], "utf-8");
    } catch (final UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getContainerExtensionFromSegment(final String segment)
  {
    final String[] segs = segment.split(CONTAINER_SEPARATOR_REGEXP);
    // When no extension was written, the segment ends with the separator. split drops the trailing
    // empty string, only one element remains, and null is returned.
    if (segs.length >= 2) {
      return segs[1];
    }
    return null;
  }

  public static String getContainerMimeFromSegment(final String segment)
  {
    final String ext = getContainerExtensionFromSegment(segment);
    if (ext != null) {
      return MIMETools.getFilenameMime("document." + ext);
    }
    return null;
  }

  public static String getContainerItemUri(final String uri, final String identifier, final String mime)
  {
    // The identifier's own extension counts only if its last dot comes after its last slash. So
    // "dir.v2/file" has none. An extension derived from the mime takes precedence over it.
    final int lastSlashPos = identifier.lastIndexOf('/');
    final int lastDotPos = identifier.lastIndexOf('.');
    final String dot = lastDotPos != -1 && lastSlashPos < lastDotPos
    ? identifier.substring(lastDotPos + 1)
        : null;
    final String mimeExt = mime != null
    ? MIMETools.getFileTypeOfMime(mime)
        : null;
    final String ext = mimeExt != null ? mimeExt : dot;
    try {
      return uri + FRONTIER + URLEncoder.encode(identifier, "utf-8") + CONTAINER_SEPARATOR + (ext != null ? "." + ext : "");
    } catch (final UnsupportedEncodingException e) {
      // Null is returned only when UTF-8 encoding is unsupported.
      return null;
    }
  }

  public static String getStamp(final ContainerItem item, final String parentStamp)
  {
    // Joins the item date and the parent stamp with the separator prefix removed. Example: a date
    // of 1000 ms and parent stamp S+"42" give "1000-42". Without a date, the stripped parent stamp
    // is used, and without either, the current time.
    final Date itemDate = item.getDate();
    if (itemDate != null) {
      if (parentStamp != null) {
        return String.valueOf(itemDate.getTime()) + '-' + getContainerStampOriginal(parentStamp);
      }
      return String.valueOf(itemDate.getTime());
    }
    if (parentStamp != null) {
      return getContainerStampOriginal(parentStamp);
    }
    return String.valueOf(new Date().getTime());
  }

  public static String getContainerItemCPath(final ContainerItem item, final String parentCPath)
  {
    // A null parent path gives null even when the item has a filename.
    if (parentCPath != null) {
      final String filename = item.filename != null
      ? item.filename
          : "";
          // Splits the filename on the item's own separator char. A leading empty segment from a
          // leading separator is skipped. Inside each segment, CONTAINER_SEPARATOR becomes '?' and
          // '/' becomes '|', so a name cannot add path levels. Example: parent "docs", separator
          // '\\', filename "\\a\\b.txt" gives "docs/a/b.txt". An empty filename leaves the parent
          // path unchanged.
          final String[] segments = filename.split(Pattern.quote(new String(new char[] {item.separator})));
          String itemCPath = parentCPath;
          for (int i = 0; i < segments.length; i++) {
            if (i != 0 || segments[i].length() != 0) {
              itemCPath += '/';
              itemCPath += segments[i].replace((char)0xec01, '?').replace('/', '|');
            }
          }
          return itemCPath;
    } else {
      return null;
    }
  }

  /**
   * Drops the last '/' segment: "a/b/c" gives "a/b", and "c" gives "". Because split discards
   * trailing empty strings, "a/b/" gives "a".
   */
  public static String getCategoryPathOf(final String path)
  {
    if (path != null) {
      String p = "";
      final String[] segments = path.split(Pattern.quote("/"));
      for (int i = 0; i < segments.length - 1; i++) {
        if (i != 0) {
          p += '/';
        }
        p += segments[i];
      }
      return p;
    } else {
      return null;
    }
  }

  public static String getContainerItemName(final ContainerItem item)
  {
    final String filename = item.filename != null
    ? item.filename
        : "";
        final String[] segments = filename.split(Pattern.quote(new String(new char[] {item.separator})));
        // Returns the last separator-delimited segment, or "" when the filename is null or empty.
        return segments[segments.length - 1];
  }

  public static List<Meta> getContainerItemMetas(final ContainerItem item)
  {
    final List<Meta> itemProps = new ArrayList<Meta>();

    boolean hasLastModifiedDate = false;
    if (item.props != null) {
      // The props array alternates name and value. A trailing name with no value is ignored,
      // because the loop needs two remaining entries.
      for (int i = 0; i + 2 <= item.props.length; i += 2) {
        if ("lastmodifieddate".equals(item.props[i])) {
          hasLastModifiedDate = true;
        }
        itemProps.add(new Meta(item.props[i], item.props[i + 1]));
      }
    }
    final Date itemDate = item.getDate();
    // The item date is added only when the props did not already supply lastmodifieddate.
    // file_size is always added.
    if (itemDate != null && !hasLastModifiedDate) {
      itemProps.add(new Meta("lastmodifieddate", itemDate.toString()));
    }
    itemProps.add(new Meta("file_size", String.valueOf(item.size)));

    if (item.identifier != null) {
      itemProps.add(new Meta("item_identifier", item.identifier));
    }
    if (item.mime != null) {
      itemProps.add(new Meta("item_mime", item.mime));
      itemProps.add(new Meta("file_mime", item.mime));
    }
    if (item.charset != null) {
      itemProps.add(new Meta("item_charset", item.charset));
      itemProps.add(new Meta("file_charset", item.charset));
    }

    final String itemName = getContainerItemName(item);
    if (itemName != null && itemName.length() != 0) {
      itemProps.add(new Meta("file_name", itemName));
    }

    String ext = null;
    if (item.mime != null) {
      ext = MIMETools.getFileTypeOfMime(item.mime);
    }
    if (ext != null) {
      itemProps.add(new Meta("file_extension", ext));
    }

    return itemProps;
  }

  public static boolean isBlacklistedMeta(final String name)
  {
    // Only the exact, case-sensitive name "publicurl" matches.
    return name.equals("publicurl");
  }

  public static void setMetasCPath(final List<Meta> list, final String cpath)
  {
    if (cpath != null) {
      list.add(new Meta("path", cpath));
    }
  }

  public static void setMetasDisplay(final List<Meta> list, final String uri)
  {
    if (uri != null) {
      // Each FRONTIER becomes a plain slash. The separator chars before extensions inside segments
      // are left in place.
      final String duri = uri.replace(FRONTIER, PATH_SEPARATOR);
      list.add(new Meta("displayurl", duri));
    }
  }

  public static String getMetasCPath(final List<Meta> parentProps)
  {
    return getMetasValue(parentProps, "path");
  }

  public static String getMetasCPath(final List<Meta> parentProps, final String filename)
  {
    // Example: path "docs" and filename "in/report.pdf" give "docs/report.pdf". A missing path
    // with no filename gives "", not null.
    String cpath = getMetasValue(parentProps, "path");
    if (cpath == null) {
      cpath = "";
    }
    if (filename != null && filename.length() != 0) {
      if (cpath.length() != 0) {
        cpath += '/';
      }
      final String[] segs = filename.split(Pattern.quote(PATH_SEPARATOR));
      final String seg = segs[segs.length - 1];
      cpath += seg;
    }
    return cpath;
  }

  public static String getMetasValue(final List<Meta> parentProps, final String key)
  {
    if (parentProps != null) {
      for (final Meta meta : parentProps) {
        // The first meta with a matching name wins, and later duplicates are never read.
        if (meta.getName().equals(key)) {
          return meta.getValue();
        }
      }
    }
    return null;
  }

  public static Part getContainerItemPart(final ContainerItem item)
  {
    final Part part = new Part(item.data);

    if (item.mime != null) {
      part.setMimeHint(item.mime);
    }

    if (item.charset != null) {
      part.setEncoding(item.charset);
    }

    // A certified mime is set only when both mime and charset are present and bit 0x200 of the
    // item flags is set.
    if (item.mime != null && item.charset != null
        && (item.flags & 0x200) != 0) {
      part.setCertifiedMime(item.mime);
    }

    if (item.filename != null && item.filename.length() != 0) {
      final String filename = item.filename;
      final String[] segments = filename.split(Pattern.quote(new String(new char[] {item.separator})));
      final String itemName = segments[segments.length - 1];
      if (itemName.length() > 0) {
        part.setFileName(itemName);
      }
    }

    return part;
  }

  public static String getContainerItemUri(final String uri, final ContainerItem item)
  {
    return getContainerItemUri(uri, item.identifier, getContainerItemMime(item));
  }

  protected static String getContainerItemMime(final ContainerItem item)
  {
    // Falls back to a mime guessed from the filename when the item has none.
    if (item.mime != null) {
      return item.mime;
    } else if (item.filename != null) {
      return MIMETools.getFilenameMime(item.filename);
    }
    return null;
  }

  public static boolean metaListContains(final List<Meta> metaList, final String key)
  {
    for (final Meta meta : metaList) {
      if (meta.getName().equals(key)) {
        return true;
      }
    }
    return false;
  }

  public static void metaListReplace(final List<Meta> metaList, final String key, final String value)
  {
    // Only the first meta with a matching name is updated. When none matches, a new meta is
    // appended.
    for (final Meta meta : metaList) {
      if (meta.getName().equals(key)) {
        meta.setValue(value);
        return;
      }
    }
    metaList.add(new Meta(key, value));
  }

}
