package com.dalvaza.papi.enovia.commons.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * These results hold only where the test JVM has neither eMatrixServlet.jar on its classpath nor a
 * platform data dir.
 */
public class EnoviaEnvCheckerTest {

    @Test
    public void reportsWhatIsMissingOutsideThePlatform() {
        // no platform data dir here, so only the missing client library is reported
        assertEquals(Arrays.asList("CLASSPATH error missing eMatrixServlet.jar file"),
                EnoviaEnvChecker.checkEnvironment(ENOVIAVersion.V6R2011, false));
        // a webapp whose connectivity is not configured yet reports nothing
        assertEquals(Collections.emptyList(), EnoviaEnvChecker.checkEnvironment(ENOVIAVersion.V6R2011, true));
    }
}
