/*
 * Fills templates such as /doc/${N.key}/${V} from an Item. Converter calls written #NAME(first,
 * arg, ...) are run and spliced into the text first, and then each ${key} placeholder becomes the
 * item's first value for that key. Every public overload delegates to the four-argument evaluate,
 * which runs parseConverter and then getKeyNames. parseConverter looks up each name among the
 * caller's converters followed by the standard set, and resolves a call's first argument through
 * evaluate again.
 */
package com.dalvaza.papi.enovia.commons.item;

import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionParser {

	private static Logger log = LoggerFactory.getLogger(ExpressionParser.class);

	/**
	 * Captures one ${...} placeholder, up to its first closing brace, so "${a}.${b}" holds two.
	 */
	private final static Pattern CAPTURE_PATTERN = Pattern
			.compile("(\\$\\{[A-Za-z0-9_\\.\\-\\$\\{\\}\\#\\(\\)\\,]+?\\})");

	/**
	 * Matches the opening of a call: '#', a name of letters, digits or underscores, and '(', as
	 * "#F(" in "x#F(${a})y".
	 */
	private final static Pattern FUNCTION_NAME_PATTERN = Pattern
			.compile("(\\#[A-Za-z0-9_]+\\()");

	/**
	 * Matches a parenthesised run with no '#' and no parentheses inside it; the first such run
	 * after a call's name is read as that call's arguments.
	 */
	private final static Pattern ARGUMENTS_PATTERN = Pattern
			.compile("(\\([A-Za-z0-9\\.\\:\\,\\%\\-\\s\\$\\{\\}\\/_]*\\))");

	/**
	 * Will return the merged string with meta values from a {@link Item}. Ex : <code>/doc/${IC.path}/${N.key}/${V.key}/${V}</code>
	 * @param item
	 * @param expression
	 * @return
	 */
	public static String evaluate(final Item item, final String expression) {
		return evaluate(item, expression, null, Collections.<MetaConverter> emptyList());
	}

	/**
	 * Will return the merged string with meta values from a {@link Item}. Ex : <code>/doc/${IC.path}/${N.key}/${V.key}/${V}</code>
	 * @param item
	 * @param expression
	 * @param converters the expression might require some value conversions
	 * @return
	 */
	public static String evaluate(final Item item, final String expression, final Iterable<MetaConverter> converters) {
		return evaluate(item, expression, null, converters);
	}

	/**
	 * Will return the merged string with meta values from a {@link Item} and make a valid URL by encoding value like so <code>URLEncoder.encode(..., "UTF-8")</code>
	 * @param item
	 * @param expression
	 * @return
	 */
	public static String evaluateToURL(final Item item, final String expression) {
		// Only values read from the item are URL-encoded; converter output and the template's own
		// text are left as written.
		return evaluate(item, expression, URL_ENCODE, Collections.<MetaConverter> emptyList());
	}

	/**
	 * Will return the merged string with meta values from a {@link Item} and make a valid URL by encoding each value like so <code>URLEncoder.encode(..., "UTF-8")</code>
	 * @param item
	 * @param expression
	 * @param converters the expression might require some value conversions
	 * @return
	 */
	public static String evaluateToURL(final Item item, final String expression, final Iterable<MetaConverter> converters) {
		return evaluate(item, expression, URL_ENCODE, converters);
	}

	/**
	 * If any key is left with no value and has no converter call in its text, the whole result is
	 * the empty string. fun may be null, in which case values are inserted unchanged.
	 */
	public static String evaluate(final Item item, final String expression, Function<String, String> fun, final Iterable<MetaConverter> converters) {
		final String parsedExpr = parseConverter(item, expression, converters);
		String res = parsedExpr;
		for (final String key : getKeyNames(parsedExpr)) {
			final Optional<String> value = item.getFirstValue(key);
			if (!value.isPresent()) {
				// If the key text holds a converter call, every occurrence of that text is
				// replaced by its converted form, and fun is not applied to it.
				final String parsedKey = parseConverter(item, key, converters);
				if (parsedKey.equals(key)) {
					log.debug("Missing meta value for key '" + key + "'");
					return "";
				} else {
					res = StringUtils.replace(res, key, parsedKey);
					continue;
				}
			}
			String kv = value.get();
			if (fun != null) {
				kv = fun.apply(kv);
			}
			// All occurrences are replaced at once, so each key is looked up only once; with URL
			// encoding, N.key = "a b" turns "/doc/${N.key}" into "/doc/a+b".
			res = StringUtils.replace(res, "${" + key + "}", kv);
		}
		return res;
	}

	/**
	 * Returns the names inside each ${...} with the delimiters stripped, in order of first
	 * appearance and without repeats: "${a}/${b}/${a}" gives [a, b], and text with no placeholder
	 * gives an empty set.
	 */
	private static Collection<String> getKeyNames(final String expression) {
		final ImmutableSet.Builder<String> bld = ImmutableSet.builder();
		final Matcher matcher = CAPTURE_PATTERN.matcher(expression);
		if (matcher.find()) {
			do {
				bld.add(StringUtils.removeEnd(StringUtils.removeStart(matcher.group(1), "${"), "}"));
			} while (matcher.find());
			return bld.build();
		} else if (matcher.matches()) {
			for (int i = 1; i <= matcher.groupCount(); i++) {
				bld.add(StringUtils.removeEnd(StringUtils.removeStart(matcher.group(i), "${"), "}"));
			}
			return bld.build();
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Calls {@link URLEncoder#encode(String, String)} with "UTF-8" encoding
	 */
	private final static Function<String, String> URL_ENCODE = new Function<String, String>() {
		@Override
		public String apply(final String value) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (final UnsupportedEncodingException e) {
				return value;
			}
		}
	};

	/**
	 * One converter call: start indexes the first letter of its name, one past '#'; end indexes
	 * just past its closing parenthesis; arguments is the text from start to the end of the
	 * expression; value is the converter output that replaces the call.
	 */
	private static class FunctionCall {
		private int start;
		private int end;
		private String functionName;
		private String arguments;
		private String value;

		public FunctionCall(final int start, final String functionName, final String arguments) {
			this.start = start;
			this.functionName = functionName;
			this.arguments = arguments;
		}
	}

	/**
	 * Returns the expression unchanged when it has no call. Otherwise every name is checked before
	 * any converter runs, and a single IllegalArgumentException lists all unknown names.
	 */
	private static String parseConverter(final Item item, final String expression, final Iterable<MetaConverter> converters) {
		final Matcher m = FUNCTION_NAME_PATTERN.matcher(expression);

		int pos = 0;
		final Collection<FunctionCall> calls = Lists.newArrayList();
		final Map<String, MetaConverter> matchedConverters = Maps.newHashMap();
		if (m.find()) {
			do {
				final String funcName = StringUtils
						.remove(
								StringUtils
										.remove(m.group(1), "#"), "(");
				// pos is taken from the match itself so each call is located at its own
				// occurrence, not at earlier text with the same name.
				pos = m.start(1) + 1;

				calls.add(new FunctionCall(pos, funcName, StringUtils.substring(expression, pos)));
				pos += funcName.length();

			} while (m.find());
		}
		if (m.matches()) {
			for (int i = 1; i <= m.groupCount(); i++) {
				final String funcName = StringUtils
						.remove(
								StringUtils
										.remove(m.group(i), "#"), "(");
				pos = StringUtils.indexOf(expression,
						funcName, pos);

				calls.add(new FunctionCall(pos, funcName, StringUtils.substring(expression, pos)));
				pos += funcName.length();
			}
		}
		if (calls.isEmpty()) {
			return expression;
		} else {
			final List<String> errors = Lists.newArrayList();
			for (final FunctionCall call : calls) {
				// The caller's converters come before the standard ones, and a later match
				// overwrites the map entry, so a standard converter wins over a caller's converter
				// of the same name.
				for (final MetaConverter converter : getConverters(converters)) {
					if (converter.getName().equals(call.functionName)) {
						matchedConverters.put(call.functionName, converter);
					}
				}
				if (!matchedConverters.containsKey(call.functionName)) {
					errors.add(call.functionName);
				}
			}
			if (CollectionUtils.isNotEmpty(errors)) {
				throw new IllegalArgumentException(
						"No converter found for calls '"
								+ Joiner.on("', '").join(errors) + "'");
			}

			if (matchedConverters.isEmpty()) {
				return expression;
			}

			for (final FunctionCall call : calls) {

				final Matcher argsMatcher = ARGUMENTS_PATTERN.matcher(call.arguments);
				final MetaConverter converter = matchedConverters.get(call.functionName);
				final List<String> args = Lists.newArrayList();
				if (argsMatcher.find()) {
					final String groupArgs = argsMatcher.group(1);
					// end assumes the list directly follows the name: for "x#F(${a})y", start is
					// 2, the name adds 1 and "(${a})" adds 6, so end is 9, the index of 'y'.
					call.end = call.start + call.functionName.length()
							+ groupArgs.length();
					// StringUtils.split drops empty tokens, so "(a,,b)" yields two arguments; the
					// outer parentheses stay on the first and last tokens until they are stripped
					// below.
					for (final String k : StringUtils.split(groupArgs, ",")) {
						args.add(k);
					}
				}
				if (argsMatcher.matches()) {
					for (int i = 1; i <= argsMatcher.groupCount(); i++) {
						for (final String k : StringUtils.split(argsMatcher.group(i), ",")) {
							args.add(k);
						}
						call.end = call.start + call.functionName.length() + argsMatcher.group(i).length();
					}
				}
				// A call with no matching parenthesised list after its name throws here.
				if (args.size() < 1) {
					throw new IllegalArgumentException("First argument of converter should be the name or expression of a key : " + expression);
				} else {
					// The first argument is stripped of parentheses, trimmed and has its
					// placeholders filled through the two-argument evaluate, so a missing key
					// makes it empty. Later arguments reach the converter as literal trimmed text:
					// "#F(${a}, x)" with a = "V" calls convert("V", "x").
					final String first = evaluate(item, StringUtils.remove(StringUtils.remove(args.get(0), "("), ")").trim());
					final String[] follows = new String[args.size() - 1];
					for (int i = 1; i < args.size(); i++) {
						follows[i - 1] = StringUtils.trim(StringUtils.remove(StringUtils.remove(args.get(i), "("), ")"));
					}
					call.value = converter.convert(first, follows);
				}
			}

			// the call starts one character before its name, at the '#'
			final StringBuilder bld = new StringBuilder();
			// Calls are spliced in the order found, copying the text between them; for the example
			// above this gives "x", then the call's value, then "y".
			int lastpos = 0;
			for (final FunctionCall call : calls) {
				final int start = call.start - 1;
				final int end = call.end;
				if (start != lastpos) {
					bld.append(StringUtils.substring(expression, lastpos, start));
				}
				bld.append(call.value);
				lastpos = end;
			}
			if (lastpos < expression.length()) {
				bld.append(StringUtils.substring(expression, lastpos));
			}
			return bld.toString();
		}
	}

	private final static Iterable<MetaConverter> STD_META_CONVERTERS = Lists.newArrayList(
			MetaConverters.DATE_CONVERTER, MetaConverters.TO_LOWER_CASE,
			MetaConverters.TO_UPPER_CASE, MetaConverters.REMOVE_ALL,
			MetaConverters.REPLACE_ALL, MetaConverters.REMOVE_START,
			MetaConverters.REMOVE_END, MetaConverters.FILE_EXTENSION,
			MetaConverters.URL_ENCODE, MetaConverters.URL_DECODE);

	/**
	 * Builds a fresh list on each call: the caller's converters first, then the standard ones.
	 */
	private final static Iterable<MetaConverter> getConverters(
			final Iterable<MetaConverter> converters) {
		final ImmutableList.Builder<MetaConverter> bld = ImmutableList.builder();
		bld.addAll(converters);
		bld.addAll(STD_META_CONVERTERS);
		return bld.build();
	}
}
