/*
 * Tests consolidation processors by running each one through ConsolidationExample over one fixed
 * set of four documents: folders f0, f1 and f2 linked by parent arcs, and a file d under f2. run
 * parses the documents from text and turns key=value strings into the processor's configuration.
 * It then returns the documents by URI, after the processor has changed them in place, and each
 * test checks the metas of one or two documents.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.consolidationapi.example.ConsolidationExample;
import com.dalvaza.cloudview.consolidationapi.example.ConsolidationExample.ExampleDocument;
import com.dalvaza.config.bean.MandatoryKeyMissingException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConsolidationProcessorsTest {

    /**
     * Each document starts at its uri line, and the meta., part., directive. and arc. prefixes add
     * metas, parts, directives and arcs. The parent chain is d to f2 to f1 to f0; only f2 has a
     * part, and only f1 and f2 have an owner.
     */
    private static final String DOCUMENTS = "uri: f0\ntype: folder\nmeta.title: Projects\n"
            + "uri: f1\ntype: folder\nmeta.title: Alpha\nmeta.owner: Ann\narc.parent: f0\n"
            + "uri: f2\ntype: folder\nmeta.title: Specs\nmeta.owner: Bob\npart.cover: Specs cover\narc.parent: f1\n"
            + "uri: d\ntype: file\nmeta.title: Report\ndirective.datamodel_class: Document\narc.parent: f2\n";

    /** Runs the processor as the example server does; gives the documents by uri. */
    private static Map<String, ExampleDocument> run(String processor, String... config) throws Exception {
        // The documents are parsed afresh on each call, so one test's changes never reach another.
        List<ExampleDocument> documents = ConsolidationExample.read(new StringReader(DOCUMENTS));
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (String keyValue : config) {
            // Splits at the first =, so a value may itself contain =; a string without = makes
            // indexOf return -1 and substring throw.
            keys.put(keyValue.substring(0, keyValue.indexOf('=')), keyValue.substring(keyValue.indexOf('=') + 1));
        }
        // The processor is named by its simple class name in this package.
        ConsolidationExample.run("com.dalvaza.papi.enovia.commons.consolidation." + processor, keys, documents);
        Map<String, ExampleDocument> byUri = new LinkedHashMap<String, ExampleDocument>();
        // The list is read after the run because the processor changes the listed documents in
        // place.
        for (ExampleDocument document : documents) {
            byUri.put(document.getUri(), document);
        }
        return byUri;
    }

    @Test
    public void calculatePathJoinsAncestorsRootFirst() throws Exception {
        Map<String, ExampleDocument> docs = run("CalculatePathAggregationProcessor", "Types=file", "GraphPath=parent/parent/parent",
                "TargetMeta=path", "Metas.0.Type=folder", "Metas.0.MetaName=title");
        // Three parent steps from d reach f2, f1 and f0, and their titles Specs, Alpha and
        // Projects are joined root first and in lower case.
        assertEquals(Arrays.asList("/projects/alpha/specs"), docs.get("d").getMetas("path"));
    }

    @Test
    public void copyMetasAggregationCopiesAllButExcludedMetasAndParts() throws Exception {
        // With title excluded, d keeps its own title Report, gains owner Bob from its parent f2
        // and, with IncludeParts, also gains f2's cover part.
        ExampleDocument d = run("CopyMetasAggregationProcessor", "Type=file", "Path=parent", "MetaMode=Exclude", "MetaNames=title",
                "IncludeParts=true").get("d");
        assertEquals(Arrays.asList("Report"), d.getMetas("title"));
        assertEquals(Arrays.asList("Bob"), d.getMetas("owner"));
        assertEquals("Specs cover", new String(d.getParts("cover").get(0), StandardCharsets.UTF_8));
    }

    @Test
    public void copyMetasAggregationWithoutMetaNamesCopiesAllMetas() throws Exception {
        // Without MetaNames nothing is excluded, so f2's title Specs replaces d's Report as the
        // only value.
        ExampleDocument d = run("CopyMetasAggregationProcessor", "Type=file", "Path=parent", "MetaMode=Exclude").get("d");
        assertEquals(Arrays.asList("Specs"), d.getMetas("title"));
        assertEquals(Arrays.asList("Bob"), d.getMetas("owner"));
    }

    @Test
    public void missingMandatoryKeyIsRefused() throws Exception {
        try {
            // Path is mandatory for CopyMetasAggregationProcessor, and the exception names the
            // missing key.
            run("CopyMetasAggregationProcessor", "Type=file", "MetaNames=title");
            fail("a config without its path was accepted");
        } catch (MandatoryKeyMissingException e) {
            assertEquals("Path", e.getConfigKey());
        }
        try {
            // Indexed entries are checked as well, and the key reported is the full Metas.0.Name.
            run("SetMetasAggregationProcessor", "Type=folder", "Metas.0.Values=en");
            fail("a meta without its name was accepted");
        } catch (MandatoryKeyMissingException e) {
            assertEquals("Metas.0.Name", e.getConfigKey());
        }
    }

    @Test
    public void copyMetasTransformationCopiesMetaAndDataModelClass() throws Exception {
        // datamodel_class is a directive on d, yet MetasToCopy reads it like a meta and copies its
        // value Document into class.
        ExampleDocument d = run("CopyMetasTransformationProcessor", "ApplyOnType=file", "MetasToCopy.0.From=title",
                "MetasToCopy.0.To=name", "MetasToCopy.1.From=datamodel_class", "MetasToCopy.1.To=class").get("d");
        assertEquals(Arrays.asList("Report"), d.getMetas("name"));
        assertEquals(Arrays.asList("Document"), d.getMetas("class"));
    }

    @Test
    public void setMetasAggregationSetsValuesOnItsTypeOnly() throws Exception {
        // Only the folders match Type=folder, and the comma-separated Values become two values A
        // and B; file d keeps Report.
        Map<String, ExampleDocument> docs = run("SetMetasAggregationProcessor", "Type=folder", "Metas.0.Name=title",
                "Metas.0.Values=A,B");
        assertEquals(Arrays.asList("A", "B"), docs.get("f1").getMetas("title"));
        assertEquals(Arrays.asList("Report"), docs.get("d").getMetas("title"));
    }

    @Test
    public void setMetasTransformationSetsValues() throws Exception {
        // d had no status meta, so the processor creates it.
        ExampleDocument d = run("SetMetasTransformationProcessor", "Type=file", "Metas.0.Name=status", "Metas.0.Values=draft").get("d");
        assertEquals(Arrays.asList("draft"), d.getMetas("status"));
    }
}
