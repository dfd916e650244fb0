package com.dalvaza.papi.enovia.commons.item;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Meta converters instances manager
 *
 */
public abstract class MetaConverters {

  /**
   * Convert one meta value to a string date in a given date format.
   * Some meta values are considered as number (like timestamp) expressed in different unit.
   * This converter allow to convert those long numbers, or a date already in another format,
   * to a date string in the output format
   *
   */
  public static final MetaConverter DATE_CONVERTER = new MetaConverter() {
    @Override
    public String getName() {
      return "dateConvert";
    }

    /**
     *
     * @param metaValue
     * @param args
     * 0 => the time unit of the metaValue, this argument could be a java date format and
     *      the metaValue will contains an already preparsed java date
     * 1 => the java date format of the output value
     * @return the date formatted with the output date format
     */
    @Override
    public String convert(String metaValue, String... args) {

      // usage always throws, so every check below stops the conversion on bad input.
      if(args.length != 2) {
        usage(null);
      }

      // This check is reached only with exactly two arguments, so indexing args[0] and args[1] is
      // within bounds.
      if(StringUtils.isEmpty(args[0]) || StringUtils.isEmpty(args[1])) {
        StringBuilder message = new StringBuilder();
        if(StringUtils.isEmpty(args[0])) {
          message.append("invalid argument 1 '").append(args[0]).append(" ");
        }
        if(StringUtils.isEmpty(args[1])) {
          message.append("invalid argument 2 '").append(args[1]);
        }
        usage(message.toString());
      }

      TimeUnit meta_unit = null;
      SimpleDateFormat format2 = null;
      SimpleDateFormat format1 = null;

      // The first argument is read as a TimeUnit name first; if that fails it is read as a
      // SimpleDateFormat pattern for the input value.
      try {
        meta_unit = TimeUnit.valueOf(args[0]);
      } catch (Throwable t) {
        try {
          format1 = new SimpleDateFormat(args[0]);
        } catch(Throwable t2) {
          // Nothing to do, bad argument
        }
        if (format1 == null) {
          usage("invalid time unit '"+args[0]+"'");
        }
      }

      try {
        format2 = new SimpleDateFormat(args[1]);
      } catch(Throwable t) {
        usage("invalid date format '"+args[1]+"'");
      }

      Long lMetaValue = null;
      if (meta_unit != null) {
        try {
          // A numeric value is required only in the TimeUnit case; a non-numeric value with a date
          // pattern goes to the parse step instead.
          lMetaValue = Long.parseLong(metaValue);
        } catch (NumberFormatException e) {
          usage("the meta value '"+metaValue+"' is not a valid long");
        }
      }

      // The calendar uses the default time zone and locale, which affects both parsing and the
      // formatted output.
      Calendar date = Calendar.getInstance();
      if(meta_unit != null) {
        switch (meta_unit) {
          case MILLISECONDS:
            break;
          case SECONDS:
            // Example: 1500000000 seconds times 1000 gives 1500000000000 ms. Very large values can
            // overflow the long without any error.
            lMetaValue = lMetaValue * 1000;
            break;
          case MINUTES:
            lMetaValue = lMetaValue * 60 * 1000;
            break;
          case HOURS:
            lMetaValue = lMetaValue * 60 * 60 * 1000;
            break;
          // DAYS, MICROSECONDS and NANOSECONDS are valid TimeUnit names but are rejected here.
          default:
            // The input time unit (meta unit) is not a supported type
            // An exception is raised
            usage("TimeUnit '"+meta_unit+"' is not supported");
        }
        date.setTimeInMillis(lMetaValue);
      } else {
        try {
          date.setTime(format1.parse(metaValue));
        } catch (ParseException e) {
          usage("invalid source date format '"+metaValue+"'");
        }
      }
      return format2.format(date.getTime());
    }

    // Always throws an IllegalArgumentException whose message includes the given reason and the
    // expected syntax.
    private void usage(String message) {
      StringBuilder stringBuilder = new StringBuilder("Bad usage ");
      if(StringUtils.isNotEmpty(message)) {
        stringBuilder.append("message='").append(message).append("' ");
      }
      stringBuilder.append("#dateConvert(${metaName}, <").append(TimeUnit.HOURS).append("|").append(TimeUnit.MINUTES).
          append("|").append(TimeUnit.SECONDS).append("|").append(TimeUnit.MILLISECONDS).append("|DATE_FORMAT>");
      stringBuilder.append(", <DATE_FORMAT>) where <DATE_FORMAT> is a Java standard date format like 'yyyy-MM-dd HH:mm:ss'");
      throw new IllegalArgumentException(stringBuilder.toString());
    }
  };

  /**
   * Transform all meta values in upper case
   */
  public static final MetaConverter TO_UPPER_CASE = new MetaConverter() {
    @Override
    public String getName() {
      return "toUpperCase";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isEmpty(metaValue)) {
        return metaValue;
      }
      return StringUtils.upperCase(metaValue);
    }
  };

  /**
   * Transform all meta value in lower case
   */
  public static final MetaConverter TO_LOWER_CASE = new MetaConverter() {
    @Override
    public String getName() {
      return "toLowerCase";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isEmpty(metaValue)) {
        return metaValue;
      }
      return StringUtils.lowerCase(metaValue);
    }
  };

  /**
   * Remove all occurrences of the String in parameter from the meta value
   */
  public static final MetaConverter REMOVE_ALL = new MetaConverter() {
    @Override
    public String getName() {
      return "removeAll";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isEmpty(metaValue)) {
        return metaValue;
      }
      // A missing or empty argument leaves the value unchanged instead of raising an error.
      if(args.length<1 || StringUtils.isEmpty(args[0])) {
        return metaValue;
      }
      return StringUtils.remove(metaValue, args[0]);
    }
  };

  /**
   * Remove the String in parameter from the start of the meta value if it starts with this String
   */
  public static final MetaConverter REMOVE_START = new MetaConverter() {
    @Override
    public String getName() {
      return "removeStart";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isEmpty(metaValue)) {
        return metaValue;
      }

      if(args.length<1 || StringUtils.isEmpty(args[0])) {
        return metaValue;
      }

      return StringUtils.removeStart(metaValue, args[0]);
    }
  };

  /**
   * Remove the String in parameter from the end of the meta value if it finishes with this String
   */
  public static final MetaConverter REMOVE_END = new MetaConverter() {
    @Override
    public String getName() {
      return "removeEnd";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isEmpty(metaValue)) {
        return metaValue;
      }

      if(args.length<1 || StringUtils.isEmpty(args[0])) {
        return metaValue;
      }

      return StringUtils.removeEnd(metaValue, args[0]);
    }
  };

  /**
   * Replace all occurrences of the String in parameter ([0]) by the second parameter [1]
   */
  public static final MetaConverter REPLACE_ALL = new MetaConverter() {
    @Override
    public String getName() {
      return "replaceAll";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isEmpty(metaValue)) {
        return metaValue;
      }

      // Both arguments must be non-empty, so this converter cannot be used to replace text with an
      // empty string.
      if(args.length<2 || StringUtils.isEmpty(args[0]) || StringUtils.isEmpty(args[1])) {
        return metaValue;
      }

      return StringUtils.replace(metaValue, args[0], args[1]);
    }
  };

  /**
   * Transform all meta value to their file extension
   */
  public static final MetaConverter FILE_EXTENSION = new MetaConverter() {
    @Override
    public String getName() {
      return "fileExtension";
    }

    @Override
    public String convert(String metaValue, String... args) {
      // Null and empty values are returned as they are; a value with no dot gives an empty
      // extension.
      if(StringUtils.isNotEmpty(metaValue)) {
        return FilenameUtils.getExtension(metaValue);
      }
      return metaValue;
    }
  };

  /**
   * Transform all meta value to the equivalent url encoded form
   */
  public static final MetaConverter URL_ENCODE = new MetaConverter() {
    @Override
    public String getName() {
      return "urlEncode";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isNotEmpty(metaValue)) {
        try {
          // UTF-8 is always supported, so the fallback in the catch block is not expected to run.
          return URLEncoder.encode(metaValue,"UTF-8");
        } catch (UnsupportedEncodingException e) {
          return metaValue;
        }
      }
      return metaValue;
    }
  };

  /**
   * Transform all meta value from their url encoded form to the equivalent decoded form
   */
  public static final MetaConverter URL_DECODE = new MetaConverter() {
    @Override
    public String getName() {
      return "urlDecode";
    }

    @Override
    public String convert(String metaValue, String... args) {
      if(StringUtils.isNotEmpty(metaValue)) {
        try {
          return URLDecoder.decode(metaValue,"UTF-8");
        } catch (UnsupportedEncodingException e) {
          return metaValue;
        }
      }
      return metaValue;
    }
  };

}
