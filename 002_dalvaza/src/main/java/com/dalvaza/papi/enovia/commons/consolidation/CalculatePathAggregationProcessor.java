/*
 * Computes a path string for each accepted document and stores it in a configured meta. The
 * controller matches the document against the configured graph path, and each match is a list of
 * ancestor documents. Each ancestor is named through the meta catchers in the config. The names
 * are reversed, joined with the separator, optionally lowercased and prefixed with the separator.
 * The first match that yields a non-empty path is written to the target meta. Processing also
 * stops at the first match that yields no names at all.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.cloudview.consolidationapi.processors.IAggregationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationProcessor;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@PropertyLabel("Get path")
@CVComponentConfigClass(configClass = CalculatePathAggregationProcessorConfig.class)
@CVComponentDescription("Get path")
public class CalculatePathAggregationProcessor implements IJavaAllUpdatesAggregationProcessor
{
   private static final LoggerWrapper logger = LoggerWrapper.getLogger(CalculatePathAggregationProcessor.class);

   /**
    * This field can be replaced through setConfig after construction. The null checks in accept,
    * isVerbose and getAggregationDocumentType keep a null config from failing there.
    */
   private CalculatePathAggregationProcessorConfig config;

   public CalculatePathAggregationProcessor(CalculatePathAggregationProcessorConfig config)
   {
      this.config = config;
   }

   public void setConfig(CalculatePathAggregationProcessorConfig config)
   {
      this.config = config;
   }

   /**
    * A type is declared only when exactly one type is configured. With zero or several types this
    * returns null, even though accept still filters by the whole list.
    */
   @Override
   public String getAggregationDocumentType()
   {
      if (config == null)
         return null;
      if (config.getTypes() == null || config.getTypes().length != 1)
         return null;
      else
         return config.getTypes()[0];
   }

   @Override
   public void process(IJavaAllUpdatesAggregationHandler controller, IAggregationDocument doc) throws Exception
   {
      // accept returns false for a null config, so the config reads below never see null.
      if (!accept(doc)) return;

      // Each inner list is one set of ancestor documents reached through the configured graph
      // path.
      List<List<IAggregationDocument>> matches = controller.match(doc, config.getGraphPath());

      for (List<IAggregationDocument> currentAncestors : matches)
      {
         List<String> pathElements = Lists.newArrayList();

         for (IAggregationDocument currentAncestor : currentAncestors)
         {
            // An ancestor with no matching catcher, or without the caught meta, adds nothing, so
            // the path skips it rather than leaving an empty segment.
            Optional<String> name = getNodeName(currentAncestor);
            if (name.isPresent())
            {
               if (isVerbose())
                  logger.info("[{}/{}] Adding path element name '{}' from '{}'", doc.getType(), doc.getUri(), name.get(), currentAncestor.getUri());
               pathElements.add(name.get());
            }
         }

         // A match with no named ancestors ends processing for the whole document, so later
         // matches are not tried.
         if (pathElements.size() <= 0)
         {
            if (isVerbose()) logger.info("[{}] No path elements found", doc.getUri());
            return;
         }

         // Names are gathered in match order and then reversed. With separator "/" and names
         // ["B","A","Root"], the join gives "Root/A/B", which is lowercased to "root/a/b".
         Collections.reverse(pathElements);

         String path = Joiner.on(config.getSeparator()).join(pathElements);
         if (config.isLowerCase())
            path = StringUtils.lowerCase(path);

         if (StringUtils.isNotEmpty(path))
         {
            if (isVerbose()) logger.info("[{}] Setting path '{}' on meta '{}'", doc.getUri(), config.getSeparator() + path, config.getTargetMeta());
            // The separator is also prefixed, so the stored value is "/root/a/b". The return means
            // the first non-empty match wins.
            doc.setMeta(config.getTargetMeta(), config.getSeparator() + path);
            return;
         }
         else
         {
            // Reached when the joined text is empty, for example a single empty name. The loop
            // then tries the next match.
            if (isVerbose()) logger.info("[{}] Empty path elements found", doc.getUri());
         }
      }
   }

   /**
    * Returns the meta of the first catcher whose type equals the ancestor's type and whose meta
    * the ancestor has. A catcher with the right type but a missing meta falls through to later
    * catchers, so several catchers for one type act as fallbacks.
    */
   private Optional<String> getNodeName(IAggregationDocument currentAncestor)
   {

      for (CalculatePathAggregationProcessorConfig.MetaCatcher catcher : config.getMetas())
      {
         if (catcher.getType().equals(currentAncestor.getType()))
         {
            if (currentAncestor.hasMeta(catcher.getMetaName()))
               return Optional.of(currentAncestor.getMeta(catcher.getMetaName()));
            else
               if (isVerbose()) logger.info("Document '{}' of type '{}' has no meta named '{}'", currentAncestor.getUri(), currentAncestor.getType(), catcher.getMetaName());
         }
      }
      // Reached only when no catcher supplied a name. The message lists the types of all
      // configured catchers.
      if (isVerbose()) logger.info(
            "Document '{}' of type '{}' has no meta catcher defined among '{}'",
            currentAncestor.getUri(),
            currentAncestor.getType(),
            Joiner.on("', '").join(Iterables.transform(Lists.newArrayList(config.getMetas()), new Function<CalculatePathAggregationProcessorConfig.MetaCatcher, String>()
               {

                  @Override
                  public String apply(CalculatePathAggregationProcessorConfig.MetaCatcher input)
                  {
                     return input.getType();
                  }
               })));
      return Optional.absent();
   }

   /**
    * Only documents whose type equals one of the configured types pass. With a null config or no
    * types, every document is refused and an error is logged each time.
    */
   private boolean accept(IAggregationDocument doc)
   {
      if (config == null || config.getTypes() == null || config.getTypes().length <= 0)
      {
         logger.error("No types defined into config, skipping all documents");
         return false;
      }
      else
      {
         String[] types = config.getTypes();
         for (String type : types)
            if (type.equals(doc.getType())) return true;
         if (isVerbose())
            logger.info("Skipping document '{}' with type '{}' because it is not one of configured types '{}'", doc.getUri(), doc.getType(),
               Joiner.on("', '").join(Lists.newArrayList(config.getTypes())));
         return false;
      }
   }

   /**
    * Null-safe, so verbose checks work even before a config is set.
    */
   private boolean isVerbose()
   {
      if (config == null)
         return false;
      else
         return config.isVerbose();
   }

}
