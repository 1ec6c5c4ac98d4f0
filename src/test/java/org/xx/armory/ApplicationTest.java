/*
 * Checks Application.run end to end. With a conf/armory.xml under APP_HOME, run sets logging from
 * the file and calls start. With the file removed, run skips start and reports the failure on
 * standard error.
 */
package org.xx.armory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The application reads APP_HOME/conf/armory.xml, sets up logging and starts only when that worked.
 */
public class ApplicationTest {

    /**
     * Records whether run reached start.
     */
    static final class App extends Application {
        boolean started;

        @Override
        protected void start() {
            this.started = true;
        }
    }

    @AfterAll
    static void resetLogging() {
        // Restores log4j2's default configuration so that the DEBUG root level set here does not
        // leak into other tests.
        Configurator.reconfigure();
    }

    @Test
    public void runConfiguresLoggingAndStartsOnlyWithConfiguration() throws Exception {
        // Needs the APP_HOME environment variable; the conf directory is created if absent.
        final Path file = Paths.get(System.getenv("APP_HOME"), "conf", "armory.xml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<armory><logging level='DEBUG'/><service/><data/><security/></armory>");
        final App app = new App();
        app.run();
        assertTrue(app.started);
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());

        Files.delete(file);
        final App failing = new App();
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard error is captured to check the failure message, and the finally block restores
        // it even if run throws.
        System.setErr(new PrintStream(out, true));
        try {
            failing.run();
        } finally {
            System.setErr(err);
        }
        assertFalse(failing.started);
        assertTrue(out.toString().contains("cannot initialize application"));
    }

}
