/*
 * Checks that configuration written through the local ConfigApi into a temporary folder is served
 * over HTTP by a PushAPIServer given that same folder. Each test starts the server on a free port
 * for connector c1, and the folder's files are deleted afterwards.
 */
package com.dalvaza.papi.helper.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.papi.helper.InvalidConnectorNameException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigApiServerTest {
    private PushAPIServer server;
    private File dir;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("configapi").toFile();
        server = new PushAPIServer(0, Arrays.asList("c1"), dir).start();
    }

    @After
    public void stop() {
        server.stop();
        // The files are deleted first because File.delete removes a folder only when it is empty.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    @Test
    public void valuesWrittenLocallyAreServedOverHttp() throws Exception {
        EditableConfigApi local = (EditableConfigApi) ConfigApiFactory.create(ConfigType.LOCAL, "c1", dir.getPath());
        local.setValue("root", "/data");
        local.setValueList("ext", new String[] {"txt", "pdf"});
        // persistentStore writes the values to the folder, and the HTTP reads below depend on it.
        local.persistentStore();

        ConfigApi http = ConfigApiFactory.create(ConfigType.ONE_ENTERPRISE, "c1", "127.0.0.1", String.valueOf(server.getPort()), null, null);
        assertEquals("/data", http.getValue("root"));
        assertArrayEquals(new String[] {"txt", "pdf"}, http.getValueList("ext"));
        // getConf returns a single value as a String and a list as an Object array.
        Map<?, ?> conf = http.getConf();
        assertEquals("/data", conf.get("root"));
        assertArrayEquals(new Object[] {"txt", "pdf"}, (Object[]) conf.get("ext"));
        // An unknown key raises ConfigApiException instead of returning null.
        try {
            http.getValue("missing");
            fail();
        } catch (ConfigApiException expected) {
        }
        try {
            // A connector name the server does not know raises InvalidConnectorNameException on
            // the first read.
            ConfigApiFactory.create(ConfigType.ONE_ENTERPRISE, "nope", "127.0.0.1", String.valueOf(server.getPort()), null, null).getValue("root");
            fail();
        } catch (InvalidConnectorNameException expected) {
        }
    }

    @Test
    public void aShorterListReplacesALongerOne() throws Exception {
        EditableConfigApi local = (EditableConfigApi) ConfigApiFactory.create(ConfigType.LOCAL, "c1", dir.getPath());
        local.setValueList("ext", new String[] {"txt", "pdf"});
        // Setting a one-item list over a two-item list must not leave "pdf" behind.
        local.setValueList("ext", new String[] {"doc"});
        assertArrayEquals(new String[] {"doc"}, local.getValueList("ext"));
    }
}
