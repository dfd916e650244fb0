/*
 * Adapts a Document to the Item interface, reading the URI and stamp directly, keys and values
 * from its meta container, and binaries from its part container. Types come from the consolidation
 * helper when it returns a non-empty type, and otherwise from the document's "datamodel_class"
 * directive values. Security is read from the metas named "security", and links are always empty.
 * Nothing is cached: each call reads the document again, so changes to the document show up in
 * later calls.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.Part;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PapiDocItem implements Item {

  private final Document document;
  private final BinaryManager binaryManager;
  private final ConsolidationHelperProxy consolidationHelper;
  private final String source;

  protected PapiDocItem(Document d, BinaryManager binaryManager, String source, ConsolidationHelperProxy consolidationHelperProxy) {
    this.document = d;
    this.binaryManager = binaryManager;
    this.source = source;
    this.consolidationHelper = consolidationHelperProxy;
  }

  @Override
  public String getURI() {
    return this.document.getUri();
  }

  @Override
  public String getStamp() {
    return this.document.getStamp();
  }

  @Override
  public Iterable<String> getTypes() {
    // A non-empty helper type wins and yields a one-element list; the helper is called a second
    // time to build that list.
    if (StringUtils.isNotEmpty(this.consolidationHelper.getType(this.document))) {
      return Lists.newArrayList(this.consolidationHelper.getType(this.document));
    } else {
      ImmutableList.Builder<String> builder = ImmutableList.builder();
      // The raw double cast lets the directive values be iterated as strings; they are copied into
      // an immutable list.
      for (String dataModelClass : (List<String>) (List) this.document.getDirectiveContainer().getValues("datamodel_class")) {
        builder.add(dataModelClass);
      }
      return builder.build();
    }
  }

  @Override
  public Collection<String> getKeys() {
    // Produces one key per meta, so a name carried by several metas appears several times; the
    // transformed view is copied into a new list, so later document changes do not alter it.
    return Lists.newArrayList(
        Iterables.transform(this.document.getMetaContainer().getList(),
            new Function<Meta, String>() {
              @Override
              public String apply(Meta input) {
                return input.getName();
              }
            })
    );
  }

  @Override
  public Optional<String> getFirstValue(String key) {
    // Returns the value of the first meta the container gives for the key, or absent when it gives
    // none.
    Collection<Meta> metas = this.document.getMetaContainer().getMetaValues(key);
    if (CollectionUtils.isEmpty(metas)) {
      return Optional.absent();
    }
    for (Meta meta : metas) {
      return Optional.of(meta.getValue());
    }
    return Optional.absent();
  }

  @Override
  public Iterable<String> getValues(String key) {
    if (CollectionUtils.isEmpty(this.document.getMetaContainer().getMetaValues(key))) {
      return Collections.emptyList();
    }
    // The transform is lazy, so each value is read from the meta collection only when the caller
    // iterates.
    return Iterables.transform(this.document.getMetaContainer().getMetaValues(key), new Function<Meta, String>() {
      @Override
      public String apply(Meta input) {
        return input.getValue();
      }
    });
  }

  @Override
  public Iterable<BinaryContainer> getBinaryContainers() {
    // Captured so the anonymous BinaryRef can reach the enclosing document's URI.
    final PapiDocItem papiDocItem = this;
    Function<Part, BinaryContainer> function = new Function<Part, BinaryContainer>() {
      @Override
      public BinaryContainer apply(final Part input) {
        return new BinaryContainer() {
          @Override
          public byte[] getBytes() throws Exception {
            // Reads the whole part stream into memory; for large parts getInputStream avoids
            // holding all the bytes at once.
            return IOUtils.toByteArray(input.getContentStreamSafe().getContentInputStream().getStreamReference());
          }

          @Override
          public InputStream getInputStream() throws Exception {
            return input.getContentStreamSafe().getStream();
          }

          @Override
          public BinaryRef getRef() {
            return new BinaryRef() {
              @Override
              public boolean isMaster() {
                return input.isMaster();
              }

              @Override
              public String getRefKey() {
                // Reference key is the document URI, a hyphen, then the part name; URI "doc1" with
                // part "master" gives "doc1-master".
                return papiDocItem.document.getUri() +"-"+ input.getName();
              }

              @Override
              public String getName() {
                return input.getName();
              }

              @Override
              public String getMimeType() {
                return input.getMimeHint();
              }

              @Override
              public String getFileName() {
                return input.getFileName();
              }

            };
          }

          @Override
          public long getSize() {
            return input.getLength();
          }
        };
      }
    };
    // Lazy view over the part list: every iteration builds fresh BinaryContainer wrappers around
    // the current parts.
    return Iterables.transform(this.document.getPartContainer().getList(),function);
  }

  @Override
  public boolean containsKey(String key) {
    return CollectionUtils.isNotEmpty(this.document.getMetaContainer().getMetaValues(key));
  }

  protected void deleteBinary(String binaryName) {
    // Removes the named part from the underlying document, so later getBinaryContainers calls no
    // longer list it.
    this.document.deletePart(binaryName);
  }
  
  @Override
  public String getSource() {
    return this.source;
  }

  @Override
  public Iterable<ItemLink> getLinks() {
    return Collections.emptyList();
  }

  @Override
  public Iterable<String> getSecurity() {
    // Builds an immutable snapshot of the "security" meta values at call time.
    ImmutableList.Builder<String> securityBuilder = ImmutableList.builder();
    securityBuilder.addAll(Iterables.transform(this.document.getMetaContainer().getMetaValues("security"), new Function<Meta, String>() {
      @Override
      public String apply(Meta input) {
        return input.getValue();
      }
    }));

    return securityBuilder.build();
  }
}
