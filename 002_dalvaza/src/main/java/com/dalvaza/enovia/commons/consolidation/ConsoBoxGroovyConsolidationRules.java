/*
 * Turns the registered per-type rule generators into Groovy-style text for the ConsoBox engine.
 * The add methods wrap each ConsoIndexing in a ConsoBoxGroovy generator and file it in the shared
 * store of ConsolidationRules. outputRules then walks that store in type-name order and emits one
 * if-block for each type that has at least one generator.
 */
package com.dalvaza.enovia.commons.consolidation;

import com.dalvaza.enovia.commons.consolidation.graph.ConsoBoxGroovyGenerator;
import com.dalvaza.enovia.commons.consolidation.graph.ConsoBoxGroovyNonContextualGenerator;
import com.dalvaza.enovia.commons.consolidation.graph.NonContextualRuleGenerator;
import com.dalvaza.enovia.commons.consolidation.graph.ObjectGraphConfig;
import com.dalvaza.enovia.commons.consolidation.graph.RuleGenerator;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExp;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;
import com.dalvaza.enovia.commons.indexing.FieldChanges;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConsoBoxGroovyConsolidationRules extends ConsolidationRules {

	public ConsoBoxGroovyConsolidationRules(final ConnectorConfig cfg) {
		super(cfg);
	}
	
	@Override
	public void addYieldRule(final ConsoIndexing boType) {
		// Uses the predefined YIELD_IT generator, which outputRules recognises to emit a bare
		// yield.
		addNewRule(boType, new ConsoBoxGroovyNonContextualGenerator(boType, NonContextualRuleGenerator.PredefinedRule.YIELD_IT));
	}
	
	@Override
	public void addAggregationRules(final ConsoIndexing boType, final FieldChanges changes, final ObjectGraphConfig objectGraphDefinition) {
		// Iterables.transform is lazy, so the generators, one per aggregation expression in
		// changes, are created while addNewRule iterates the view.
		addNewRule(boType, Iterables.transform(changes.aggregationRules, new Function<AggExp, RuleGenerator>() {
			@Override
			public ConsoBoxGroovyGenerator apply(final AggExp input) {
				return new ConsoBoxGroovyGenerator(boType, objectGraphDefinition, input);
			}
		}));
	}

	@Override
	public List<String> outputRules() throws Exception {
		final List<String> toReturn = Lists.newArrayList();
		for (final Pair<String, Set<RuleGenerator>> oneRule : getRuleList()) {
			final Set<RuleGenerator> generators = oneRule.getValue1();
			if (generators.isEmpty()) {
				continue;
			}
			// We have at least one rule to apply for that type
			final StringBuilder tmp = new StringBuilder();
			final String boType = oneRule.getValue0();
			// Escapes double quotes so the label stays a valid string literal: a label a"b becomes
			// it.isOfType("a\"b").
			tmp.append("if( it.isOfType(\"").append(StringUtils.replace(boType, "\"", "\\\"")).append("\") ) {\n");
			// The shortcut applies only when the yield generator is alone; a yield mixed with
			// other generators takes the joined path.
			if ((generators.size() == 1) && (generators.iterator().next() instanceof NonContextualRuleGenerator) && NonContextualRuleGenerator.class.cast(generators.iterator().next()).isYield()) {
				tmp.append("  yield it;\n");
			} else {
				// Each generator's output is trimmed, and blank output is dropped by emptyToNull
				// plus skipNulls, so empty rules leave no stray separators.
				Joiner.on(";\n").skipNulls().appendTo(tmp, Iterables.transform(generators, new Function<RuleGenerator, String>() {
					@Override
					public String apply(final RuleGenerator input) {
						try {
							return Strings.emptyToNull(input.outputRule().trim());
						} catch (Exception e) {
							// Checked exceptions from outputRule cannot leave the Function, so
							// they are wrapped; they surface while appendTo consumes the lazy
							// view.
							throw new RuntimeException(e);
						}
					}
				}));
				if (!generators.isEmpty()) {
					tmp.append(";\n");
				}
			}
			tmp.append('}');
			toReturn.add(tmp.toString());
		}

		return toReturn;
	}
	
	@Override
	public List<String> registerRules(final Logger logger, final PushAPI docPusher) throws Exception{
		// Returns the generated text from outputRules; nothing is pushed or logged here.
		return outputRules();
	}
}
