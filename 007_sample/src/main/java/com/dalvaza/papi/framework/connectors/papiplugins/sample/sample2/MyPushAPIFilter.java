package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample2;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Simple sample showing how to change the content of pushed documents with
 * text files inside Office or OpenOffice documents using a source pipeline component.  
 */
@CVComponentConfigClass(
  configClass = MyPushAPIFilterConfig.class,
  configCheckClass = ConnectorConfigCheck.class
)
@CVComponentDescription("My PushAPI Filter Sample: Replace Document Text In Office Documents")
public class MyPushAPIFilter
    extends PipedPushAPI
    implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch {

  /** Logger. */
  private static Logger logger = Logger.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample2");

  /** Replacements to be applied to pushed documents. */
  private final MyPushAPIFilterConfig.Replace[] replace;

  /** Constructor.
   * @param parent Parent PushAPI
   * @param config Configuration
   */
  public MyPushAPIFilter(PushAPI parent, MyPushAPIFilterConfig config) {
    super(parent);
    // The array is shared with the config. It must not be null, because it is iterated here and
    // for each XML entry.
    this.replace = config.getReplace();
    logger.info("Using MyPushAPIFilter(" + parent.getClass().getName() + ")");
    for (MyPushAPIFilterConfig.Replace m : this.replace) {
      logger.debug("MyPushAPIFilter: with replacement: " + m.getFind() + " => " + m.getReplace());
    }
  }

  /** Test if a part is an Office or OpenOffice XML document.
   * @param part The part
   * @param uri The URI of the document (used if no filename)
   * @return true if the part is an Office or OpenOffice document
   */
  protected static boolean isOfficeOrOpenoffice(Part part, String uri) {
    // The certified type wins. The hint is consulted only when no certified type is set.
    String mime = part.getCertifiedMime();
    if (mime == null) mime = part.getMimeHint();
    if (mime != null && (
        mime.startsWith("application/vnd.oasis.opendocument.") ||
        mime.startsWith("application/vnd.openxmlformats-officedocument.") ||
        mime.startsWith("application/vnd.sun.xml.")
     )) return true;
    // Without a file name, the document URI is tested instead.
    String filename = part.getFileName();
    if (filename == null) {
      filename = uri;
    }
    if (filename != null) {
      // Lowercasing lets "REPORT.DOCX" match. Suffixes have no dot, so any name ending in, say,
      // "odt" matches.
      filename = filename.toLowerCase();
      if (filename.endsWith("docx") ||
          filename.endsWith("xlsx") ||
          filename.endsWith("pptx") ||
          filename.endsWith("odt") ||
          filename.endsWith("ods") ||
          filename.endsWith("odp") ||
          filename.endsWith("odg") ||
          filename.endsWith("sxw") ||
          filename.endsWith("sxc") ||
          filename.endsWith("sxi") ||
          filename.endsWith("sxd")) {
        return true;
      }
    }
    return false;
  }

  /** This function patches the content of a part.
   * @param bytes The XML content
   * @return The patched content
   * @throws UnsupportedEncodingException
   */
  private byte[] replaceContent(byte[] bytes) throws UnsupportedEncodingException {
    // Each entry is decoded as UTF-8. Bytes that are not valid UTF-8 become U+FFFD and are not
    // restored on re-encoding.
    String xml = new String(bytes, "UTF-8");
    // A better way to do this is to use a real parser for each format.
    for (MyPushAPIFilterConfig.Replace m : this.replace) {
      // Patterns run over markup as well as text, in array order. Each one sees the previous one's
      // output, and "$n" or a backslash in the replacement has Matcher.replaceAll meaning.
      xml = m.getFind().matcher(xml).replaceAll(m.getReplace());     
    }
    return xml.getBytes("UTF-8");
  }

  /** Read the content specified by the zip entry. 
   * @param zip the zip file
   * @param entry an entry
   * @return the content of the entry
   * @throws IOException
   */
  private static byte[] readFromZipEntry(
      ZipInputStream zip,
      ZipEntry entry) throws IOException {
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[8192];
      int read;
      // read returns -1 at the end of the current entry only, so this reads exactly one entry.
      while ((read = zip.read(buffer)) > 0) {
        contents.write(buffer, 0, read);
      }
    } finally {
      contents.close();
    }
    // toByteArray is still valid after closing a ByteArrayOutputStream.
    return contents.toByteArray();
  }

  /** The document patching operation.
   * @param document The document to be patched
   * @return The same document or a new one if patching occured
   * @throws IOException
   * @throws PushAPIException
   */
  private Document patchDocument(Document document) throws IOException, PushAPIException {
    logger.trace("MyPushAPIFilter: patching document " + document.getUri());

    // Built alongside the original and used only if some part is rewritten.
    PartContainer newPc = new PartContainer();
    boolean wasModified = false;

    PartContainer pc = document.getPartContainer();
    // A document without parts is returned unchanged.
    if (pc == null) /* no part */ ;
    else {
      String uri = document.getUri();
      // For all parts
      for (Part part : pc.getList()) {
        if (!isOfficeOrOpenoffice(part, uri)) {
          logger.trace("MyPushAPIFilter: NOT patching document " + document.getUri() + " part " + part.getFileName());
          // Non-office parts are reused as the same object.
          newPc.addPart(part);
        } else {
          logger.trace("MyPushAPIFilter: patching document " + document.getUri() + " part " + part.getFileName());
          // Create an in memory ZIP
          ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream();
          // The whole rewritten archive is held in memory, so memory use grows with the part size.
          ZipOutputStream zipOut = new ZipOutputStream(memoryBuffer);
          // Open the input ZIP
          ContentStreamSafe css = part.getContentStreamSafe();
          ContentInputStream cis = css.getContentInputStream();
          try {
            InputStream input = cis.getStreamReference();
            // Copy all zip entries to the new ZIP, replacing existing if ".xml"
            // You can also add/erase entries here
            ZipInputStream zip = new ZipInputStream(input);
            try {
              ZipEntry entry;
              // Input that is not a ZIP yields no entries, so the part becomes an archive holding
              // only README.TXT.
              while ((entry = zip.getNextEntry()) != null) {
                // Reading the entry through to its end fills in the entry's size and CRC, which
                // the copied entry below relies on.
                byte[] bytes = readFromZipEntry(zip, entry);
                int size = bytes.length;
                // Empty entries, which include directories, and non-.xml entries are copied byte
                // for byte, so their CRC still holds.
                if ((size == 0) || !entry.getName().toLowerCase().endsWith(".xml")) {
                  // Other entries are unchanged
                  ZipEntry newEntry = new ZipEntry(entry);
                  newEntry.setSize(size > 0 ? size : 0);
                  // This clears the copied compressed size so the output stream computes it. A
                  // stale value would make closing a deflated entry throw ZipException.
                  newEntry.setCompressedSize(-1);
                  zipOut.putNextEntry(newEntry);
                  if (size != 0) {
                    zipOut.write(bytes);                    
                  }
                  logger.trace("MyPushAPIFilter: not replaced content of " + entry.getName() + " in " + part.getFileName());
                  continue;
                } else {
                  // Replace XML files
                  byte[] newContent = replaceContent(bytes);
                  ZipEntry newEntry = new ZipEntry(entry);
                  newEntry.setSize(newContent.length);
                  newEntry.setMethod(ZipEntry.DEFLATED); // the copied entry's CRC is the old content's: a stored entry would fail its check
                  newEntry.setCompressedSize(-1);
                  zipOut.putNextEntry(newEntry);
                  zipOut.write(newContent);
                  logger.trace("MyPushAPIFilter: replaced content of " + entry.getName() + " in " + part.getFileName() + " (" + Long.toString(newContent.length) + ")");
                }
              }
            } finally {
              zip.close();
            }
          } finally {
            // Close the content
            cis.close();
          }
          // Add a new file
          ZipEntry helloEntry = new ZipEntry("README.TXT");
          String message = "Hello! This document was modified by " + this.getClass().getName();
          zipOut.putNextEntry(helloEntry);
          zipOut.write(message.getBytes("UTF-8"));
          // Close the new ZIP
          zipOut.finish();
          zipOut.close();
          byte[] zipData = memoryBuffer.toByteArray();
          memoryBuffer.close();
          // Write the new document
          Part newPart = new Part(part.getName(), zipData);
          if (part.getName() != null) { newPart.setName(part.getName()); }
          if (part.isMaster()) { newPart.setAsMaster(); }
          if (part.getCertifiedMime() != null) { newPart.setCertifiedMime(part.getCertifiedMime()); }
          if (part.getMimeHint() != null) { newPart.setMimeHint(part.getMimeHint());}
          if (part.getEncoding() != null) { newPart.setEncoding(part.getEncoding());}
          if (part.getEncodingHint() != null) { newPart.setEncodingHint(part.getEncodingHint());}
          if (part.getFileName() != null) { newPart.setFileName(part.getFileName());}
          newPc.addPart(newPart);
          // Any office part rebuilds the document, even when no pattern matched.
          wasModified = true;
        }
      }
    }

    if ( wasModified ) {
      // Return the new document if there was a patch
      logger.trace("MyPushAPIFilter: patched document " + document.getUri());
      // The new document shares the original's meta container.
      return new Document(document.getUri(), document.getStamp(), newPc, document.getMetaContainer());
    } else {
      // If not patch occurs, the document is unchanged
      logger.trace("MyPushAPIFilter: not patched document " + document.getUri());
      return document;
    }
  }

  /**
   * addDocument(Document) filter
   * @param document The document to patch
   */
  @Override
  public void addDocument(Document document) throws PushAPIException {
    logger.debug("Called addDocument");
    // A null document is dropped and never reaches the parent.
    if (document != null){
      try {
        super.addDocument(patchDocument(document));
      } catch (IOException e) {
        throw new PushAPIException(e);
      }
    }
  }

  /**
   * addDocumentList(Document[]) filter
   * @param documents Array of Documents
   */
  @Override
  public void addDocumentList(Document[] documents) throws PushAPIException {
    logger.debug("Called addDocumentList");
    if (documents != null) {
      for (Document document : documents) {
        // The parent receives one addDocument call per document rather than a list. Null elements
        // are dropped, and a null array forwards nothing.
        addDocument(document);
      }
    }
  }

}
