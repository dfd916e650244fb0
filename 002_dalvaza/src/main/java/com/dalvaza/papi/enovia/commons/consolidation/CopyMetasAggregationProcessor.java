/*
 * Copies metas, and optionally parts, onto an aggregation document from documents reached through
 * the configured path. For each non-empty match only the last document is the source. getMetas
 * filters that source's metas by the copy mode and the configured names. Each kept meta is then
 * set on the document. When several matches exist, later matches overwrite values written earlier
 * under the same meta names.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.cloudview.consolidationapi.processors.IAggregationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationProcessor;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

@CVComponentConfigClass(configClass = CopyMetasAggregationProcessorConfig.class)
public class CopyMetasAggregationProcessor implements IJavaAllUpdatesAggregationProcessor
{

   private final CopyMetasAggregationProcessorConfig config;
   /**
    * Built once at construction, so later changes to the config's name array are not seen.
    */
   private final Set<String> configMetaNames;

   public CopyMetasAggregationProcessor(CopyMetasAggregationProcessorConfig config)
   {
      this.config = config;
      // A missing metaNames list is treated as an empty set.
      this.configMetaNames = config.getMetaNames() == null ? Sets.<String>newHashSet() : Sets.newHashSet(config.getMetaNames());
   }

   @Override
   public String getAggregationDocumentType()
   {
      return config.getType();
   }

   @Override
   public void process(IJavaAllUpdatesAggregationHandler controller, IAggregationDocument doc) throws Exception
   {
      List<List<IAggregationDocument>> matches = controller.match(doc, config.getPath());
      for (List<IAggregationDocument> match : matches)
      {
         if (match.size() > 0)
         {
            // Only the last document of each match is copied from.
            IAggregationDocument current = match.get(match.size() - 1);
            Map<String, List<String>> metas = getMetas(doc, current);
            for (String metaName : metas.keySet())
            {
               // Both branches set the value, so an existing meta is replaced. skipIfExists,
               // checked in getMetas and only in INCLUDE mode, is the only guard.
               if (CollectionUtils.isEmpty(doc.getMetas(metaName)))
               {
                  doc.setMeta(metaName, metas.get(metaName));
               }
               else
               {
                  // TODO Implement a merging strategy(old value, override, merge, ...)
                  doc.setMeta(metaName, metas.get(metaName));
               }

            }
            if (config.isIncludeParts())
            {
               for (String partName : current.getPartNames())
               {
                  // Every part of the source document is set on the target under the same part
                  // name.
                  doc.setParts(partName, current.getParts(partName));
               }
            }
         }
      }
   }

   /**
    * Builds the map of source metas to copy. In INCLUDE mode a meta is kept only if it is listed
    * and, when skipIfExists is on, not already present on the target. In EXCLUDE mode every
    * unlisted meta is kept.
    */
   private Map<String, List<String>> getMetas(IAggregationDocument doc, IAggregationDocument current)
   {
      ImmutableMap.Builder<String, List<String>> builder = ImmutableMap.<String, List<String>>builder();
      for (String metaName : current.getMetaNames())
      {
         boolean filterOut = false;
         switch (config.getCopyMetaMode())
         {
            case INCLUDE:
               // Example: with names {a}, skipIfExists on and a target that already has a, source
               // metas a and b are both dropped. With skipIfExists off, only a is kept.
               filterOut = !(configMetaNames.contains(metaName) && !(config.isSkipIfExists() && doc.hasMeta(metaName)));
               break;
            case EXCLUDE:
               // skipIfExists plays no part in EXCLUDE mode.
               filterOut = configMetaNames.contains(metaName);
               break;
         }
         if (!filterOut)
         {
            builder.put(metaName, current.getMetas(metaName));
         }
      }
      return builder.build();
   }
}
