/*
 * Checks the output of the two rule generators, Groovy and SDC, for one processor tree on Part
 * that adds a meta looked up through a parent relation and a quoted string meta. A proxied graph
 * that prefixes labels shows which names go through the graph and which pass through unchanged.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import static org.junit.Assert.assertEquals;

import com.dalvaza.enovia.commons.consolidation.metaexp.AddMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExp;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExps;
import com.dalvaza.enovia.commons.consolidation.metaexp.Explore;
import com.dalvaza.enovia.commons.consolidation.metaexp.GetMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.Processor;
import com.dalvaza.enovia.commons.consolidation.metaexp.StringValue;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class RuleGeneratorsTest {

    /**
     * Gives the type "Part" and a null data model class; the generators only have these two values
     * to read.
     */
    static final ConsoIndexing PART = new ConsoIndexing() {
        public String getType() { return "Part"; }
        public String getDataModelClass() { return null; }
    };

    /** An object graph naming each business object type "bo:" + its label. */
    static final ObjectGraphConfig GRAPH = (ObjectGraphConfig) Proxy.newProxyInstance(RuleGeneratorsTest.class.getClassLoader(),
            new Class<?>[] { ObjectGraphConfig.class }, new InvocationHandler() {
                // The "bo:" prefix shows where the graph mapping is applied: "Part" becomes
                // "bo:Part", while meta names and the "parent" relation are printed as given.
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return "bo:" + args[0];
                }
            });

    /** On parts: owner += the owner of the parent, kind += a "b". */
    static final AggExp TREE = new Processor("Part", new AggExps(new AddMetas("owner", new GetMetas(new Explore("parent"), "owner")),
            new AddMetas("kind", new StringValue("a \"b\""))));

    /**
     * The Groovy output escapes the quotes of the string value, so a "b" is printed as "a \"b\"",
     * and the block ends with the indentation shown.
     */
    @Test
    public void groovyGeneratorPrintsProcessBlock() throws Exception {
        assertEquals("    process(\"bo:Part\") {it.metas.\"owner\" += match(it, \"parent\")\n"
                + "            *.last()\n"
                + "            .collect{n -> n.metas.\"owner\"}\n"
                + "            .flatten();\n"
                + "        it.metas.\"kind\" += \"a \\\"b\\\"\";\n"
                + "        }\n"
                + "    ", new ConsoBoxGroovyGenerator(PART, GRAPH, TREE).outputRule());
    }

    /**
     * The SDC output sets one metaSet per AddMetas inside the type condition and ends the
     * conjunction with 1.
     */
    @Test
    public void sdcGeneratorPrintsCondition() throws Exception {
        assertEquals("isOfType(\"bo:Part\") && (\n"
                + "    metaSet(\"owner\", path(\"parent\"), \"owner\"),\n"
                + "    metaSet(\"kind\", \"a \\\"b\\\"\"),\n"
                + "    1\n"
                + ")", new SdcDslGenerator(PART, GRAPH, TREE).outputRule());
    }
}
