/*
 * Copies meta values between names on a transformation document, as listed in the config's from/to
 * definitions. Definitions run in order on the same document, and each one reads the document's
 * current state. The source name datamodel_class is read from the document's directives rather
 * than its metas. A null config or an empty definition list logs an error and leaves the document
 * unchanged.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.cloudview.consolidationapi.processors.IMutableTransformationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesTransformationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesTransformationProcessor;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import org.apache.commons.lang3.StringUtils;

@CVComponentConfigClass(configClass = CopyMetasTransformationProcessorConfig.class)
@CVComponentDescription("Copy metas")
@PropertyLabel("Copy metas")
public class CopyMetasTransformationProcessor implements IJavaAllUpdatesTransformationProcessor
{
   private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CopyMetasTransformationProcessor.class);

   /**
    * A source with this name is read from directives instead of metas.
    */
   private static final String DATAMODEL_CLASS_META_NAME = "datamodel_class";

   private CopyMetasTransformationProcessorConfig config;

   public CopyMetasTransformationProcessor(CopyMetasTransformationProcessorConfig config)
   {
      this.config = config;
   }

   /**
    * Returns null, after logging an error, when no config is set.
    */
   @Override
   public String getTransformationDocumentType()
   {
      if (config == null)
      {
         logger.error("Config is null, cannot handle document");
         return null;
      }
      return config.getApplyOnType();
   }

   @Override
   public void process(IJavaAllUpdatesTransformationHandler controller, IMutableTransformationDocument tran) throws Exception
   {
      if (config == null)
      {
         logger.error("Config is null, cannot handle document");
         return;
      }

      if (config.getMetasToCopy() == null || config.getMetasToCopy().length == 0)
      {
         logger.error("No metas to copy");
         return;
      }

      // Because definitions run in sequence, a→b followed by b→c gives c the values of a.
      for (CopyMetasTransformationProcessorConfig.MetaDefinition metaToCopyDef : config.getMetasToCopy())
      {
         // A definition with an empty or null from or to is logged and skipped; the other
         // definitions still run.
         if (StringUtils.isEmpty(metaToCopyDef.getFrom()) || StringUtils.isEmpty(metaToCopyDef.getTo()))
         {
            logger.error("You have set up from='{}' and to='{}' which is not allowed (must not be both empty)", metaToCopyDef.getFrom(), metaToCopyDef.getTo());
         }
         else
         {
            // datamodel_class is copied only when the document carries that directive.
            if (DATAMODEL_CLASS_META_NAME.equals(metaToCopyDef.getFrom()))
            {
               if (tran.hasDirective(DATAMODEL_CLASS_META_NAME))
               {
                  tran.setMeta(metaToCopyDef.getTo(), tran.getDirectives(DATAMODEL_CLASS_META_NAME));
               }
            }
            else
            {
               // A missing source meta leaves the target meta untouched.
               if (tran.hasMeta(metaToCopyDef.getFrom()))
               {
                  tran.setMeta(metaToCopyDef.getTo(), tran.getMetas(metaToCopyDef.getFrom()));
               }
            }
         }
      }
   }

}
