/*
 * Renders the stored generators as SDC aggregation-rule text and, when a pusher is given, sends
 * them to SDC as directives on one document. The last-version manager and joiner settings are read
 * once per call and decide how every rule in that call is wrapped.
 */
package com.dalvaza.enovia.commons.consolidation;

import com.dalvaza.enovia.commons.consolidation.graph.NonContextualRuleGenerator;
import com.dalvaza.enovia.commons.consolidation.graph.ObjectGraphConfig;
import com.dalvaza.enovia.commons.consolidation.graph.RuleGenerator;
import com.dalvaza.enovia.commons.consolidation.graph.SdcDslGenerator;
import com.dalvaza.enovia.commons.consolidation.graph.SdcNonContextualDslGenerator;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExp;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;
import com.dalvaza.enovia.commons.indexing.FieldChanges;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SdcConsolidationRules extends ConsolidationRules {

	public SdcConsolidationRules(final ConnectorConfig cfg) {
		super(cfg);
	}

	@Override
	public void addYieldRule(final ConsoIndexing boType) {
		addNewRule(boType, new SdcNonContextualDslGenerator(boType, NonContextualRuleGenerator.PredefinedRule.YIELD_IT));
	}

	@Override
	public void addAggregationRules(final ConsoIndexing boType, final FieldChanges changes, final ObjectGraphConfig objectGraphDefinition) {
		addNewRule(boType, Iterables.transform(changes.aggregationRules, new Function<AggExp, RuleGenerator>() {
			@Override
			public SdcDslGenerator apply(final AggExp input) {
				return new SdcDslGenerator(boType, objectGraphDefinition, input);
			}
		}));
	}

	@Override
	public List<String> outputRules() throws Exception {
		final List<String> toReturn = Lists.newArrayList();

		// Default shape, used with manager method 0: type Part with one generator output R gives
		// "Part": (\n  R,\n  1)\n, where each generator output is followed by a comma and the list
		// closes with 1.
		final String ruleFormatPrefix = "\"%1$s\": (";
		String ruleFormat = ruleFormatPrefix;
		String ruleSuffix = "\n  1)\n";
		String indent = "  ";
		switch (cntrCfg.getAdvanced().getSDC().getLastVersionManager().getMethod()) {
			case 0:
				break;
			case 1:
				// With manager method 1, joiner methods 1 and 2 prefix a
				// count(vertexGet(untracked_path("__next_revision"))) == 0 && ( test, indent
				// generators by four spaces, and close with the joiner's aggregation builtin call
				// and 1 before two closing parentheses. Joiner method 0 keeps the default shape.
				switch (cntrCfg.getAdvanced().getSDC().getLastVersionJoiner().getMethod()) {
					case 0:
						break;
					case 1:
					case 2:
						indent = indent + "  ";
						ruleSuffix = "\n" + indent + cntrCfg.getAdvanced().getSDC().getLastVersionJoiner().getAggregationBuiltin() + "(),\n    1\n  )\n)\n";
						ruleFormat = ruleFormat + "\n  count(vertexGet(untracked_path(\"__next_revision\"))) == 0 && (";
						break;
					default:
						cntrCfg.getAdvanced().getSDC().getLastVersionJoiner().toString();
						break;
				}
				break;
			case 2:
				// Manager method 2 throws here, before the loop, so no rules are produced in that
				// mode.
				throw new UnsupportedOperationException("Not implemented");
			default:
				cntrCfg.getAdvanced().getSDC().getLastVersionManager().toString();
				break;
		}

		for (final Pair<String, Set<RuleGenerator>> oneRule : getRuleList()) {
			final Set<RuleGenerator> generators = oneRule.getValue1();
			if (generators.isEmpty()) {
				continue;
			}
			// We have at least one rule to apply for that type
			final StringBuilder tmp = new StringBuilder();
			final String boType = oneRule.getValue0();
			// The label is inserted inside quotes as given, and %1$s refers to it by position.
			tmp.append(String.format(ruleFormat, boType));
			for (final RuleGenerator oneGenerator : generators) {
				final String generatedRule = oneGenerator.outputRule();
				// Generators come from a HashSet, so their order inside one rule is not fixed.
				tmp.append('\n').append(indent);
				tmp.append(generatedRule);
				tmp.append(',');
			}
			tmp.append(ruleSuffix);
			toReturn.add(tmp.toString());
		}

		return toReturn;
	}

	@Override
	public List<String> registerRules(final Logger logger, final PushAPI docPusher) throws Exception {
		final List<String> toReturn = outputRules();

		// Without a pusher, or with no rules, the text is returned and nothing is sent.
		if ((docPusher == null) || toReturn.isEmpty()) {
			return toReturn;
		}

		final Document newDoc = new Document(null);
		final StringBuilder tmp = new StringBuilder();
		for (final String oneRule : toReturn) {
			// Every rule goes as a repeated SDC:AGG-RULE-ADDITION directive on one document, so a
			// single addDocument call carries them all.
			newDoc.getDirectiveContainer().addKeyValue("SDC:AGG-RULE-ADDITION", oneRule);
			tmp.append(oneRule);
		}
		// The log line concatenates the rules with no separator between them.
		logger.info("Sending aggregation rules to SDC: '" + tmp.toString() + "'");
		docPusher.addDocument(newDoc);

		return toReturn;
	}
}
