/*
 * Runs QueryExecutor three times as a separate JVM in a temporary directory. With no config it
 * writes a template config and exits with 255. With a written config and two queries it writes one
 * output file per query and exits with 0. With a failing query it exits with 255 and logs that
 * query.
 */
package com.dalvaza.papi.enovia.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the QueryExecutor command against the PostgreSQL server that .ci/postgres.sh starts on
 * 127.0.0.1:54329 (database, user and password "qe").
 */
public class QueryExecutorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private int run(File out) throws Exception {
        // Reuses this JVM's java binary and class path, so the child finds QueryExecutor and its
        // JDBC drivers.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), QueryExecutor.class.getName());
        // The working directory is the temporary folder, where the command reads and writes its
        // files; stderr is merged into stdout, and each run overwrites out, so log.txt holds only
        // the latest run.
        pb.directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out);
        return pb.start().waitFor();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, String content) throws Exception {
        Files.write(new File(dir.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void writesTemplateThenRunsQueriesThenReportsABadOne() throws Exception {
        File log = new File(dir.getRoot(), "log.txt");
        assertEquals(255, run(log));
        assertTrue(read("queryExecutorConfig.xml").contains("<driverClass>com.mysql.jdbc.Driver</driverClass>"));

        write("queryExecutorConfig.xml", "<queryExecutorConfig><driverClass>org.postgresql.Driver</driverClass>"
                + "<jdbcUrl>jdbc:postgresql://127.0.0.1:" + System.getProperty("qe.pg.port", "54329") + "/qe</jdbcUrl>"
                + "<user>qe</user><password>qe</password></queryExecutorConfig>");
        // Queries end with a semicolon and may span several lines; the second query returns rows
        // 11 and 12 of generate_series(1, 12).
        write("queries.txt", "SELECT 'a' AS name, 1 AS rank;\nSELECT n\n  FROM generate_series(1, 12) AS n\n  WHERE n > 10;\n");
        // On failure, the message shows the child's log.
        assertEquals(read("log.txt") + "\n(is the server of .ci/postgres.sh running?)", 0, run(log));
        // Outputs are numbered from 1 in query order; the first line lists the column names
        // separated by a pipe, and every value is quoted, numbers included.
        assertEquals("name|rank\n'a'|'1'\n", read("output1.txt"));
        assertEquals("n\n'11'\n'12'\n", read("output2.txt"));

        write("queries.txt", "SELECT nothing FROM nowhere;\n");
        assertEquals(255, run(log));
        assertTrue(read("log.txt"), read("log.txt").contains("Failed to execute query 'SELECT nothing FROM nowhere;'"));
    }
}
