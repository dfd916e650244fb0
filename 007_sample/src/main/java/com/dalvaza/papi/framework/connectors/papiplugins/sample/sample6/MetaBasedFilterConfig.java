/*
 * Configures the meta-based filter as an array of Filter entries, each pairing optional name and
 * value matchers with an action. Filter.matchAction returns that action when every matcher that is
 * set finds its pattern in the meta's name or value, and NOOP otherwise; a matcher left unset
 * accepts any meta. Patterns are compiled case-insensitively on first use and cached.
 * Checker.check runs checkConfig through every filter and matcher, which compiles each pattern so
 * invalid syntax throws there.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample6;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.EnumFieldType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PossibleValueType;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigCheck;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;
import com.dalvaza.papi.helper.Meta;

import java.util.regex.Pattern;

@PropertyLabel("PushAPI Filter Config Sample: Filter Documents Per Meta")
@CVComponentConfigClass(
		configClass = MetaBasedFilterConfig.class)
public class MetaBasedFilterConfig extends PushAPIFilterConfig.DefaultImpl {

	// validates the configuration
	public static class Checker implements CVComponentConfigCheck<MetaBasedFilterConfig> {

		/**
		 * useNow is not consulted; validation is the same either way.
		 */
		@Override
		public void check(MetaBasedFilterConfig config, boolean useNow) throws ConfigurationException, Exception {
			config.checkConfig();
		}

	}


	// internal config!
	public static class Filter {
		public static class Matcher {
			protected  String value="";
			protected boolean regexp=false;
			/**
			 * Null until getPattern first compiles value; after that the same compiled pattern is
			 * reused for every match.
			 */
			protected Pattern pattern=null;
			
			@IsMandatory(false)
			@PropertyDescription("Value")
			public void setValue(String value) {
				this.value=value;
			}
			public String getValue() {
				return value;
			}

			@IsMandatory(false)
			@PropertyDescription("The value is a regular expression")
			public void setRegexp(BooleanChecked isRegexp) {
				regexp=isRegexp.booleanValue();
			}
			public boolean isRegexp() {
				return regexp;
			}
			
			/**
			 * Compiles value with CASE_INSENSITIVE on the first call and caches it, so "abc" also
			 * matches "ABC". Pattern.compile throws PatternSyntaxException when the syntax is
			 * invalid.
			 */
			protected Pattern getPattern() {
				if (pattern==null) {
					// implements *, ?, +, ^, |, (, ), \, {, }, [, ]
					pattern=Pattern.compile(getValue(), Pattern.CASE_INSENSITIVE);
				}
				return pattern;
			}
			
			protected void checkConfig() throws ConfigurationException, Exception {
				// Called only for its side effect of compiling, which turns a bad pattern into a
				// config error.
				getPattern(); // compiles the pattern, failing on invalid syntax
			}
			
			public boolean matches(String s) {
				if (s!=null) {
					Pattern pat = getPattern();
					if (pat!=null) {
						// With value "pdf", the name "report.PDF" matches because find accepts any
						// substring and case is ignored.
						return pat.matcher(s).find(0); // find a matching substring of s (use "^" to match explicitly the start of the string)
					}
				}
				// A null name or value never matches, so a value matcher rejects a meta whose
				// value is null.
				return false;
			}


			public static String[] getMethods() {
				return new String[] { "Value", "Regexp", };
			}
		}
		
		@EnumFieldType(
				possibleValue={
						@PossibleValueType("NOOP"),
						@PossibleValueType("DISCARD_DOCUMENT"),
						@PossibleValueType("DISCARD_ATTACHMENTS"),
						@PossibleValueType("DISCARD_METAS"),
				}
		)
		public static enum Action {
			// NOOP is also what matchAction returns on a miss, so a filter set to NOOP never stops
			// the search in MetaBasedFilter.
			NOOP,  // OK, keep document
			DISCARD_DOCUMENT,  // completely discard document
			DISCARD_ATTACHMENTS,  // discard document attachements
			DISCARD_METAS // discard document metas
		}
		
		protected Matcher name;
		protected Matcher value;
		/**
		 * Without setAction, a filter that matches drops the whole document.
		 */
		protected Action action=Action.DISCARD_DOCUMENT;

		
		@IsMandatory(false)
		@PropertyDescription("Meta-data name matcher")
		public void setName( Matcher name) {
			this.name = name;
		}

		public Matcher getName() {
			return name;
		}

		@IsMandatory(false)
		@PropertyDescription("Meta-data value matcher")
		public void setValue( Matcher value) {
			this.value = value;
		}

		public Matcher getValue() {
			return value;
		}

		@IsMandatory(false)
		@PropertyDescription("Meta-data value matcher")
		public void setAction(Action action) {
			this.action=action;
		}

		public Action getAction() {
			return action;
		}
		
		
		/**
		 * Only matchers that are set are compiled; unset ones need no check.
		 */
		protected void checkConfig() throws ConfigurationException, Exception {
			if (name!=null) name.checkConfig();
			if (value!=null) value.checkConfig();
		}

		
		public Action matchAction(Meta meta) {
			// With name matcher "^lang$" and no value matcher, a meta lang=fr yields the action,
			// while language=fr yields NOOP because "$" fails after "lang".
			if (meta==null || (name!=null && !name.matches(meta.getName())) || (value!=null && !value.matches(meta.getValue()))) {
				return Action.NOOP;
			}
			
			return action;
		}
		
		public static String[] getMethods() {
			return new String[] {  "Name", "Value", "Action"};
		}
	}
	

	/**
	 * Empty by default, so with no filters configured every document passes unchanged.
	 */
	protected Filter []filters=new Filter[0];

	public MetaBasedFilterConfig() {
		setComponentClassName(MetaBasedFilter.class.getName());
	}

	@IsMandatory(false)
	@PropertyDescription("List of meta-based filters")
	public void setFilter( Filter[] filters) {
		this.filters = filters;
	}

	/**
	 * Returns the array stored by setFilter; MetaBasedFilter reads its filters through this
	 * getter.
	 */
	public Filter[] getMetas() {
		return filters;
	}

	
	/**
	 * A null array skips validation; otherwise each filter checks its own matchers in array order,
	 * and the first failure throws.
	 */
	protected void checkConfig() throws ConfigurationException, Exception {
		if (filters!=null) {
			for (Filter f : filters) {
				f.checkConfig();
			}
		}
	}

	public static String[] getMethods() {
		return new String[] {
				"Filter"
		};
	}
}
