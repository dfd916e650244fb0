/*
 * Checks that VersionUtils.logVersions, given a wrapper around a Logback logger, logs
 * ConnectorsUtil with Version.productVersion, and that the first entry of versions() is that same
 * component.
 */
package com.dalvaza.papi.enovia.commons.utils;

import static org.junit.Assert.assertTrue;

import com.dalvaza.papi.enovia.commons.Version;
import com.dalvaza.papi.enovia.commons.logging.Slf4jLoggerWrapper;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class VersionUtilsTest {

    @Test
    public void logsTheVersionOfEachComponentFound() {
        Logger logger = (Logger) LoggerFactory.getLogger("versions-test");
        // A started ListAppender keeps every event in memory for the assertions.
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        logger.addAppender(appender);

        // The expected line carries the [VersionUtils] prefix checked below.
        VersionUtils.logVersions(new Slf4jLoggerWrapper(logger, false, VersionUtils.class));

        StringBuilder log = new StringBuilder();
        // The messages are joined with newlines, so the check below can require the line to end
        // right after the version.
        for (ILoggingEvent e : appender.list) {
            log.append(e.getFormattedMessage()).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("[VersionUtils] :   - ConnectorsUtil : " + Version.productVersion + "\n"));
        assertTrue(VersionUtils.versions().iterator().next().equals("ConnectorsUtil : " + Version.productVersion));
    }
}
