/*
 * Turns an aggregation expression tree into Groovy script text by visiting each node and appending
 * fragments to the shared rule buffer. generateRule resets the buffer, writes the starting
 * indentation, then dispatches the root expression, whose accept calls back into the visit methods
 * below. Indentation is kept as a level of four spaces each and is written only when nl starts a
 * new line, so an incr or decr before nl affects the next line.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.consolidation.metaexp.AddMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExp;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExps;
import com.dalvaza.enovia.commons.consolidation.metaexp.Explore;
import com.dalvaza.enovia.commons.consolidation.metaexp.GetMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.Processor;
import com.dalvaza.enovia.commons.consolidation.metaexp.StringValue;
import com.dalvaza.enovia.commons.consolidation.metaexp.TypeFilter;
import com.dalvaza.enovia.commons.consolidation.metaexp.Visitor;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ConsoBoxGroovyGenerator extends ContextualRuleGenerator {

	/**
	 * Starts at 1, so the first line of every generated rule gets four leading spaces.
	 */
	private int indent = 1;

	public ConsoBoxGroovyGenerator(final ConsoIndexing indexing, final ObjectGraphConfig objType, final AggExp exp) {
		super(indexing, objType, exp);
	}

	@Override
	protected void generateRule() {
		this.rule = new StringBuilder();
		this.indent();
		this.exp.accept(this);
	}

	protected ConsoBoxGroovyGenerator incr() {
		++this.indent;
		return this;
	}

	protected ConsoBoxGroovyGenerator decr() {
		--this.indent;
		return this;
	}

	protected ConsoBoxGroovyGenerator nl() {
		this.rule.append('\n');
		this.indent();
		return this;
	}

	protected ConsoBoxGroovyGenerator indent() {
		for (int i = 0; i < 4 * this.indent; i++) {
			this.rule.append(' ');
		}
		return this;
	}

	@Override
	public void visitProcessor(final Processor processor) {
		this.rule.append("process(\"").append(processor.formatType(this.objectGraph)).append("\") {");
		this.incr();
		processor.getExps().accept(this);
		this.decr();
		this.rule.append('}');
		this.nl();
	}

	@Override
	public void visitAddMetas(final AddMetas metas) {
		// Quotes in the meta name are backslash-escaped so the quoted Groovy property name stays
		// well-formed; the value expression is appended right after the += operator.
		this.rule.append("it.metas.\"")
			.append(StringUtils.replace(metas.getName(), "\"", "\\\""))
			.append("\" += ");
		metas.GetValue().accept(this);
	}

	@Override
	public void visitTypeFilter(final TypeFilter filter) {
		// One expected type yields an equality test and any other count an in-list, e.g. types A
		// and B give node.type in ["A", "B"], and zero types give an empty list.
		if(1 == filter.getExpectedTypes().length) {
			this.rule.append(".filter{node -> node.type == \"").append(filter.getExpectedTypes()[0]).append("\"}");
			this.nl();
		} else {
			this.rule.append(".filter{node -> node.type in [");
			final Iterable<String> transform = Iterables.transform(Arrays.asList(filter.getExpectedTypes()), new Function<String, String>() {

				@Override
				public String apply(final String input) {
					return '"' + input + '"';
				}
			});
			Joiner.on(", ").appendTo(this.rule, transform);
			this.rule.append("]}");
		}
	}

	@Override
	public void visitExplore(final Explore explore) {
		this.rule.append("match(it, \"").append(explore.getPath()).append("\")");
		this.nl();
	}

	@Override
	public void visitGetMetas(final GetMetas metas) {
		// The level is raised so lines broken inside the exploration indent under the caller;
		// *.last() takes the last element of each match result, whose metas are collected and
		// flattened into one list.
		this.incr();
		metas.getExplore().accept(this);
		this.rule.append("*.last()");
		this.nl();
		this.rule.append(".collect{n -> n.metas.")
			.append('\"').append(metas.getName()).append("\"}");
		this.nl();
		this.rule.append(".flatten()");
		this.decr();
	}

	@Override
	public void visitAggExps(final AggExps exps) {
		// Each expression is closed by a semicolon and a new line.
		for (final AggExp exp : exps.getExps()) {
			exp.accept(this);
			this.rule.append(';');
			this.nl();
		}
	}

	@Override
	public void visitStringValue(final StringValue value) {
		this.rule.append('\"')
			.append(StringUtils.replace(value.getValue(), "\"", "\\\""))
			.append('\"');
	}

	@Override
	public void visitEmit(final Visitor visitor) {
		this.rule.append("yield it;");
	}
}
