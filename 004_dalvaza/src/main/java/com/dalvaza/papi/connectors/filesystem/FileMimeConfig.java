/*
 * Holds one rule that assigns a MIME type, and optionally an encoding, to files whose names match
 * a filter. The configuration layer fills it through the annotated setters whose property names
 * getMethods lists. getRule turns the stored filter into a case-insensitive regex or an
 * extension-list pattern, depending on the Regexp flag. The Hint flag records whether the type is
 * only a hint or is forced.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

import java.util.regex.Pattern;

/**
 * Configure a rule to detect mime types of files.
 */
public class FileMimeConfig {

	protected boolean isRegexp;
	protected boolean isHint;
	protected String filter;
	protected String mime;
	protected String encoding;

	public String getFilter() {
		return filter;
	}

	/**
	 * Builds a new Pattern on each call, without caching. It returns null for an unset or empty
	 * filter. If Regexp is set, the filter is compiled as is and case-insensitive. Otherwise the
	 * space-separated extension list, for example ".doc .xls", goes to
	 * FilesystemConnector.compileFileExtensionsPattern.
	 */
	public Pattern getRule() {
		if (filter == null || filter.length() == 0)
			return null;
		else if (isRegexp())
			return Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		else
			return FilesystemConnector.compileFileExtensionsPattern(filter);
	}

	/**
	 * Set the filter, either a list of extension (e.g. ".doc .xls .xlsx .dps") or a java regex.
	 * @param filter
	 */
	@PropertyLabel("Filter")
	@PropertyDescription("The space-separated list of file types, or the regular expression if the Regexp option is checked")
	@IsMandatory(false)
	public void setFilter(String filter) {
		// A null or empty filter is rejected with MandatoryKeyMissingException and the previous
		// value is kept. So once set, the filter is never empty, and getRule returns null only
		// when no filter was ever set.
		if (filter == null || filter.length() == 0)
			throw new MandatoryKeyMissingException("empty filter rule");
		this.filter = filter;
	}

	@PropertyLabel("Regular expression")
	@PropertyDescription("Uses the Filter value as a regular expression on the absolute filename")
	@IsMandatory(false)
	public void setRegexp(BooleanChecked is) {
		isRegexp = is.booleanValue();
	}

	public boolean isRegexp(){
		return isRegexp;
	}

	public String getMime() {
		return mime;
	}

	@PropertyLabel("MIME type")
	@PropertyDescription("Specifies the MIME type to use when this rule is matched")
	@IsMandatory(false)
	public void setMime(String mime) {
		// Same rule as the filter: an empty or null MIME type throws and leaves the field
		// unchanged.
		if (mime == null || mime.length() == 0)
			throw new MandatoryKeyMissingException("empty mime");
		this.mime = mime;
	}

	public String getEncoding() {
		return encoding;
	}

	@PropertyLabel("Encoding")
	@PropertyDescription("Specifies the encoding to use. Applies to text MIME types only")
	@IsMandatory(false)
	public void setEncoding(String e) {
		// No check is made here, so the encoding may stay null or empty.
		encoding = e;
	}

	@PropertyLabel("Hint only")
	@PropertyDescription("This Content-Type is a hint only, not a forced type")
	@IsMandatory(false)
	public void setHint(BooleanChecked isHint) {
		this.isHint = isHint.booleanValue();
	}

	public boolean isHint() {
		return isHint;
	}

	/**
	 * Each name matches the suffix of a setter above (Filter to setFilter, Regexp to setRegexp,
	 * and so on); renaming a setter means updating this list.
	 */
	public static String[] getMethods() {
		return new String[] { "Filter", "Regexp", "Mime", "Encoding", "Hint" };
	}
}
