/*
 * Caches the rule text once generated and bases equality, hashing and ordering on that text, so
 * generators with identical output count as the same rule in sets and sorted collections.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.consolidation.metaexp.Visitor;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;
import com.google.common.base.Strings;

public abstract class RuleGenerator implements Visitor, Comparable<RuleGenerator> {

	protected StringBuilder rule = new StringBuilder();
	private String generatedRule = null;
	private Integer hashValue = null;

	protected RuleGenerator(final ConsoIndexing indexing) {
	}

	/**
	 * Generation runs at most once: afterwards the builder is set to null and later calls return
	 * the cached string; if generateRule throws, generatedRule stays null and the next call tries
	 * again.
	 */
	public final synchronized String outputRule() throws Exception {
		if (this.generatedRule == null) {
			this.generateRule();
			this.generatedRule = this.rule.toString();
			this.rule = null;
		}

		return this.generatedRule;
	}

	protected abstract void generateRule() throws Exception;

	@Override
	public synchronized int hashCode() {
		if (this.hashValue == null) {
			try {
				// The hash is that of the rule text, so equal rules hash alike; a generation
				// failure surfaces as a RuntimeException.
				this.hashValue = this.outputRule().hashCode();
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		return this.hashValue;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RuleGenerator)) {
			return false;
		}
		final RuleGenerator ruleGenerator = RuleGenerator.class.cast(o);
		try {
			// Null output on this side counts as empty text; the other side's output is compared
			// as it is.
			return Strings.nullToEmpty(this.outputRule()).equals(ruleGenerator.outputRule());
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int compareTo(final RuleGenerator o) {
		// hashCode() computes the cached hash lazily
		final int hash = this.hashCode();
		final int otherHash = o.hashCode();
		// Ordering is by hash first, with ties broken by comparing the text, so it agrees with
		// equals but is not alphabetical.
		if (hash == otherHash) {
			try {
				return this.outputRule().compareTo(o.outputRule());
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		return Integer.compare(hash, otherHash);
	}
}
