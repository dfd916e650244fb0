/*
 * Sets fixed meta values on transformation documents of the configured type. It works the same way
 * as the aggregation variant, writing each MetaSet in order as a copied list. The handler is not
 * used.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.cloudview.consolidationapi.processors.IMutableTransformationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesTransformationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesTransformationProcessor;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.google.common.collect.Lists;

@CVComponentConfigClass(configClass = SetMetasAggregationProcessorConfig.class)
public class SetMetasTransformationProcessor implements IJavaAllUpdatesTransformationProcessor
{

   /**
    * Uses the aggregation config class, so both processors are configured the same way.
    */
   private final SetMetasAggregationProcessorConfig config;

   public SetMetasTransformationProcessor(SetMetasAggregationProcessorConfig config)
   {
      this.config = config;
   }

   @Override
   public String getTransformationDocumentType()
   {
      return config.getType();
   }

   @Override
   public void process(IJavaAllUpdatesTransformationHandler controller, IMutableTransformationDocument doc) throws Exception
   {
      for (final SetMetasAggregationProcessorConfig.MetaSet metaSet : config.getMetas())
      {
         // A name listed twice ends up with its later values.
         doc.setMeta(metaSet.getName(), Lists.newArrayList(metaSet.getValues()));
      }
   }
}
