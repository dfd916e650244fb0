/* Stand-in for the host platform's consolidation server (the server is not available here): an example that plays its part for one processor. */
package com.dalvaza.cloudview.consolidationapi.example;

import com.dalvaza.cloudview.consolidationapi.processors.IAggregationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.IMutableTransformationDocument;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesAggregationProcessor;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesTransformationHandler;
import com.dalvaza.cloudview.consolidationapi.processors.java.IJavaAllUpdatesTransformationProcessor;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.mercury.plugin.CVComponentBuilder;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the processor named on the command line with its config (key=value arguments), hands it
 * the documents of a file and prints them after processing:
 * <pre>ConsolidationExample processor-class documents-file [key=value ...]</pre>
 * Config keys are the platform's: property names ("GraphPath"), comma separated array values
 * ("Types=a,b"), an index for array elements that are beans ("Metas.0.Type=folder").
 * <p>
 * The documents file holds "name: value" lines: uri, type, meta.NAME, directive.NAME, part.NAME
 * (text content) and arc.NAME (the uri the arc goes to); a repeated name adds a value, a line
 * "uri: ..." starts a document, and '#' starts a comment.
 */
public final class ConsolidationExample {

    private ConsolidationExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ConsolidationExample processor-class documents-file [key=value ...]");
            System.exit(1);
        }
        Map<String, String> config = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("not a key=value argument: " + args[i]);
            }
            config.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        List<ExampleDocument> documents;
        try (Reader in = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            documents = read(in);
        }
        try {
            run(args[0], config, documents);
        } catch (MandatoryKeyMissingException e) {
            System.err.println("configuration error: " + e.getMessage());
            System.exit(2);
        }
        write(documents, System.out);
    }

    /**
     * Builds the processor with its config, as the platform's component builder does, and runs it
     * on each document of its type.
     */
    public static void run(String processorClass, Map<String, String> config, List<ExampleDocument> documents) throws Exception {
        Class<?> componentClass = Class.forName(processorClass);
        Object configBean = new CVComponentBuilder(componentClass).buildConfig(config);
        CVComponentBuilder.checkMandatory(configBean);
        Object processor = componentClass.getConstructor(configBean.getClass()).newInstance(configBean);
        if (processor instanceof IJavaAllUpdatesAggregationProcessor) {
            IJavaAllUpdatesAggregationProcessor aggregation = (IJavaAllUpdatesAggregationProcessor) processor;
            Handler handler = new Handler(documents);
            String type = aggregation.getAggregationDocumentType();
            for (ExampleDocument document : documents) {
                if (type == null || type.equals(document.getType())) {
                    aggregation.process(handler, document);
                }
            }
        } else {
            IJavaAllUpdatesTransformationProcessor transformation = (IJavaAllUpdatesTransformationProcessor) processor;
            IJavaAllUpdatesTransformationHandler handler = new IJavaAllUpdatesTransformationHandler() {
            };
            String type = transformation.getTransformationDocumentType();
            for (ExampleDocument document : documents) {
                if (type == null || type.equals(document.getType())) {
                    transformation.process(handler, document);
                }
            }
        }
    }

    /** Reads the documents of the file format described above. */
    public static List<ExampleDocument> read(Reader reader) throws Exception {
        List<ExampleDocument> documents = new ArrayList<ExampleDocument>();
        BufferedReader in = new BufferedReader(reader);
        ExampleDocument current = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("not a 'name: value' line: " + line);
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equals("uri")) {
                current = new ExampleDocument(value);
                documents.add(current);
            } else if (current == null) {
                throw new IllegalArgumentException("a document starts with its uri: " + line);
            } else if (name.equals("type")) {
                current.type = value;
            } else if (name.startsWith("meta.")) {
                add(current.metas, name.substring(5), value);
            } else if (name.startsWith("directive.")) {
                add(current.directives, name.substring(10), value);
            } else if (name.startsWith("part.")) {
                add(current.parts, name.substring(5), value.getBytes(StandardCharsets.UTF_8));
            } else if (name.startsWith("arc.")) {
                add(current.arcs, name.substring(4), value);
            } else {
                throw new IllegalArgumentException("unknown field: " + line);
            }
        }
        return documents;
    }

    /** Prints the documents in the format they are read in. */
    public static void write(List<ExampleDocument> documents, PrintStream out) {
        for (ExampleDocument document : documents) {
            out.println("uri: " + document.uri);
            if (document.type != null) {
                out.println("type: " + document.type);
            }
            writeAll(out, "meta.", document.metas);
            writeAll(out, "directive.", document.directives);
            for (Map.Entry<String, List<byte[]>> part : document.parts.entrySet()) {
                for (byte[] content : part.getValue()) {
                    out.println("part." + part.getKey() + ": " + new String(content, StandardCharsets.UTF_8));
                }
            }
            writeAll(out, "arc.", document.arcs);
            out.println();
        }
    }

    private static void writeAll(PrintStream out, String prefix, Map<String, List<String>> values) {
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            for (String value : entry.getValue()) {
                out.println(prefix + entry.getKey() + ": " + value);
            }
        }
    }

    private static <T> void add(Map<String, List<T>> map, String name, T value) {
        List<T> values = map.get(name);
        if (values == null) {
            values = new ArrayList<T>();
            map.put(name, values);
        }
        values.add(value);
    }

    /** Follows the arcs between the documents of the file. */
    static final class Handler implements IJavaAllUpdatesAggregationHandler {
        private final Map<String, ExampleDocument> byUri = new LinkedHashMap<String, ExampleDocument>();

        Handler(List<ExampleDocument> documents) {
            for (ExampleDocument document : documents) {
                byUri.put(document.uri, document);
            }
        }

        @Override
        public List<List<IAggregationDocument>> match(IAggregationDocument document, String path) {
            List<List<IAggregationDocument>> ways = new ArrayList<List<IAggregationDocument>>();
            ways.add(new ArrayList<IAggregationDocument>());
            for (String arc : path.split("/")) {
                List<List<IAggregationDocument>> longer = new ArrayList<List<IAggregationDocument>>();
                for (List<IAggregationDocument> way : ways) {
                    ExampleDocument last = (ExampleDocument) (way.isEmpty() ? document : way.get(way.size() - 1));
                    List<String> targets = last.arcs.get(arc);
                    for (String target : targets == null ? new ArrayList<String>() : targets) {
                        if (byUri.containsKey(target)) {
                            List<IAggregationDocument> next = new ArrayList<IAggregationDocument>(way);
                            next.add(byUri.get(target));
                            longer.add(next);
                        }
                    }
                }
                ways = longer;
            }
            return ways;
        }
    }

    /** A document of the file, as both kinds of processor see it. */
    public static final class ExampleDocument implements IAggregationDocument, IMutableTransformationDocument {
        private final String uri;
        private String type;
        private final Map<String, List<String>> metas = new LinkedHashMap<String, List<String>>();
        private final Map<String, List<String>> directives = new LinkedHashMap<String, List<String>>();
        private final Map<String, List<byte[]>> parts = new LinkedHashMap<String, List<byte[]>>();
        private final Map<String, List<String>> arcs = new LinkedHashMap<String, List<String>>();

        public ExampleDocument(String uri) {
            this.uri = uri;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public boolean hasMeta(String name) {
            return metas.containsKey(name);
        }

        @Override
        public String getMeta(String name) {
            return hasMeta(name) ? metas.get(name).get(0) : null;
        }

        @Override
        public List<String> getMetas(String name) {
            return hasMeta(name) ? new ArrayList<String>(metas.get(name)) : new ArrayList<String>();
        }

        @Override
        public Collection<String> getMetaNames() {
            return new ArrayList<String>(metas.keySet());
        }

        @Override
        public void setMeta(String name, String value) {
            List<String> values = new ArrayList<String>();
            values.add(value);
            setMeta(name, values);
        }

        @Override
        public void setMeta(String name, List<String> values) {
            if (values.isEmpty()) {
                metas.remove(name);
            } else {
                metas.put(name, new ArrayList<String>(values));
            }
        }

        @Override
        public Collection<String> getPartNames() {
            return new ArrayList<String>(parts.keySet());
        }

        @Override
        public List<byte[]> getParts(String name) {
            return parts.containsKey(name) ? new ArrayList<byte[]>(parts.get(name)) : new ArrayList<byte[]>();
        }

        @Override
        public void setParts(String name, List<byte[]> values) {
            parts.put(name, new ArrayList<byte[]>(values));
        }

        @Override
        public boolean hasDirective(String name) {
            return directives.containsKey(name);
        }

        @Override
        public List<String> getDirectives(String name) {
            return hasDirective(name) ? new ArrayList<String>(directives.get(name)) : new ArrayList<String>();
        }
    }
}
