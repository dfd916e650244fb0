/*
 * Turns an Item and a set of extra links into a Document through a Guava Function, and wraps each
 * binary container of the item as a content stream. The function fills the new document in a fixed
 * order: types, metadata, binary parts, the item's own links, the extra links, then security
 * statements. Type and arc handling go through the ConsolidationHelperProxy given by the caller. A
 * part that cannot be built is logged and skipped, so one bad container does not stop the
 * conversion.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.stream.ContentStream;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ItemUtils {

  /**
   * LOGGER
   */
  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ItemUtils.class);

  /**
   * Convert Item model object to Document
   * @param hlprProxy
   * @param converterName
   * @return
   */
  public static Function<Pair<Item, Iterable<ItemLink>>, Document> Item2Document(final ConsolidationHelperProxy hlprProxy, final String converterName){
    // The function captures hlprProxy and converterName; converterName is used only to prefix the
    // error logged when a part cannot be attached.
    return new Function<Pair<Item,Iterable<ItemLink>>, Document>() {

      /*
       * (non-Javadoc)
       * @see com.google.common.base.Function#apply(java.lang.Object)
       */
      @Override
      public Document apply(Pair<Item, Iterable<ItemLink>> input) {

        Item item = input.getValue0();
        Iterable<ItemLink> links2Add = input.getValue1();

        Iterable<String> types = item.getTypes();
        // Null types become an empty list, which skips the whole type block. The copy into a list
        // allows indexed access and walking the types backwards.
        List<String> typesList = types == null ? Collections.<String>emptyList() : Lists.newArrayList(types);

        String uri = item.getURI();
        String stamp = item.getStamp();
        Document doc = new Document(uri, stamp);

        if (!typesList.isEmpty()){
          // Only the first type becomes the datamodel_class directive. The loop below then calls
          // setType from the last index down to 0, so with types [A, B, C] the calls are C, B, A
          // and the first type is set last.
          String strinfoType = typesList.get(0);
          if (strinfoType != null)
            doc.getDirectiveContainer().addKeyValue("datamodel_class", strinfoType);

          // adding types (granular ones last)
          for (int i = typesList.size() - 1; i >= 0; i--) {
            String type = typesList.get(i);
            if (type == null){
              // A null type is skipped, and the error lists the remaining non-null types for that
              // item, joined as A', 'B.
              logger.error("Type for object '{}' is null, other types '{}'", item.getURI(), Joiner.on("', '").join(Iterables.filter(typesList, Predicates.notNull()))); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
              hlprProxy.setType(doc, type);
            }
          }
        }

        // Adding meta
        for (String name : item.getKeys()) {
          for (String val : item.getValues(name)) {
            doc.addMeta(name, val);
          }
        }

        // adding parts
        for(BinaryContainer binContainer : item.getBinaryContainers())
        {
          Part part     = null;
          try
          {
            // Building the content stream does not open it; any exception raised while creating
            // the Part is caught here, so part stays null and the container is skipped.
            part = new Part(binContainer.getRef().getName(), getContentStream(binContainer));
          }
          catch(Exception e)
          {
            logger.error("[" + converterName + "] : Cannot attach part '{}' to document '{}'", e, binContainer.getRef().getFileName(), uri); //$NON-NLS-1$ //$NON-NLS-2$
          }

          if(part != null)
          {
            // The part is the Master part (usually this flag is set if the part contains the DataExtraction, MainRule ...)
            if(binContainer.getRef().isMaster())
            {
              part.setAsMaster();
            }

            part.setName(binContainer.getRef().getName());                            // Part title

            part.setFileName(binContainer.getRef().getFileName());
            part.setMimeHint(binContainer.getRef().getMimeType());

            // add the part with all it's directives
            doc.getPartContainer().addPart(part);
            if (logger.isVerboseEnabled()) {
              // This is the same item as the local variable item, so the URI is the one passed to
              // the Document constructor.
              String objectUri = input.getValue0().getURI();
              logger.info("Item '{}' has part '{}' with file name '{}' attached", objectUri, binContainer.getRef().getName(), binContainer.getRef().getFileName());
            }
          }
        }


        // links

        if( logger.isVerboseEnabled() && Iterables.isEmpty(item.getLinks()) ){
          // No link case
          logger.verbose("Item '{}' has no links", doc.getUri());
        }

        // Each link is sorted by which URIs are non-empty. A from-only link calls addArcFrom, a
        // to-only link calls addArcTo, and a link with both calls both. A link with neither URI
        // adds nothing and is logged as an error. For example, from "u1" with an empty to gives a
        // single arc from u1.
        for (ItemLink link : item.getLinks()) {
          // arc from uri
          if (StringUtils.isNotEmpty(link.getFromURI()) && StringUtils.isEmpty(link.getToURI())) {
            hlprProxy.addArcFrom(doc,link.getLinkName(), link.getFromURI());
            if (logger.isVerboseEnabled()) logger.verbose("Adding arc '{}' from '{}' to '{}'", link.getLinkName(), doc.getUri(), link.getToURI()); //$NON-NLS-1$

          }
          // arc to uri
          else if (StringUtils.isEmpty(link.getFromURI()) && StringUtils.isNotEmpty(link.getToURI())) {
            hlprProxy.addArcTo(doc, link.getLinkName(), link.getToURI());
            if(logger.isVerboseEnabled()) logger.verbose("Adding arc '{}' from '{}' to '{}'", link.getLinkName(), doc.getUri(), link.getToURI()); //$NON-NLS-1$

          }
          // Bi-direction
          else if (StringUtils.isNotEmpty(link.getFromURI()) && StringUtils.isNotEmpty(link.getToURI())) {
            if (logger.isVerboseEnabled()) {
              logger.verbose("Adding arc '{}' from '{}' to '{}'", link.getLinkName(), doc.getUri(), link.getToURI());
              logger.verbose("Adding arc '{}' to '{}' from '{}'", link.getLinkName(), doc.getUri(), link.getFromURI());
            }
            hlprProxy.addArcFrom(doc, link.getLinkName(), link.getFromURI());
            hlprProxy.addArcTo(doc, link.getLinkName(), link.getToURI());
          }
          else
            logger.error("Document '{}' has a link '{}' with FromURI '{}' and ToURI '{}'", //$NON-NLS-1$
                doc.getUri(), link.getLinkName(), link.getFromURI(), link.getToURI());
        }


        // consolidate links to add

        if(!Iterables.isEmpty(links2Add)){
          // Extra links are handled only when exactly one URI is non-empty. Links with both or
          // neither URI are dropped here without a log.
          for (ItemLink link : links2Add) {
            if (StringUtils.isNotEmpty(link.getFromURI()) && StringUtils.isEmpty(link.getToURI()))
              hlprProxy.addArcFrom(doc,link.getLinkName(), link.getFromURI());

            else if (StringUtils.isEmpty(link.getFromURI()) && StringUtils.isNotEmpty(link.getToURI()))
              hlprProxy.addArcTo(doc, link.getLinkName(), link.getToURI());
          }
        }

        // The null check comes before iterating. Each statement becomes its own "security" meta
        // value, so two statements give two values under the same key.
        if (item.getSecurity() != null && !Iterables.isEmpty(item.getSecurity())) {
          for (String statement : item.getSecurity()) {
            doc.addMeta("security", statement); //$NON-NLS-1$
          }
        }

        return doc;
      }
    };
  }

  /**
   * Function build ContentStream from BinaryContainer
   * @param binaryContainer
   * @return
   */
  private static ContentStream getContentStream(final BinaryContainer binaryContainer)
  {
    // The stream length comes from the container size. Each call to getStream opens a fresh input
    // stream from the container, and any failure is rethrown as IllegalStateException, because the
    // method declares no checked exception.
    return new ContentStream(){
      private static final long serialVersionUID = 1L;

      @Override
      public long getStreamLength() {
        return binaryContainer.getSize();
      }

      @Override
      public InputStream getStream() {
        try {
          return binaryContainer.getInputStream();
        } catch (Exception e) {
          throw new IllegalStateException("Cannot open source input stream", e);
        }
      }
    };
  }
}
