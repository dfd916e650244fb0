/*
 * Holds the settings of the path aggregation processor: which document types it handles, how
 * ancestors are named, the graph path to follow, the separator, the target meta and the lowercase
 * and verbose flags. Defaults give an empty catcher list, "/" as separator, lowercasing on and
 * verbose logging off.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("Get path")
@CVComponentConfigClass(configClass = CalculatePathAggregationProcessorConfig.class)
@CVComponentDescription("Get path")
public class CalculatePathAggregationProcessorConfig implements CVComponentConfig
{

   private String[] types;
   /**
    * An empty array by default, so the catcher loop runs zero times when none are configured.
    */
   private MetaCatcher[] metas = new MetaCatcher[0];
   /**
    * This string is placed between path elements and is also prefixed to the whole path.
    */
   private String separator = "/";
   private String graphPath;
   private String targetMeta;
   /**
    * On by default, so computed paths are lowercased unless this is turned off.
    */
   private boolean lowerCase = true;
   private boolean verbose = false;

   public String[] getTypes()
   {
      return types;
   }

   /**
    * Only a single-element array also lets the processor report an aggregation document type.
    */
   @IsMandatory(true)
   public void setTypes(String[] types)
   {
      this.types = types;
   }

   public MetaCatcher[] getMetas()
   {
      return metas;
   }

   @IsMandatory(true)
   public void setMetas(MetaCatcher[] metas)
   {
      this.metas = metas;
   }

   public String getSeparator()
   {
      return separator;
   }

   public String getGraphPath()
   {
      return graphPath;
   }

   @IsMandatory(true)
   public void setGraphPath(String graphPath)
   {
      this.graphPath = graphPath;
   }

   @IsMandatory(true)
   public void setSeparator(String separator)
   {
      this.separator = separator;
   }

   public String getTargetMeta()
   {
      return targetMeta;
   }

   public void setTargetMeta(String targetMeta)
   {
      this.targetMeta = targetMeta;
   }

   public boolean isVerbose()
   {
      return verbose;
   }

   @IsMandatory(true)
   public void setVerbose(boolean verbose)
   {
      this.verbose = verbose;
   }

   public boolean isLowerCase()
   {
      return lowerCase;
   }

   public void setLowerCase(boolean lowerCase)
   {
      this.lowerCase = lowerCase;
   }

   /**
    * Property names, each matching a getter and setter pair above by suffix.
    */
   public static String[] getMethods()
   {
      return new String[] { "Types", "Metas", "Separator", "GraphPath", "TargetMeta", "LowerCase", "Verbose" };
   }

   /**
    * Maps one document type to the meta whose value names documents of that type in a path.
    */
   public static class MetaCatcher
   {
      private String type;
      private String metaName;

      public String getType()
      {
         return type;
      }

      @IsMandatory(true)
      public void setType(String type)
      {
         this.type = type;
      }

      public String getMetaName()
      {
         return metaName;
      }

      @IsMandatory(true)
      public void setMetaName(String metaName)
      {
         this.metaName = metaName;
      }

      public static String[] getMethods()
      {
         return new String[] { "Type", "MetaName" };
      }
   }
}
