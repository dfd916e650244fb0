/*
 * Holds the settings of the processors that set fixed metas: the document type they apply to and
 * the name/value pairs to write. Both the aggregation processor and the transformation processor
 * read this same class. The metas array has no default, and both processors iterate it directly,
 * so it needs to be set before processing.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("Set metas")
@CVComponentConfigClass(configClass = SetMetasAggregationProcessorConfig.class)
@CVComponentDescription("Set metas for given types")
public class SetMetasAggregationProcessorConfig implements CVComponentConfig
{

   private String type;
   /**
    * No default; process loops over it directly.
    */
   private MetaSet[] metas;

   public static String[] getMethods()
   {
      return new String[] { "Type", "Metas" };
   }

   public String getType()
   {
      return type;
   }

   @IsMandatory(true)
   @PropertyDescription("The type on which this processor is applied")
   public void setType(String type)
   {
      this.type = type;
   }

   public MetaSet[] getMetas()
   {
      return metas;
   }

   @IsMandatory(true)
   @PropertyDescription("The metas to be set")
   public void setMetas(MetaSet[] metas)
   {
      this.metas = metas;
   }

   /**
    * One meta name paired with the values written to it.
    */
   public static class MetaSet
   {
      private String name;
      private String[] values;

      public String getName()
      {
         return name;
      }

      @IsMandatory(true)
      @PropertyDescription("The name of the meta on which values are set")
      public void setName(String name)
      {
         this.name = name;
      }

      public String[] getValues()
      {
         return values;
      }

      @IsMandatory(true)
      @PropertyDescription("The values of the meta")
      public void setValues(String[] values)
      {
         this.values = values;
      }
   }
}
