package com.dalvaza.papi.framework.source.adapter;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Turns the keys of a source into Push API documents: stamp, metas (security and non-security)
 * and parts.
 *
 * @param <SKey> the key type of the source
 */
public abstract class SourceAdapter<SKey extends Key> {

    /** The stamp of the key; a changed stamp means the document must be pushed again. */
    public abstract String getStamp(SKey key) throws IOException;

    /**
     * getDocument adds the security metas into the container returned here, so that container ends
     * up holding both kinds.
     */
    public abstract MetaContainer getNonSecurityMetaContainer(SKey key) throws IOException;

    /**
     * Called by both getSecurityMetaHash and getDocument, so a caller using both reads the
     * security metas twice.
     */
    public abstract MetaContainer getSecurityMetaContainer(SKey key) throws IOException;

    /**
     * May throw any Exception; getDocument passes it on unchanged.
     */
    public abstract PartContainer getPartContainer(SKey key) throws Exception;

    /**
     * A hash of the security metas of the key, independent of their order, so a stamp can change
     * when only the security changes.
     */
    public String getSecurityMetaHash(SKey key) throws IOException {
        // One "name=value" token per meta, sorted so the hash does not depend on meta order. For
        // example, b=2 then a=1 hashes "a=1\nb=2\n", the same input as a=1 then b=2.
        List<String> tokens = new ArrayList<String>();
        for (Meta meta : getSecurityMetaContainer(key)) {
            tokens.add(meta.getName() + '=' + meta.getValue());
        }
        Collections.sort(tokens);
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            // Each token ends with a newline, so ["a=1","b=2"] and ["a=1b=2"] hash different
            // inputs.
            sb.append(token).append('\n');
        }
        // UTF-8 is fixed so the hash does not change with the platform's default charset.
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The document of the key: its URI and stamp, its parts, its metas then its security metas. */
    public Document getDocument(SKey key) throws Exception {
        MetaContainer metas = getNonSecurityMetaContainer(key);
        // The security metas go after the non-security ones, into the same container.
        metas.addMetas(getSecurityMetaContainer(key));
        // The stamp is read after both meta containers, and the parts after the stamp; a failure
        // at any step means no Document is returned.
        return new Document(key.getUri(), getStamp(key), getPartContainer(key), metas);
    }
}
