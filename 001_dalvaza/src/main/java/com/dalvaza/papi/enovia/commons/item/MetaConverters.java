/*
 * Named string converters, each an anonymous MetaConverter in a public constant, that transform
 * one meta value with optional string arguments. getName gives the converter's name and convert
 * does the work. The date converter checks its input strictly. It reads the value as a count of
 * time units since the epoch or as a date in an input pattern, reformats it, and reports every bad
 * input by throwing IllegalArgumentException. The text converters return the input unchanged when
 * it is null or empty, or when an argument they need is missing or empty.
 */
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

public abstract class MetaConverters {

    /**
     * Expects exactly two arguments: a source spec (HOURS, MINUTES, SECONDS, MILLISECONDS or a
     * SimpleDateFormat pattern) and an output pattern. Example: with HOURS and yyyy-MM-dd HH:mm,
     * value 2 becomes 2 * 3,600,000 = 7,200,000 ms after the epoch, then is formatted.
     */
    public static final MetaConverter DATE_CONVERTER = new MetaConverter() {

        @Override
        public String getName() {
            return "dateConvert";
        }

        @Override
        public String convert(String value, String... arguments) {
            if (arguments.length != 2) {
                // usage always throws, so a wrong argument count stops here before arguments[0] is
                // read.
                this.usage(null);
            }
            if (StringUtils.isEmpty(arguments[0]) || StringUtils.isEmpty(arguments[1])) {
                StringBuilder invalidArguments = new StringBuilder();
                if(StringUtils.isEmpty(arguments[0])) {
                    invalidArguments.append("invalid argument 1 '").append(arguments[0]).append(" ");
                }
                if(StringUtils.isEmpty(arguments[1])) {
                    invalidArguments.append("invalid argument 2 '").append(arguments[1]);
                }
                this.usage(invalidArguments.toString());
            }

            TimeUnit tu = null;
            SimpleDateFormat inputFormat = null;
            try {
                // TimeUnit.valueOf needs the exact constant name, so a lower-case unit is not
                // recognised and is tried as a date pattern instead.
                tu = TimeUnit.valueOf(arguments[0]);
            } catch (Throwable e) {
                // the time unit is invalid assume the first argument is a date format
                try {
                    inputFormat = new SimpleDateFormat(arguments[0]);
                } catch (Throwable e2) {
                    // not a valid date format either
                }
                // This runs only when neither a time unit nor a valid pattern could be built.
                if (inputFormat == null) {
                    usage("invalid time unit '" + arguments[0] + "'");
                }
            }
            SimpleDateFormat outputFormat = null;
            try {
                // SimpleDateFormat rejects an unknown pattern letter with
                // IllegalArgumentException, which becomes the usage message here.
                outputFormat = new SimpleDateFormat(arguments[1]);
            } catch (Throwable e) {
                usage("invalid date format '" + arguments[1] + "'");
            }
            Long timestamp = null;
            if (tu != null) {
                try {
                    // With a time unit the value must be a decimal long, else it is rejected
                    // here with usage.
                    timestamp = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    usage("the meta value '" + value + "' is not a valid long");
                }
            }

            Calendar outputCalendar = Calendar.getInstance();
            if (tu != null) {
                // we have a time unit to parse
                switch (tu) {
                    case HOURS:
                        timestamp *= 60 * 60 * 1000;
                        break;
                    case MINUTES:
                        timestamp *= 60 * 1000;
                        break;
                    case SECONDS:
                        timestamp *= 1000;
                        break;
                    case MILLISECONDS:
                        break;
                    default:
                        usage("TimeUnit '" + tu + "' is not supported");
                }
                outputCalendar.setTimeInMillis(timestamp);
            } else {
                // the first argument is supposed to be an input date format
                try {
                    // inputFormat is set here, because without a unit or a pattern usage has
                    // already thrown.
                    outputCalendar.setTime(inputFormat.parse(value));
                } catch (ParseException e) {
                    usage("invalid source date format '" + value + "'");
                }
            }

            // Neither format sets a time zone or locale, so the JVM defaults apply.
            return outputFormat.format(outputCalendar.getTime());
        }

        // Builds a message from the optional cause and a syntax reminder, then always throws.
        // convert relies on this to stop, so usage never returns normally.
        private void usage(String cause) {
            StringBuilder sb = new StringBuilder("Bad usage ");
            if (StringUtils.isNotEmpty(cause)) {
                sb.append("message='").append(cause).append("' ");
            }
            sb.append("#dateConvert(${metaName}, <").append(TimeUnit.HOURS).append("|").append(TimeUnit.MINUTES).append("|")
            .append(TimeUnit.SECONDS).append("|").append(TimeUnit.MILLISECONDS).append("|DATE_FORMAT>");
            sb.append(", <DATE_FORMAT>) where <DATE_FORMAT> is a Java standard date format like 'yyyy-MM-dd HH:mm:ss'");
            throw new IllegalArgumentException(sb.toString());
        }
    };

    public static final MetaConverter TO_UPPER_CASE = new MetaConverter() {

        @Override
        public String getName() {
            return "toUpperCase";
        }

        @Override
        public String convert(String value, String... arguments) {
            // Null and empty values pass through as they are. Case mapping uses the default
            // locale, here and in TO_LOWER_CASE.
            if (StringUtils.isEmpty(value)) {
                return value;
            }
            return StringUtils.upperCase(value);
        }
    };

    public static final MetaConverter TO_LOWER_CASE = new MetaConverter() {

        @Override
        public String getName() {
            return "toLowerCase";
        }

        @Override
        public String convert(String value, String... arguments) {
            if (StringUtils.isEmpty(value)) {
                return value;
            }
            return StringUtils.lowerCase(value);
        }
    };

    /**
     * Removes every occurrence of the first argument. Example: value a-b-c with argument - gives
     * abc.
     */
    public static final MetaConverter REMOVE_ALL = new MetaConverter() {

        @Override
        public String getName() {
            return "removeAll";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isEmpty(input)) {
                return input;
            }
            if (arguments.length < 1 || StringUtils.isEmpty(arguments[0])) {
                return input;
            }
            return StringUtils.remove(input, arguments[0]);
        }
    };

    /**
     * Strips the first argument once, only if the value starts with it: prefix ab on abab gives
     * ab.
     */
    public static final MetaConverter REMOVE_START = new MetaConverter() {

        @Override
        public String getName() {
            return "removeStart";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isEmpty(input)) {
                return input;
            }
            if (arguments.length < 1 || StringUtils.isEmpty(arguments[0])) {
                return input;
            }
            return StringUtils.removeStart(input, arguments[0]);
        }
    };

    /**
     * Strips the first argument once from the end, if present: suffix .tmp on a.tmp gives a, while
     * a.txt is unchanged.
     */
    public static final MetaConverter REMOVE_END = new MetaConverter() {

        @Override
        public String getName() {
            return "removeEnd";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isEmpty(input)) {
                return input;
            }
            if (arguments.length < 1 || StringUtils.isEmpty(arguments[0])) {
                return input;
            }
            return StringUtils.removeEnd(input, arguments[0]);
        }
    };

    /**
     * Replaces every literal occurrence of the first argument with the second, without regular
     * expressions. An empty second argument counts as missing, so this converter cannot delete
     * text. Example: a.b.c with . and / gives a/b/c.
     */
    public static final MetaConverter REPLACE_ALL = new MetaConverter() {

        @Override
        public String getName() {
            return "replaceAll";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isEmpty(input)) {
                return input;
            }
            if (arguments.length < 2 || StringUtils.isEmpty(arguments[0]) || StringUtils.isEmpty(arguments[1])) {
                return input;
            }
            return StringUtils.replace(input, arguments[0], arguments[1]);
        }
    };

    /**
     * Returns the text after the last dot of the file name, or an empty string when there is none:
     * archive.tar.gz gives gz.
     */
    public static final MetaConverter FILE_EXTENSION = new MetaConverter() {

        @Override
        public String getName() {
            return "fileExtension";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isNotEmpty(input)) {
                return FilenameUtils.getExtension(input);
            }
            return input;
        }
    };

    /**
     * Form-encodes the UTF-8 bytes, so a space becomes + and a slash %2F: a b/c gives a+b%2Fc.
     */
    public static final MetaConverter URL_ENCODE = new MetaConverter() {

        @Override
        public String getName() {
            return "urlEncode";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isNotEmpty(input)) {
                try {
                    return URLEncoder.encode(input, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return input;
                }
            }
            return input;
        }
    };

    /**
     * Reverses URL_ENCODE and turns + back into a space. A malformed percent sequence makes
     * URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public static final MetaConverter URL_DECODE = new MetaConverter() {

        @Override
        public String getName() {
            return "urlDecode";
        }

        @Override
        public String convert(String input, String... arguments) {
            if (StringUtils.isNotEmpty(input)) {
                try {
                    return URLDecoder.decode(input, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return input;
                }
            }
            return input;
        }
    };
}
