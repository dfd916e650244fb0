/*
 * Holds the settings of the meta copy aggregation processor: the document type, the path to copy
 * from, the copy mode with its meta names and the skip and parts flags. The mode is stored as a
 * CopyMetaModeConfig that can be built from the names Include or Exclude. getCopyMetaMode turns it
 * into the CopyMetaMode enum that the processor switches on.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("Copy metas")
@CVComponentConfigClass(configClass = CopyMetasAggregationProcessorConfig.class)
@CVComponentDescription("Copies metas from a given path")
public class CopyMetasAggregationProcessorConfig implements CVComponentConfig
{

   private String type;
   /**
    * The default is EXCLUDE, which copies every meta when no names are set. The no-arg
    * CopyMetaModeConfig constructor gives INCLUDE instead.
    */
   private CopyMetaModeConfig metaMode = new CopyMetaModeConfig(CopyMetaModeConfig.EXCLUDE);
   /**
    * This array may stay null; the processor then treats it as an empty set.
    */
   private String[] metaNames;
   private String path;
   /**
    * The processor reads this flag only in INCLUDE mode.
    */
   private boolean skipIfExists = false;
   private boolean includeParts = false;

   public static String[] getMethods()
   {
      return new String[] { "Type", "MetaMode", "MetaNames", "Path", "SkipIfExists", "IncludeParts" };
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

   public CopyMetaModeConfig getMetaMode()
   {
      return metaMode;
   }

   @IsMandatory(false)
   @PropertyDescription("The copy meta mode option, "
         + "Include means you only copy metas with names specified, "
         + "Exclude mean copy all metas except the configured metas")
   public void setMetaMode(CopyMetaModeConfig metaMode)
   {
      this.metaMode = metaMode;
   }

   public String[] getMetaNames()
   {
      return metaNames;
   }

   @IsMandatory(false)
   @PropertyDescription("Include means you only copy metas with names specified, " + "Exclude mean copy all metas except the configured metas")
   public void setMetaNames(String[] metaNames)
   {
      this.metaNames = metaNames;
   }

   public String getPath()
   {
      return path;
   }

   @IsMandatory(true)
   @PropertyDescription("The path from which copy must be done")
   public void setPath(String path)
   {
      this.path = path;
   }

   public boolean isSkipIfExists()
   {
      return skipIfExists;
   }

   @IsMandatory(true)
   @PropertyDescription("If checked the meta will not be overwritten on processed document")
   public void setSkipIfExists(boolean skipIfExists)
   {
      this.skipIfExists = skipIfExists;
   }

   public boolean isIncludeParts()
   {
      return includeParts;
   }

   @IsMandatory(true)
   @PropertyDescription("If checked parts are aggregated")
   public void setIncludeParts(boolean includeParts)
   {
      this.includeParts = includeParts;
   }

   /**
    * Expects metaMode to be non-null. A null passed to setMetaMode makes this call throw
    * NullPointerException.
    */
   public CopyMetaMode getCopyMetaMode()
   {
      return metaMode.getCopyMetaMode();
   }

   /**
    * Wraps the mode as an int so it can be built by name through valueOf. The accepted names match
    * the Include and Exclude values in the annotation.
    */
   @BeeKeyValueType("enum:Include,Exclude")
   public static class CopyMetaModeConfig
   {
      public static final int INCLUDE = 0;
      public static final int EXCLUDE = 1;
      /**
       * Holds INCLUDE (0) or EXCLUDE (1). Being public, it can be given other values, which
       * toString rejects and getCopyMetaMode maps to EXCLUDE.
       */
      public int method = 0;

      public CopyMetaModeConfig()
      {
         method = INCLUDE;
      }

      public CopyMetaModeConfig(int method)
      {
         this.method = method;
      }

      /**
       * Converts the mode to a String.
       */
      @Override
      public String toString()
      {
         // Any value other than the two constants throws.
         switch (method)
         {
            case INCLUDE:
               return CopyMetaMode.INCLUDE.toString();
            case EXCLUDE:
               return CopyMetaMode.EXCLUDE.toString();
            default:
               throw new IllegalArgumentException("invalid threading strategy: " + method);
         }
      }

      /**
       * Gets the numeric ID for a mode as named.
       * @throws IllegalArgumentException.
       */
      protected static int getMethodId(String name) throws IllegalArgumentException
      {
         // Matching ignores case, so "include" and "INCLUDE" both give 0. A null name throws
         // NullPointerException rather than IllegalArgumentException.
         if (name.equalsIgnoreCase("Include"))
         {
            return INCLUDE;
         }
         else
            if (name.equalsIgnoreCase("Exclude"))
            {
               return EXCLUDE;
            }
            else
            {
               throw new IllegalArgumentException("invalid threading strategy: " + name);
            }
      }

      /**
       * Gets the copy meta mode with the given name.
       * @throws IllegalArgumentException
       */
      public static CopyMetaModeConfig valueOf(String name) throws IllegalArgumentException
      {
         return new CopyMetaModeConfig(getMethodId(name));
      }

      /**
       * Unlike toString, an unknown method value falls back to EXCLUDE instead of throwing.
       */
      private CopyMetaMode getCopyMetaMode()
      {
         switch (method)
         {
            case INCLUDE:
               return CopyMetaMode.INCLUDE;
            case EXCLUDE:
               return CopyMetaMode.EXCLUDE;
         }
         return CopyMetaMode.EXCLUDE;
      }
   }
}
