/*
 * Expands a text template against an Item in two passes. First, each "#name(arg, ...)" converter
 * call is replaced by the output of the MetaConverter with that name. Then each "${key}"
 * placeholder is replaced by the item's first value for that key. parseConverter finds the calls
 * by regex, records their spans in FunctionCall objects, resolves each first argument through
 * evaluate again, and rebuilds the text around those spans. A placeholder without a value empties
 * the whole result, and an unknown converter name throws.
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
import org.apache.log4j.Logger;

public class ExpressionParser {

	private static Logger logger = Logger.getLogger(ExpressionParser.class);
	
	/**
	 * Matches one ${...} placeholder, up to its first closing brace, so "${a}.${b}" holds two.
	 */
	private static final Pattern CAPTURE_PATTERN = Pattern.compile("(\\$\\{[A-Za-z0-9_\\.\\-\\$\\{\\}\\#\\(\\)\\,]+?\\})");
	/**
	 * Matches a call opener: a '#', a name of letters, digits or underscores, and the '(' right
	 * after it, as in "#replaceAll(".
	 */
	private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile("(\\#[A-Za-z0-9_]+\\()");
	/**
	 * Matches one parenthesised argument list; '#' and '(' cannot appear inside, so the first ')'
	 * ends it.
	 */
	private static final Pattern ARGUMENTS_PATTERN = Pattern.compile("(\\([A-Za-z0-9\\.\\:\\,\\%\\-\\s\\$\\{\\}\\/_]*\\))");
	
	public static String evaluate(Item item, String expression) {
		return evaluate(item, expression, null, Collections.<MetaConverter>emptyList());
	}
	
	public static String evaluate(Item item, String expression, Iterable<MetaConverter> converters) {
		return evaluate(item, expression, null, converters);
	}
	
	/**
	 * Same as evaluate, but each substituted item value is URL-encoded first.
	 */
	public static String evaluateToURL(Item item, String expression) {
		return evaluate(item, expression, URL_ENCODE, Collections.<MetaConverter>emptyList());
	}
	
	public static String evaluateToURL(Item item, String expression, Iterable<MetaConverter> converters) {
		return evaluate(item, expression, URL_ENCODE, converters);
	}
	
	/**
	 * Converter calls are expanded before key names are collected, so a placeholder given as a
	 * converter's first argument is already resolved by the recursive evaluate in parseConverter.
	 */
	public static String evaluate(Item item, String expression, Function<String, String> valueEncoder, Iterable<MetaConverter> converters) {
		String returned = expression;
		returned = parseConverter(item, returned, converters);
		for (String keyName : getKeyNames(returned)) {
			Optional<String> value = item.getFirstValue(keyName);
			if (!value.isPresent()) {
				String evaluatedValue = parseConverter(item, keyName, converters);
				// parseConverter returns its input unchanged when it finds no call, so equality
				// here means the key has neither a value nor a converter call; "${missing}.txt"
				// then yields "".
				if (evaluatedValue.equals(keyName)) {
					logger.debug("Missing meta value for key '"+ keyName + "'");
					return "";
				}
				returned = StringUtils.replace(returned, keyName, evaluatedValue);
				continue;
			}
			String valueString = value.get();
			// The encoder touches only item values, never converter output or the literal text
			// around placeholders.
			if (valueEncoder != null) {
				valueString = valueEncoder.apply(valueString);
			}
			returned = StringUtils.replace(returned, "$" + "{" + keyName + "}", valueString);
		}
		
		return returned;
	}
	
	private static Collection<String> getKeyNames(String expression) {
		ImmutableSet.Builder<String> builder = ImmutableSet.builder();
		Matcher matcher = CAPTURE_PATTERN.matcher(expression);
		if (matcher.find()) {			
			do {
				// Strips "${" and "}"; the set drops repeated keys, since the replace below
				// already covers every occurrence, and keeps first-seen order.
				builder.add(StringUtils.removeEnd(StringUtils.removeStart(matcher.group(1), "${"),"}"));
			} while (matcher.find());
		} else if (matcher.matches()) {
			for (int i = 1; i <= matcher.groupCount(); i++) {
				builder.add(StringUtils.removeEnd(StringUtils.removeStart(matcher.group(i), "${"),"}"));
			}
		} else {
			return Collections.emptySet();
		}
		
		return builder.build();
	}
	
	private static final Function<String, String> URL_ENCODE = new Function<String, String>() {
		public String apply(String from) {
			try {
				// Form encoding, so a space becomes '+' and '/' becomes "%2F"; UTF-8 is a required
				// JVM charset.
				return URLEncoder.encode(from, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return from;
			}
		};
	};
	
	/**
	 * Returns toTest unchanged when it holds no call; otherwise each call, from '#' to its closing
	 * ')', is replaced by its converter's output.
	 */
	private static String parseConverter(Item item, String toTest, Iterable<MetaConverter> converters) {
		Matcher matcher = FUNCTION_NAME_PATTERN.matcher(toTest);
		Collection<FunctionCall> functionCalls = Lists.newArrayList();
		int lastFunctionEnd = 0;
		if (matcher.find()) {
			do {
				String functionName = StringUtils.remove(StringUtils.remove(matcher.group(1), "#"), "(");
				// The name starts just after the '#' of the matched call opener, so start
				// positions keep increasing when the same converter name appears twice.
				int index = matcher.start(1) + 1;
				// arguments holds everything from the name to the end of the input; the argument
				// list is cut from it below.
				functionCalls.add(new FunctionCall(index, functionName, StringUtils.substring(toTest, index)));
				lastFunctionEnd = index + functionName.length();
			} while (matcher.find());
		} 
		if (matcher.matches()) {
			for (int i = 1; i <= matcher.groupCount(); i++) {
				String functionName = StringUtils.remove(StringUtils.remove(matcher.group(i), "#"), "(");
				int index = StringUtils.indexOf(toTest, functionName, lastFunctionEnd);
				functionCalls.add(new FunctionCall(index, functionName, StringUtils.substring(toTest, index)));
				lastFunctionEnd = index + functionName.length();
			}
		} 
		
		if (functionCalls.isEmpty()) {
			return toTest;
		}
		
		Map<String, MetaConverter> metaConverters = Maps.newHashMap();
		List<String> unKnownMetaConvertersNames = Lists.newArrayList();
		// All names are checked before any converter runs, so one exception lists every unknown
		// name.
		for (FunctionCall functionCall : functionCalls) {
			for (MetaConverter converter : getConverters(converters)) {
				if (converter.getName().equals(functionCall.functionName)) {
					metaConverters.put(functionCall.functionName, converter);
				}
			}
			if (!metaConverters.containsKey(functionCall.functionName)) {
				unKnownMetaConvertersNames.add(functionCall.functionName);
			}
		}
		if (CollectionUtils.isNotEmpty(unKnownMetaConvertersNames)) {
			throw new IllegalArgumentException("No converter found for calls '" + Joiner.on("', '").join(unKnownMetaConvertersNames) + "'");
		}
		if (metaConverters.isEmpty()) {
			return toTest;
		}
		
		for (FunctionCall functionCall : functionCalls) {
			Matcher argumentsMatcher = ARGUMENTS_PATTERN.matcher(functionCall.arguments);
			MetaConverter converter = metaConverters.get(functionCall.functionName);
			
			List<String> metaKeys = Lists.newArrayList();
			
			
			// find takes the first parenthesised group after the name. For
			// "#replaceAll(${V_format_type}, /, %252F)" the start is 1, the group is 28 characters
			// long, and end = 1 + 10 + 28 = 39, the whole string's length.
			if (argumentsMatcher.find()) {
				String found = argumentsMatcher.group(1);
				functionCall.end = functionCall.start + functionCall.functionName.length() + found.length();
				// StringUtils.split drops empty tokens, so "a,,b" gives two keys; an argument
				// cannot contain a comma.
				for (String key : StringUtils.split(found, ",")) {
					metaKeys.add(key);
				}
			}
			if (argumentsMatcher.matches()) {
				for (int i = 1; i <= argumentsMatcher.groupCount(); i++) {
					for (String key : StringUtils.split(argumentsMatcher.group(i), ",")) {
						metaKeys.add(key);
					}
					functionCall.end = functionCall.start + functionCall.functionName.length() + argumentsMatcher.group(i).length();
				}
			}
			
			if (metaKeys.size() < 1) {
				throw new IllegalArgumentException("First argument of converter should be the name or expression of a key : " + toTest);
			}
			
			// Only the first argument is evaluated against the item, with the standard converters
			// alone; the rest go to the converter as trimmed literals, "/" and "%252F" in the
			// example above.
			String metaValue = evaluate(item, StringUtils.remove(StringUtils.remove(metaKeys.get(0), "("), ")").trim());
			String [] arguments = new String[metaKeys.size() - 1];
			for (int i = 1; i < metaKeys.size(); i++) {
				arguments[i-1] = StringUtils.trim(StringUtils.remove(StringUtils.remove(metaKeys.get(i), "("), ")"));
			}
			
			functionCall.value = converter.convert(metaValue, arguments);
		}
		
		StringBuilder builder = new StringBuilder();
		int currentIndex = 0;
		for (FunctionCall functionCall : functionCalls) {
			// start - 1 also covers the leading '#'
			int start = functionCall.start - 1, end = functionCall.end;
			// Copies the text between the previous call's end and this call's '#'; in the example
			// start is 0, so the result is just the converter's value.
			if (start != currentIndex) {
				builder.append(StringUtils.substring(toTest, currentIndex, start));
			}
			builder.append(functionCall.value);
			currentIndex = end;
		}
		if (currentIndex < toTest.length()) {
			builder.append(StringUtils.substring(toTest, currentIndex));
		}
		
		return builder.toString();
		
	}
	
	
	/**
	 * Custom converters come first, followed by the standard list.
	 */
	private static final Iterable<MetaConverter> getConverters(Iterable<MetaConverter> custom) {
		ImmutableList.Builder<MetaConverter> builder = ImmutableList.builder();
		builder.addAll(custom);
		builder.addAll(STD_META_CONVERTERS);
		return builder.build();
	}
	
	/**
	 * Span and result of one call: start indexes the name just past '#', end is just past ')', and
	 * value is filled once the converter runs.
	 */
	private static class FunctionCall {
		private int start, end;
		private String functionName, arguments, value;
		
		public FunctionCall(int start, String functionName, String arguments) {
			super();
			this.start = start;
			this.functionName = functionName;
			this.arguments = arguments;
		}
		
		
		
	}
	
	private static final Iterable<MetaConverter> STD_META_CONVERTERS = Lists.newArrayList(
		MetaConverters.DATE_CONVERTER, MetaConverters.TO_LOWER_CASE, MetaConverters.TO_UPPER_CASE,
		MetaConverters.REMOVE_ALL, MetaConverters.REPLACE_ALL, MetaConverters.REMOVE_START,
		MetaConverters.REMOVE_END, MetaConverters.FILE_EXTENSION, MetaConverters.URL_ENCODE,
		MetaConverters.URL_DECODE);
	
	/**
	 * Runs the replaceAll example above on an item built without a binary manager and prints the
	 * result.
	 */
	public static void main(String[] args) {
		MapItemBuilder builder = new MapItemBuilder(null, "test");
		builder.withKeyValue("V_format_type", "application/octet-stream");
		System.out.println(evaluate(builder.withURI("test").withType("test").build(), "#replaceAll(${V_format_type}, /, %252F)"));
		
	}
	
}
