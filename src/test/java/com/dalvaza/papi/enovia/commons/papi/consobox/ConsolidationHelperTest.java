package com.dalvaza.papi.enovia.commons.papi.consobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorConfig;
import com.dalvaza.enovia.commons.consolidation.ConsoBoxGroovyConsolidationRules;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.helper.Document;

import java.util.Arrays;

import org.junit.Test;

public class ConsolidationHelperTest {

    @Test
    public void proxyDeclaresTypeAndArcsThroughTheServersHelpers() throws Exception {
        // No SDC helpers here: the proxy falls back on the consolidation server's helpers.
        ConsolidationHelperProxy proxy = ConsolidationHelper.newProxy();
        assertFalse(proxy.isSdcInstance());
        assertTrue(proxy.newConsolidationRules(new EnoviaConnectorConfig())
                instanceof ConsoBoxGroovyConsolidationRules);

        Document doc = new Document("d");
        proxy.setType(doc, "Part");
        proxy.addArcTo(doc, "parent", "f1");
        proxy.addArcFrom(doc, "child", "f2");
        assertEquals("Part", proxy.getType(doc));
        assertEquals("Part", DocumentUtils.getType(doc, proxy).get());
        assertEquals(Arrays.asList("d\u0007parent\u0007f1"), doc.getDirectiveContainer().getValues(ConsolidationHelper.SUCCESSORS_ADDITION_META));
        assertEquals(Arrays.asList("f2\u0007child\u0007d"), doc.getDirectiveContainer().getValues(ConsolidationHelper.PREDECESSORS_ADDITION_META));
    }

    @Test
    public void aDirectiveEntryWritesBackExactlyItsValues() {
        Document doc = new Document("/d");
        doc.addCustomDirective("dir", "a");
        MutableEntry<String> entry = new MutableEntry<String>("dir", MetaType.directive, doc);
        entry.setValue(Arrays.asList("b"));
        assertEquals(Arrays.asList("b"), doc.getDirectiveContainer().getValues("dir"));
        entry.getValue().add(0, "c");
        assertEquals(Arrays.asList("c", "b"), doc.getDirectiveContainer().getValues("dir"));
        entry.getValue().addAll(2, Arrays.asList("d"));
        assertEquals(Arrays.asList("c", "b", "d"), doc.getDirectiveContainer().getValues("dir"));
        entry.getValue().clear();
        assertEquals(0, doc.getDirectiveContainer().getValues("dir").size());
        assertEquals(0, new MutableEntry<String>("none", MetaType.directive, doc).getValue().size());
    }
}
