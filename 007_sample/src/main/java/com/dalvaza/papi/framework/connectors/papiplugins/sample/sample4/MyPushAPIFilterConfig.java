/*
 * Configuration for the sample4 filter: an array of filename MIME rules. Each rule pairs a filter
 * string with a MIME type and an optional encoding; the filter is either a whitespace-separated
 * list of file extensions or a regular expression. FileMimeConfig.getRule turns the filter into a
 * case-insensitive Pattern on demand, and the filter class tests that Pattern against each
 * document URI.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample4;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

import java.util.regex.Pattern;

/**
 * Configuration for this PushAPI
 */
@PropertyLabel("My PushAPI Filter Config Sample: Set MIME and Encoding")
@CVComponentConfigClass(configClass = MyPushAPIFilterConfig.class)
public class MyPushAPIFilterConfig
        extends PushAPIFilterConfig.DefaultImpl
{
    /**
     * One MIME rule; its filter and MIME setters throw MandatoryKeyMissingException on null or
     * empty input.
     */
    public static class FileMimeConfig {
	/**
	 * Example: "pdf  doc" splits into pdf and doc and yields .*\Q.\E(\Qpdf\E|\Qdoc\E)$, which
	 * matches names ending in .pdf or .DOC. Each extension is quoted, so characters such as + are
	 * taken literally. Empty chunks, such as the one a leading space produces, are skipped.
	 */
	public static Pattern compileFileExtensionsPattern(String fileExtensions) {
		String[] chunks = fileExtensions.split("\\s+");
		if (chunks.length == 0) {
		    return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(".*" + Pattern.quote(".") + "(");
		boolean first = true;
		for(String chunk: chunks) {
		    if (chunk.length() > 0) {
			if (!first) {
			    buf.append("|");
			} else {
			    first = false;
			}
			buf.append(Pattern.quote(chunk));
		    }
		}
		buf.append(")$");
		// first is still true only when no non-empty extension was appended, and then null is
		// returned instead of a pattern.
		return (!first) ? Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE) : null;
	}

        protected String filter;
        protected String mime;
        protected String encoding;
        protected boolean isRegexp;

        public String getFilter() { return filter; }

	/**
	 * Returns null for a missing or empty filter, and the filter class skips null rules. A regexp
	 * filter is compiled as given, ignoring case, and since it is used with find it can match
	 * anywhere in the URI unless it is anchored.
	 */
	public Pattern getRule() {
	    if (filter == null || filter.length() == 0) {
		return null;
	    }
	    if (isRegexp()) {
		return Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
	    } else {
		return compileFileExtensionsPattern(filter);
	    }
	}

        @PropertyLabel("The filter")
        @PropertyDescription("The filter (list of extensions or filename regexp)")
        @IsMandatory(false)
        public void setFilter(String filter) {
	    if (filter == null || filter.length() == 0) {
	        throw new MandatoryKeyMissingException("empty filter rule");
	    }
            this.filter = filter;
        }

        @PropertyLabel("This filter is a regular expression")
        @PropertyDescription("If set, the filter is a regular expression")
        @IsMandatory(false)
        public void setRegexp(BooleanChecked isRegexp) {
            this.isRegexp = isRegexp.booleanValue();
        }

        public boolean isRegexp() { return this.isRegexp; }

        public String getMime() { return mime; }

        @PropertyLabel("The associated MIME type")
        @PropertyDescription("The associated MIME")
        @IsMandatory(false)
        public void setMime(String mime) {
	    if (mime == null || mime.length() == 0) {
	        throw new MandatoryKeyMissingException("empty mime");
	    }
            this.mime = mime;
        }

        public String getEncoding() { return encoding; }

        @PropertyLabel("The optional encoding")
        @PropertyDescription("The associated encoding (for text MIME only)")
        @IsMandatory(false)
        public void setEncoding(String encoding) {
            // Encoding may be left null; the filter applies it only when it is non-null.
            this.encoding = encoding;
        }

        /**
         * The list of methods available,
         * in the order of the setX(), getX() methods
         */
        public static String[] getMethods() {
            return new String[] {
                "Filter",
		"Regexp",
                "Mime",
		"Encoding"
            };
        }
    }

    /**
     * Null when no rules are configured; the filter checks for null before using it.
     */
    protected FileMimeConfig[] mimeRules;

    public MyPushAPIFilterConfig() {
        setComponentClassName(MyPushAPIFilter.class.getName());
    }

    public FileMimeConfig[] getMimeRules() { return mimeRules; }

    @PropertyLabel("Filename MIME rules")
    @PropertyDescription("Additional filename MIME rules (override default file type to MIME association).")
    @IsMandatory(false)
    public void setMimeRules(FileMimeConfig[] mimeRules) {
        this.mimeRules = mimeRules;
    }
}
