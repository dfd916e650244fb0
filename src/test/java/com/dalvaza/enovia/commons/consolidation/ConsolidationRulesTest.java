/*
 * Checks that two consolidation rule sets turn the same aggregation and yield rules into their
 * expected output texts. The Groovy set produces one if-block per type, and the SDC set produces
 * one parenthesised expression per type. Both tests use the same proxied object graph and the same
 * field-changes fixture. The expected strings are compared in full, so any change in indentation
 * or line breaks in the generators fails these tests.
 */
package com.dalvaza.enovia.commons.consolidation;

import static org.junit.Assert.assertEquals;

import com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig;
import com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorConfig;
import com.dalvaza.enovia.commons.consolidation.graph.ObjectGraphConfig;
import com.dalvaza.enovia.commons.consolidation.metaexp.AddMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExps;
import com.dalvaza.enovia.commons.consolidation.metaexp.Explore;
import com.dalvaza.enovia.commons.consolidation.metaexp.GetMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.Processor;
import com.dalvaza.enovia.commons.indexing.FieldChanges;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class ConsolidationRulesTest {

    /** An object graph naming each business object type by its label. */
    static final ObjectGraphConfig GRAPH = (ObjectGraphConfig) Proxy.newProxyInstance(ConsolidationRulesTest.class.getClassLoader(),
            new Class<?>[] { ObjectGraphConfig.class }, new InvocationHandler() {
                // Every method of the proxy returns its first argument, so a type label maps to
                // itself ("Part" gives "Part"). A method called with no arguments would fail here
                // because args is null.
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return args[0];
                }
            });

    /** Parts get the owner of their parent. */
    static FieldChanges ownerFromParent() {
        FieldChanges changes = new FieldChanges();
        // On Part objects, the owner values of the objects reached through the parent relation are
        // added to the owner meta.
        changes.aggregationRules.add(new Processor("Part", new AggExps(new AddMetas("owner", new GetMetas(new Explore("parent"), "owner")))));
        return changes;
    }

    @Test
    public void groovyRulesGiveOneBlockPerType() throws Exception {
        ConsolidationRules rules = new ConsoBoxGroovyConsolidationRules(new EnoviaConnectorConfig());
        rules.addAggregationRules("Part", ownerFromParent(), GRAPH);
        rules.addYieldRule("Folder");
        rules.addYieldRule("Part"); // a type with both yields it after its aggregation statements
        // Part holds both its process block and "yield it;" inside one if-block, while Folder only
        // yields.
        assertEquals(Arrays.asList("if( it.isOfType(\"Folder\") ) {\n  yield it;\n}",
                "if( it.isOfType(\"Part\") ) {\n"
                + "process(\"Part\") {it.metas.\"owner\" += match(it, \"parent\")\n"
                + "            *.last()\n"
                + "            .collect{n -> n.metas.\"owner\"}\n"
                + "            .flatten();\n"
                + "        };\nyield it;\n}"), rules.outputRules());
    }

    @Test
    public void sdcRulesKeepOnlyLastRevisions() throws Exception {
        EnoviaConnectorConfig config = new EnoviaConnectorConfig();
        EnoviaConnectorAdvancedSDCConfig sdc = config.getAdvanced().getSDC();
        // Method 1 on both the last-version manager and the joiner, with the builtin max, makes
        // the expected text for each type start with a no-next-revision check and end with max()
        // and 1.
        sdc.getLastVersionManager().setMethod(1);
        sdc.getLastVersionJoiner().setMethod(1);
        sdc.getLastVersionJoiner().setAggregationBuiltin("max");
        ConsolidationRules rules = new SdcConsolidationRules(config);
        rules.addAggregationRules("Part", ownerFromParent(), GRAPH);
        rules.addYieldRule("Folder");
        String lastRevisionOnly = "  count(vertexGet(untracked_path(\"__next_revision\"))) == 0 && (\n";
        String end = "    max(),\n    1\n  )\n)\n";
        // Folder has only a yield rule, which becomes forcePush(). Part has only its aggregation
        // here, so its entry holds the isOfType condition with metaSet and no push.
        assertEquals(Arrays.asList("\"Folder\": (\n" + lastRevisionOnly + "    forcePush()," + "\n" + end,
                "\"Part\": (\n" + lastRevisionOnly
                + "    isOfType(\"Part\") && (\n    metaSet(\"owner\", path(\"parent\"), \"owner\"),\n    1\n),\n" + end),
                rules.outputRules());
    }
}
