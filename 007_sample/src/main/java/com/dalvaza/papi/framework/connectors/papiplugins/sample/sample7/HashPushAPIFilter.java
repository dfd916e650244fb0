package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample7;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A custom PushAPI filter that adds a meta entry storing the hash
 * of each part's content.
 */

@CVComponentConfigClass(configClass = HashPushAPIFilterConfig.class, configCheckClass = ConnectorConfigCheck.class)
@PropertyLabel("PushAPI Filter: Compute part content hash")
  
  public class HashPushAPIFilter extends PipedPushAPI implements CVComponent, PushAPIFilter, PushAPIFilter.Fetch {

	/** The logger. */
	private static Logger logger = Logger
			.getLogger("com.dalvaza.papi.framework.connectors.papiplugins.sample.sample4");

	/**
	 * The configuration used by this component.
	 */
	private final HashPushAPIFilterConfig config;

	/**
	 * Normal constructor of the main class.
	 * 
	 * @param pushAPI
	 *            The pushAPI that precedes this.
	 * @param config
	 *            A config of type HashPushAPIFilterConfig.
	 */
	public HashPushAPIFilter(PushAPI pushAPI, HashPushAPIFilterConfig config) {
		super(pushAPI);
		this.config = config;
		logger.info("Using HashPushAPIFilter(" + pushAPI.getClass().getName()
				+ "): " + config.getMethod() + " => " + config.getMeta());
	}


	/**
	 * Computes the hash of a given byte array, in hexadecimal format (2
	 * characters per byte).
	 * @param bytes Byte array to hash.
	 * @return Hexadecimal string with the results, 64 characters if SHA-256 is used.
	 * @throws NoSuchAlgorithmException
	 *             if the current hashing method is unsupported by Java.
	 */
	protected String getHash(byte bytes[]) throws NoSuchAlgorithmException {
		// A new digest per call avoids sharing MessageDigest state; an unsupported name throws
		// here on every document.
		MessageDigest md = MessageDigest.getInstance(this.config.getMethod());
		byte digest[] = md.digest(bytes);
		StringBuilder sb = new StringBuilder();
		// The %02x format keeps leading zeros, giving exactly two characters per digest byte: 16
		// bytes of MD5 give 32 characters.
		for (byte b : digest)
			sb.append(String.format("%02x", b));

		String digestString = sb.toString();
		return digestString;
	}

  /**
   * Generates a new Document. Returns the initial one if no part was hashed.
   */
  private Document patchDocument(Document document) throws PushAPIException, NoSuchAlgorithmException, IOException {
      boolean modified = false;
          
      // Duplicate the meta-container
      MetaContainer newMc = new MetaContainer();
      // Metas are copied before any part is processed so that original metas come first and hash
      // metas follow them.
      MetaContainer mc = document.getMetaContainer();
      if (mc != null) {
          for (Meta m : mc.getList())
              newMc.addMeta(m);
      }

      // Duplicate the part-container
      PartContainer newPc = new PartContainer();
      PartContainer pc = document.getPartContainer();
      if (pc != null) {
          for (Part part: pc.getList()) {
            ContentStreamSafe css = part.getContentStreamSafe();
            
            // Parts at or below maxSize are hashed and rebuilt from the in-memory bytes; larger
            // parts are passed on unchanged and get no meta.
            if (css.getStreamLength() <=  config.getMaxSize()) {
            	
                // DO Hash the content
                modified = true;
                ContentInputStream cis;
                cis = css.getContentInputStream();
                try {
                  InputStream input = cis.getStreamReference();
                	// Load in memory the file to be hashed
                  long length = cis.getLength();
                  // The cast is safe only while maxSize stays an int, so a part that passed the
                  // size check always fits in an array.
                  byte[] bytes = new byte[(int) length];
                  // A single read call may return fewer bytes than requested, so reading repeats
                  // until the array is full or the stream ends.
                  IOUtils.read(input, bytes);

                  // Generate a new meta
                  String digestString = getHash(bytes);
                  String metaName = this.config.getMeta();
                  // Every hashed part adds a meta with the same name, so a document with several
                  // small parts carries one value per part, in part order.
                  newMc.addMeta(metaName, digestString);

                  // A new Part
                  Part newPart = new Part(part.getName(), bytes);
                  if (part.getName() != null)
                     newPart.setName(part.getName());
                  if (part.isMaster())
                	  newPart.setAsMaster();
                  if (part.getCertifiedMime() != null)
                	  newPart.setCertifiedMime(part.getCertifiedMime());
                  if (part.getMimeHint() != null)
                	  newPart.setMimeHint(part.getMimeHint());
                  if (part.getEncoding() != null)
                	  newPart.setEncoding(part.getEncoding());
                  if (part.getEncodingHint() != null)
                	  newPart.setEncodingHint(part.getEncodingHint());
                  if (part.getFileName() != null)
                	  newPart.setFileName(part.getFileName());
                  newPc.addPart(newPart);
                 
                } finally {
                	// Closing in finally releases the stream even when hashing throws, for example
                	// on an unknown algorithm name.
                	cis.close();
                }
            } else {
             // This part has been left unchanged
            	newPc.addPart(part);
            }
          } // for each part
      } // if PartContainer exists

      // Patch if needed
      if (modified)
        return new Document(document.getUri(), document.getStamp(), newPc, newMc);
      else
        return document;
  }

  @Override
  public void addDocument(Document document) throws PushAPIException {
      logger.debug("Called addDocument");

      // Null documents are dropped silently rather than forwarded.
      if (document != null) {
          // A null method disables hashing and forwards the document untouched.
          if (this.config.getMethod() == null) {
              super.addDocument(document);
          } else {
              Document newDoc;
              try {
                  // Checked hashing and I/O failures are wrapped so callers only see
                  // PushAPIException.
                  newDoc = patchDocument(document);
              } catch (NoSuchAlgorithmException e) {
            	  throw new PushAPIException(e);
              } catch (IOException e) {
            	  throw new PushAPIException(e);
			}
              super.addDocument(newDoc);
          }
      }
  }

  @Override
  public void addDocumentList(Document[] documents)
          throws PushAPIException {
      logger.debug("Called addDocumentList");
      if (documents != null) {
          // Each entry goes through addDocument, so null entries are skipped and each document is
          // forwarded on its own.
          for (Document document : documents)
              addDocument(document);
      }
  }

}
