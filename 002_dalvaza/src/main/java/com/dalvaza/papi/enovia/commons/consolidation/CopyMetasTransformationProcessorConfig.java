/*
 * Holds the document type and the ordered from/to meta definitions for the transformation copy
 * processor.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.mercury.component.config.CVComponentConfig;

public class CopyMetasTransformationProcessorConfig implements CVComponentConfig
{

   private String applyOnType;
   /**
    * Empty by default. The processor logs an error and does nothing when this is empty or null.
    */
   private MetaDefinition[] metasToCopy = new MetaDefinition[0];

   public String getApplyOnType()
   {
      return applyOnType;
   }

   @IsMandatory(false)
   public void setApplyOnType(String applyOnType)
   {
      this.applyOnType = applyOnType;
   }

   public MetaDefinition[] getMetasToCopy()
   {
      return metasToCopy;
   }

   @IsMandatory(false)
   public void setMetasToCopy(MetaDefinition[] metas)
   {
      this.metasToCopy = metas;
   }

   public static class MetaDefinition
   {
      private String from;
      private String to;

      public String getFrom()
      {
         return from;
      }

      @IsMandatory(false)
      public void setFrom(String from)
      {
         this.from = from;
      }

      public String getTo()
      {
         return to;
      }

      @IsMandatory(false)
      public void setTo(String to)
      {
         this.to = to;
      }

   }
}
