/*
 * Runs CsvConnector end to end. Each test writes a properties file that points the launcher at a
 * PushAPIServer with one connector, "csv", calls ConnectorLauncher.run with a command, and then
 * reads what the server stored. start sets up a data folder holding a people.csv with a quoted
 * field, a sub/orders.csv and a readme.txt. run puts the per-test keys after a common part that
 * maps the City column to the meta "town", and captures stdout and stderr into out and err. metas
 * flattens a stored document's metas into "name=value;" text for substring checks. After each test
 * the server is stopped and the configDir property is cleared, since one test sets it.
 */
package com.dalvaza.papi.connectors.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvConnectorLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PushAPIServer server;
    private File data;
    private String out;
    private String err;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; run reads the real one back with getPort.
        server = new PushAPIServer(0, Arrays.asList("csv"), null).start();
        data = tmp.newFolder("data");
        // The Note field is quoted, with doubled quotes and an inner comma. The first scan test
        // expects it back as: likes "tea", cake.
        write(new File(data, "people.csv"), "id,Name,City,Note\n1,Alice,Paris,\"likes \"\"tea\"\", cake\"\n2,Bob,Lyon,plain\n");
        new File(data, "sub").mkdir();
        write(new File(data, "sub/orders.csv"), "order,item,qty\nA1,pen,2\nA1,ink,1\nB7,pad,5\n");
        // A file that does not end in .csv; none of the expected document sets ever contains it.
        write(new File(data, "readme.txt"), "skipped\n");
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("configDir");
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call writes a fresh configuration file with papi.version=replay by default. The
     * protocol-4 scan puts a second papi.version line after this default in its extra keys.
     */
    private int run(String extra, String... command) throws Exception {
        File conf = tmp.newFile();
        write(conf, "connector=com.dalvaza.papi.connectors.csv.CsvConnector\nname=csv\npapi.host=127.0.0.1\npapi.version=replay\n"
            + "papi.port=" + server.getPort() + "\nconfig.MetaMappings.0.ColumnName=City\nconfig.MetaMappings.0.MetaName=town\n" + extra);
        // The launcher takes the configuration path first, followed by the command words.
        String[] args = new String[command.length + 1];
        args[0] = conf.getPath();
        System.arraycopy(command, 0, args, 1, command.length);
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // run returns 0 on success. The configuration-check test expects 1 when a configuration is
        // refused.
        int rc = ConnectorLauncher.run(args, new PrintStream(o, true, "UTF-8"), new PrintStream(e, true, "UTF-8"));
        out = o.toString("UTF-8");
        err = e.toString("UTF-8");
        return rc;
    }

    private String metas(String uri) {
        StringBuilder s = new StringBuilder();
        // Each meta is a name and value pair. A name with several values appears once per value,
        // in stored order.
        for (String[] m : server.connector("csv").documents.get(uri).metas) s.append(m[0]).append('=').append(m[1]).append(';');
        return s.toString();
    }

    @Test
    public void scanPushesOneDocumentPerRowOrGroupUnderRewrittenUris() throws Exception {
        // URIRewriter takes the URI from the id or order column. AccumulateOnColumn merges the
        // rows that share an order value, so the two A1 rows become one document. The result is 1
        // and 2 from people.csv plus A1 and B7 from orders.csv.
        assertEquals(err, 0, run("config.StartPath=" + data + "\nconfig.URIRewriter.ColumnNames=id,order\nconfig.AccumulateOnColumn.ColumnNames=order\n", "scan"));
        ConnectorStore store = server.connector("csv");
        assertEquals(new TreeSet<String>(Arrays.asList("1", "2", "A1", "B7")), new TreeSet<String>(store.documents.keySet()));
        // Column names become lower-case metas (Name gives name, Note gives note), while City goes
        // to town through the mapping.
        assertTrue(metas("1"), metas("1").contains("name=Alice;town=Paris;note=likes \"tea\", cake;"));
        // The merged A1 document keeps every row's values in row order: item=pen then item=ink.
        assertTrue(metas("A1"), metas("A1").contains("order=A1;item=pen;item=ink;qty=2;qty=1;"));
        // file_name holds the bare file name, without the sub folder.
        assertEquals("orders.csv", store.documents.get("B7").getMeta("file_name"));
    }

    @Test
    public void aSecondScanAfterEditingAFilePushesItsChanges() throws Exception {
        assertEquals(err, 0, run("config.StartPath=" + data + "\n", "scan"));
        // Without URIRewriter, a row's URI is the file path, minus its first character, followed
        // by the row number. Bob is data row 2, so his document is people plus "2".
        String people = new File(data, "people.csv").getPath().substring(1);
        assertTrue(metas(people + "2"), metas(people + "2").contains("town=Lyon;"));
        // Now Bob is the only row, at row 1. The old row-2 document must go, leaving 1 people
        // document plus the 3 ungrouped orders rows, 4 in all.
        write(new File(data, "people.csv"), "id,Name,City\n2,Bob,Nice\n");
        assertEquals(err, 0, run("config.StartPath=" + data + "\n", "scan"));
        assertTrue(metas(people + "1"), metas(people + "1").contains("name=Bob;town=Nice;"));
        assertNull(server.connector("csv").documents.get(people + "2"));
        assertEquals(4, server.connector("csv").documents.size());
        // protocol 4 has no prefix command: the file's earlier documents are found among the synced entries
        write(new File(data, "people.csv"), "id,Name,City\n");
        assertEquals(err, 0, run("config.StartPath=" + data + "\npapi.version=4\n", "scan"));
        assertNull(server.connector("csv").documents.get(people + "1"));
    }

    @Test
    public void theConfigCheckRefusesAMissingStartPathAndAnIncompleteMapping() throws Exception {
        // With no StartPath key the scan is refused with exit code 1, and the error names the key.
        assertEquals(1, run("", "scan"));
        assertTrue(err, err.contains("StartPath"));
        // MetaMappings.1 has a MetaName but no ColumnName, which the check reports with the form's
        // own message.
        assertEquals(1, run("config.StartPath=" + data + "\nconfig.MetaMappings.1.MetaName=orphan\n", "scan"));
        assertTrue(err, err.contains("All fields of <b>Custom column names</b> are mandatory."));
    }

    @Test
    public void aConfigWithoutEscapingReadsBackItsOwnEscapeValue() {
        // When no escape character is set, the getter gives null, and setting that null back
        // leaves it null.
        CsvConnectorConfig config = new CsvConnectorConfig();
        config.setEscapeChar(config.getEscapeChar());
        assertNull(config.getEscapeChar());
    }

    @Test
    public void suggestOptionAnswersFromHeadersAndThePlatformDataModel() throws Exception {
        // A minimal platform configuration: connector csv belongs to build group bg0, which uses
        // data model dm, where person is a child of document.
        File conf = tmp.newFolder("config");
        write(new File(conf, "Connectors.xml"), "<ConnectorList><connector><name>csv</name><buildGroup>bg0</buildGroup></connector></ConnectorList>");
        write(new File(conf, "BuildGroups.xml"), "<BuildGroupConfigList><buildGroupConfig buildGroup=\"bg0\" dataModel=\"dm\"/></BuildGroupConfigList>");
        write(new File(conf, "DataModels.xml"), "<DataModelList><dataModel name=\"dm\" defaultClass=\"person\">"
            + "<class name=\"document\"><dataProperty name=\"title\" additionalMetaNames=\"subject, Town\"/><property name=\"text\"/></class>"
            + "<class name=\"person\" parentClass=\"document\"><dataProperty name=\"town\"/><property name=\"name\"/></class></dataModel></DataModelList>");
        System.setProperty("configDir", conf.getPath());
        String query = "com.dalvaza.papi.framework.connectors.introspection.SuggestOption";
        String config = "config.StartPath=" + data + "/sub\n";
        // For a MetaName key with CurrentValue "t", the suggestions are the property and
        // additional meta names of person and its parent class that start with t in either case.
        // That gives Town, text, title and town in sorted order, with the upper-case name first,
        // while name and subject are left out.
        assertEquals(err, 0, run(config, "introspect", query, "ConfigKey=MetaMappings.0.MetaName", "CurrentValue=t", "ComponentName=csv"));
        assertTrue(out, out.contains("getSuggestedValues=[Town, text, title, town]"));
        // For a column key, the suggestions come from the CSV headers under StartPath, here
        // data/sub with orders.csv's order, item and qty, sorted.
        assertEquals(err, 0, run(config, "introspect", query, "ConfigKey=ColumnNameToProcess.Columns.0"));
        assertTrue(out, out.contains("getSuggestedValues=[item, order, qty]"));
    }

    @Test
    public void aRowShorterThanTheGroupingColumnIsStillPushed() throws Exception {
        // The row C9,pad has no third field, where the grouping column qty sits, yet both rows
        // must become documents.
        write(new File(data, "sub/orders.csv"), "order,item,qty\nA1,pen,2\nC9,pad\n");
        assertEquals(err, 0, run("config.StartPath=" + data + "/sub\nconfig.AccumulateOnColumn.ColumnNames=qty\n", "scan"));
        assertEquals(2, server.connector("csv").documents.size());
    }

    @Test
    public void aRowWithAnEmptyUriColumnDoesNotStopTheFile() throws Exception {
        // The first row's order field is empty. The scan must still return 0 and push the next row
        // as B7, and no document comes from the empty row.
        write(new File(data, "sub/orders.csv"), "order,item,qty\n,pen,2\nB7,pad,5\n");
        assertEquals(err, 0, run("config.StartPath=" + data + "/sub\nconfig.URIRewriter.ColumnNames=order\n", "scan"));
        assertEquals(new TreeSet<String>(Arrays.asList("B7")), new TreeSet<String>(server.connector("csv").documents.keySet()));
    }
}
