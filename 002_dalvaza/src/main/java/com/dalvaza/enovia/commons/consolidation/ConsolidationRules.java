/*
 * Base store for consolidation rules, shared by the SDC and ConsoBox variants. Subclasses turn add
 * calls into RuleGenerator objects and file them through addNewRule under the business-object type
 * name. getRuleList then exposes each entry with its output label, either the data model class or
 * the type name, and the subclass renders text from it. Entries accumulate until clear is called.
 */
package com.dalvaza.enovia.commons.consolidation;

import com.dalvaza.enovia.commons.config.EnoviaConnectorConfig;
import com.dalvaza.enovia.commons.consolidation.graph.ObjectGraphConfig;
import com.dalvaza.enovia.commons.consolidation.graph.RuleGenerator;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;
import com.dalvaza.enovia.commons.indexing.FieldChanges;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public abstract class ConsolidationRules {

	/**
	 * Keyed by ConsoIndexing.getType(), and the TreeMap keeps output in ascending key order. The
	 * pair holds the ConsoIndexing that decides the label plus the generators for that type.
	 */
	private final SortedMap<String, Pair<ConsoIndexing, Set<RuleGenerator>>> rules = Maps.newTreeMap();

	/**
	 * Contains the connector configuration
	 */
	protected final EnoviaConnectorConfig cntrCfg;

	protected ConsolidationRules(final ConnectorConfig cfg) {
		// Wraps the raw connector configuration; subclasses read settings such as the SDC options
		// from it.
		this.cntrCfg = new EnoviaConnectorConfig(cfg);
	}

	protected void addNewRule(final ConsoIndexing boType, final RuleGenerator generator) {
		addNewRule(boType, Collections.singletonList(generator));
	}

	protected void addNewRule(final ConsoIndexing boType, final Iterable<RuleGenerator> generators) {
		final String boName = boType.getType();
		Pair<ConsoIndexing, Set<RuleGenerator>> tmp = rules.get(boName);
		// For the first rule of a type, the given ConsoIndexing becomes the entry's label source.
		if (tmp == null) {
			tmp = Pair.of(boType, new HashSet<RuleGenerator>());
			rules.put(boName, tmp);
		} else if (Strings.isNullOrEmpty(tmp.getValue0().getDataModelClass()) && !Strings.isNullOrEmpty(boType.getDataModelClass())) {
			tmp = Pair.of(boType, tmp.getValue1());
			rules.put(boName, tmp);
		}
		if (!Strings.isNullOrEmpty(tmp.getValue0().getDataModelClass()) && !Strings.isNullOrEmpty(boType.getDataModelClass())) {
			// Two different non-empty data model classes for one type fail with
			// IllegalArgumentException before any generator is added.
			Preconditions.checkArgument(tmp.getValue0().getDataModelClass().equals(boType.getDataModelClass()), "Type " + boType.getType() + " must have same data model class, but thre are : " + tmp.getValue0().getDataModelClass() + " and " + boType.getDataModelClass());
		}
		for (final RuleGenerator generator : generators) {
			tmp.getValue1().add(generator);
		}
	}

	protected Iterable<Pair<String, Set<RuleGenerator>>> getRuleList() {
		// This is a lazy view, so labels are computed on each iteration and reflect later changes
		// to rules.
		return Iterables.transform(rules.values(), new Function<Pair<ConsoIndexing, Set<RuleGenerator>>, Pair<String, Set<RuleGenerator>>>() {
			@Override
			public Pair<String, Set<RuleGenerator>> apply(final Pair<ConsoIndexing, Set<RuleGenerator>> input) {
				if (Strings.isNullOrEmpty(input.getValue0().getDataModelClass())) {
					return Pair.of(input.getValue0().getType(), input.getValue1());
				} else {
					return Pair.of(input.getValue0().getDataModelClass(), input.getValue1());
				}
			}
		});
	}

	public void clear() {
		rules.clear();
	}

	/**
	 * A minimal ConsoIndexing built from a bare name; its data model class is always null, so the
	 * type name itself becomes the label.
	 */
	public static class TypeNameConsoIndexing implements ConsoIndexing {
		protected final String typeName;

		public TypeNameConsoIndexing(final String typeName) {
			Preconditions.checkArgument(typeName != null, "A valid type name must be provided");
			this.typeName = typeName;
		}

		public String getDataModelClass() {
			return null;
		}

		public String getType() {
			return typeName;
		}
	}

	public void addYieldRule(final String typeName) {
		addYieldRule(new TypeNameConsoIndexing(typeName));
	}

	public abstract void addYieldRule(final ConsoIndexing boType);

	public void addAggregationRules(final String typeName, final FieldChanges changes, final ObjectGraphConfig objectGraphDefinition) {
		addAggregationRules(new TypeNameConsoIndexing(typeName), changes, objectGraphDefinition);
	}

	public abstract void addAggregationRules(final ConsoIndexing boType, final FieldChanges changes, final ObjectGraphConfig objectGraphDefinition);

	/**
	 * Register aggregation rules to the consolidation engine
	 */
	public abstract List<String> registerRules(final Logger logger, final PushAPI docPusher) throws Exception;
	
	/**
	 * Generate the Aggregation Rules without actually registering them
	 */
	public abstract List<String> outputRules() throws Exception;
}
