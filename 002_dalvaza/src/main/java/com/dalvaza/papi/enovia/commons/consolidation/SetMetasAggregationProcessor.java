/*
 * Sets fixed meta values on aggregation documents of the configured type. Each configured MetaSet
 * is written in order, so a name listed twice ends up with the later values. The handler is not
 * used.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.cloudview.consolidationapi.processors.IAggregationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationProcessor;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.google.common.collect.Lists;

@CVComponentConfigClass(configClass = SetMetasAggregationProcessorConfig.class)
public class SetMetasAggregationProcessor implements IJavaAllUpdatesAggregationProcessor
{

   private final SetMetasAggregationProcessorConfig config;

   public SetMetasAggregationProcessor(SetMetasAggregationProcessorConfig config)
   {
      this.config = config;
   }

   @Override
   public String getAggregationDocumentType()
   {
      return config.getType();
   }

   @Override
   public void process(IJavaAllUpdatesAggregationHandler controller, IAggregationDocument doc) throws Exception
   {
      for (final SetMetasAggregationProcessorConfig.MetaSet metaSet : config.getMetas())
      {
         // The meta receives a new list copied from the configured values, so the document does
         // not share the config's array.
         doc.setMeta(metaSet.getName(), Lists.newArrayList(metaSet.getValues()));
      }
   }
}
