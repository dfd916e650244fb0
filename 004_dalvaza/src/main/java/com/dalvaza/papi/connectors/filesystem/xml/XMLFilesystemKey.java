/*
 * Builds and parses chunk keys for XML files: a file URI, then CHUNK_SEPARATOR, then a payload
 * holding a generator UUID, a chunk index and a split flag. It also wraps filesystem keys so that
 * XML files become documents through the XML source adapter. makeChunkURI appends a payload,
 * removeChunkURIPart strips it back to the file URI, and getPayloadFromChunkURIPart splits it into
 * a map keyed by XML_URI_PARAM. buildFilesystemKeyFromUri strips any chunk part before resolving
 * the file, so a chunk URI leads back to its source file.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.FileInterface;
import com.dalvaza.papi.connectors.filesystem.FilesystemKey;
import com.dalvaza.papi.framework.log.StandardLogger;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class XMLFilesystemKey extends FilesystemKey {
    /**
     * Both parsers search for the last occurrence, so only the text after the final separator is
     * read as payload.
     */
    public static final String CHUNK_SEPARATOR = "##_CHUNK_##";
    /**
     * Payload names are parsed with valueOf, so a pair's name must match a constant exactly (case
     * included); URI holds the text before the separator.
     */
    public static enum XML_URI_PARAM {URI, UUID, IDX, SPLIT};
    
    /** Return the given URI, suffixed by the {@link #CHUNK_SEPARATOR} followed by the UUID of the generator, 
     * followed by the next chunk index and the split flag;
     * The format of the returned string is: <code>&lt;URI&gt;##_CHUNK_##&lt;UUID&gt;&amp;IDX=&lt;CHUNK INDEX&gt;&amp;SPLIT=&lt;true|false&gt;</code>
     * (the chunk index is left empty when the document is not split)
     * @param name the URI of the source file
     * @param generator provides the UUID and the chunk indexes
     * @param isSplitDocument whether the document is split into chunks
     * @return the key to use to push XML chunks. 
     */
    public static String makeChunkURI (String name, UniqueIndexGenerator generator, boolean isSplitDocument) {
        // The name may already be a chunk URI, so it is parsed first to recover its base URI and
        // UUID.
        Map<XML_URI_PARAM, String> prevChunkUri = getPayloadFromChunkURIPart(name);
        final String currentUuid = prevChunkUri.get(XML_URI_PARAM.UUID);
        String currentUri = prevChunkUri.get(XML_URI_PARAM.URI);
        // A chunk URI from the same generator is reduced to its base, so separators don't pile up;
        // e.g. "a.xml##_CHUNK_##U&IDX=1&SPLIT=true" with generator UUID U yields base "a.xml". A
        // different UUID keeps the whole name as the base.
        if (Objects.equal(currentUuid, generator.getUuid()) && !Strings.isNullOrEmpty(currentUri)) {
        	name = currentUri;
        }
        // Only split documents consume an index; e.g. base "a.xml" and next index 2 give
        // "a.xml##_CHUNK_##U&IDX=2&SPLIT=true".
        if (isSplitDocument) {
        	return name + CHUNK_SEPARATOR + generator.getUuid() + '&' + XML_URI_PARAM.IDX + '=' + generator.getNextChunkIndex() + '&' + XML_URI_PARAM.SPLIT + '=' + Boolean.toString(isSplitDocument);
        } else {
        	// IDX is written with an empty value and the generator's index is left untouched.
        	return name + CHUNK_SEPARATOR + generator.getUuid() + '&' + XML_URI_PARAM.IDX + '=' + '&' + XML_URI_PARAM.SPLIT + '=' + Boolean.toString(isSplitDocument);
        }
    }
    
    /**
     * A string with no separator is returned unchanged; otherwise the text before the last
     * separator is returned.
     */
    public static String removeChunkURIPart(String chunkURI) {
        int chunkSeparatorIndex = chunkURI.lastIndexOf(CHUNK_SEPARATOR);
        if (chunkSeparatorIndex == -1) return chunkURI;
        return chunkURI.substring(0, chunkSeparatorIndex);
    }
    
    /**
     * Without a separator the result is an immutable one-entry map. Otherwise the UUID is the text
     * up to the first '&' after the separator, and the rest is read as name=value pairs; e.g.
     * "a.xml##_CHUNK_##U&IDX=&SPLIT=false" gives URI "a.xml", IDX "", SPLIT "false", and UUID "U"
     * only if U parses as a UUID.
     */
    public static Map<XML_URI_PARAM, String> getPayloadFromChunkURIPart(String chunkURI) {
        int idx = chunkURI.lastIndexOf(CHUNK_SEPARATOR);
        if (idx == -1) return Collections.singletonMap(XML_URI_PARAM.URI, chunkURI);
        EnumMap<XML_URI_PARAM, String> map = new EnumMap<XMLFilesystemKey.XML_URI_PARAM, String>(XML_URI_PARAM.class);
        map.put(XML_URI_PARAM.URI, chunkURI.substring(0, idx));
        String payloadStr = chunkURI.substring(idx + CHUNK_SEPARATOR.length());
        idx= payloadStr.indexOf('&');
        // Without any '&' the payload has no parsable fields and the map holds only URI.
        if (idx >= 0) {
            try {
                final String uuidStr = payloadStr.substring(0, idx);
                // An invalid UUID is logged and left out of the map, but the pairs after it are
                // still parsed.
                UUID.fromString(uuidStr); // throws an IllegalArgumentException if the String is not a valid UUID
                map.put(XML_URI_PARAM.UUID, uuidStr);

            } catch (IllegalArgumentException e) {
                StandardLogger.getLogger().log(Level.FINE, "Malformed URI, cannot decode UUID", e);
            }            
            // Empty pieces such as those from "&&" are skipped and spaces around each pair are
            // trimmed.
            for (String entryPair: Splitter.on('&').trimResults().omitEmptyStrings().split(payloadStr.substring(idx + 1))) {
                idx = entryPair.indexOf('=');
                // A pair needs a non-empty name before '='; pairs with no '=' or a leading '=' are
                // ignored.
                if (idx > 0) {
                    try {
                        // An unknown name makes valueOf throw; the pair is logged at FINE level
                        // and skipped.
                        XML_URI_PARAM paramName = XML_URI_PARAM.valueOf(entryPair.substring(0, idx));
                        map.put(paramName, entryPair.substring(idx+1));
                    } catch (Exception e) {
                        StandardLogger.getLogger().fine("Cannot parse name of an XMLFilesystemKey's URI: "+e);
                    }
                    
                }
            }
        } else {
            StandardLogger.getLogger().fine("Malformed URI, cannot find payload after chunk");
        }
        return map;
    }

    /**
     * If you want to keep the key structured you have to call {@link #buildFilesystemKeyFromUri(XMLConnector, String)}
     */
    public XMLFilesystemKey(XMLConnector connector, String rootPath, FileInterface file, boolean metasOnly, boolean enableSecurity) throws IOException {
        super(connector, rootPath, file, metasOnly, enableSecurity);
    }
    
    public XMLFilesystemKey(FilesystemKey fsKey) throws IOException {
        // Reuses the given key's connector, file and flags, and resolves its parent URI into a key
        // with metasOnly false and security true.
        super(fsKey.connector, fsKey.getFile(), buildFilesystemKeyFromUri(fsKey.connector, fsKey.getParentUri(), false, true), fsKey.isMetasOnly(), fsKey.isSecurityEnabled());
    }
    
    /**
     * Security comes from the connector config. A key whose parent is "/" is built with its own
     * URI as root path; any other goes through the copy constructor, which resolves its parent.
     */
    public static XMLFilesystemKey buildFilesystemKeyFromUri (XMLConnector connector, String uri) throws IOException {
    	boolean enableSecurity = XMLConnectorConfig.class.cast(connector.getConnectorConfig()).getEnableSecurity();
        FilesystemKey fsKey = FilesystemKey.buildFilesystemKeyFromUri(connector, removeChunkURIPart(uri), false, enableSecurity);
        if ("/".equals(fsKey.getParentUri())) {
        	return new XMLFilesystemKey(XMLConnector.class.cast(fsKey.connector), fsKey.getUri(), fsKey.getFile(), false, enableSecurity);
        } else {
        	return new XMLFilesystemKey(fsKey);
        }
    }

    @Override
    public Document createDocument(SourceAdapter sourceAdapter) throws Exception {
        // Meta-only keys use the base behaviour; any other key needs an
        // XMLFilesystemSourceAdapter, or the cast throws ClassCastException.
        if (isMetasOnly()) {
            return super.createDocument(sourceAdapter);
        }
        return ((XMLFilesystemSourceAdapter) sourceAdapter).getDocument(this);
    }
    
    @Override
    public Meta[] getSecurityMetas() throws IOException {
        XMLConnectorConfig config = XMLConnectorConfig.class.cast(connector.getConnectorConfig());
        // When local security metas are not kept, an empty array is returned rather than null.
        if (config.getKeepLocalSecurityMetas()) {
            return super.getSecurityMetas();
        }
        return new Meta[0];
    }
    
    @Override
    public String toString() {
        return getUri();
    }
}
