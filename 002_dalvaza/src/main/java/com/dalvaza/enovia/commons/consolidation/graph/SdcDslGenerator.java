/*
 * Renders an aggregation expression tree into SDC rule text, appending isOfType, metaSet, path and
 * forcePush calls to the shared buffer as each node is visited. generateRule resets the buffer,
 * writes the starting indentation, then dispatches the root expression. Each indentation level is
 * four spaces, but the starting level comes from the constructor's shift.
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

public class SdcDslGenerator extends ContextualRuleGenerator {

	private int indent = 0;

	public SdcDslGenerator(final ConsoIndexing indexing, final ObjectGraphConfig objType, final AggExp exp) {
		this(indexing, objType, exp, 0);
	}

	public SdcDslGenerator(final ConsoIndexing indexing, final ObjectGraphConfig objType, final AggExp exp, final int indentShift) {
		super(indexing, objType, exp);
		this.indent = indentShift;
	}

	@Override
	protected void generateRule() {
		this.rule = new StringBuilder();
		this.indent();
		this.exp.accept(this);
	}

	protected void incr() {
		++this.indent;
	}

	protected void decr() {
		--this.indent;
	}

	protected void nl() {
		this.rule.append('\n');
		this.indent();
	}

	protected void indent() {
		for (int i = 0; i < 4 * this.indent; i++) {
			this.rule.append(' ');
		}
	}

	/**
	 * The level rises before the newline, so the new line already starts at the deeper
	 * indentation.
	 */
	protected void nlincr() {
		this.incr();
		this.nl();
	}

	protected void nldecr() {
		this.decr();
		this.nl();
	}

	@Override
	public void visitProcessor(final Processor processor) {
		// Each body expression ends with a comma, so the literal 1 closes the list as its last
		// operand; one metaSet body gives isOfType("T") && ( metaSet("n", "v"), 1 ) spread over
		// indented lines.
		this.rule.append("isOfType(\"").append(processor.formatType(this.objectGraph)).append("\") && (");
		this.nlincr();
		processor.getExps().accept(this);
		this.rule.append("1");
		this.nldecr();
		this.rule.append(')');
	}

	@Override
	public void visitAddMetas(final AddMetas metas) {
		this.rule.append("metaSet(\"")
		.append(metas.getName())
		.append("\", ");
		metas.GetValue().accept(this);
		this.rule.append(")");
	}

	@Override
	public void visitTypeFilter(final TypeFilter filter) {
		// Type filters have no rendering in this output, so meeting one aborts generation with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void visitExplore(final Explore explore) {
		this.rule
		.append("path(\"").append(explore.getPath())
		.append("\")");
	}

	@Override
	public void visitGetMetas(final GetMetas metas) {
		// The path call is followed by the meta name as a second argument, e.g. path("p"), "m".
		metas.getExplore().accept(this);
		this.rule.append(", \"").append(metas.getName()).append('"');
	}

	@Override
	public void visitAggExps(final AggExps exps) {
		for (final AggExp exp : exps.getExps()) {
			exp.accept(this);
			this.rule.append(',');
			this.nl();
		}
	}

	@Override
	public void visitStringValue(final StringValue value) {
		this.rule.append('\"').append(value.getValue().replace("\"", "\\\"")).append('\"');
	}

	@Override
	public void visitEmit(final Visitor visitor) {
		this.rule.append("forcePush()");
	}
}
