/*
 * Verifies that ServiceContext.log emits one INFO event marked "Task" whose message is a JSON line
 * holding the token's user and a detail that starts with the message and lists bound parameters,
 * leaving out the "__sctx__" entry. A capturing appender is attached to the log4j2 root logger
 * after Log4j2Configurator applies the configuration, and is detached right after the call.
 */
package org.xx.armory.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.log4j2.Log4j2Configurator;
import org.xx.armory.security.AuthenticationToken;

/**
 * Task logs written as JSON lines with the user and the call's parameters.
 */
public class ServiceContextTest {

    @Test
    public void logsTaskWithUserAndParameters() throws Exception {
        TestSupport.configure("", "", TestSupport.SECURITY);
        // Order matters: the appender is added to whatever configuration is current after this
        // call.
        Log4j2Configurator.newInstance(ConfigurationManager.getConfiguration()).configure();
        // A thread-safe list, since append may run on any logging thread.
        final List<LogEvent> events = new CopyOnWriteArrayList<>();
        final AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(final LogEvent event) {
                // Log4j2 may reuse mutable events, so an immutable copy keeps the fields after
                // append returns.
                events.add(event.toImmutable());
            }
        };
        // Log4j2 delivers events only to started appenders.
        appender.start();
        final LoggerContext logging = (LoggerContext) LogManager.getContext(false);
        logging.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // Existing loggers pick up the changed root configuration only after this.
        logging.updateLoggers();

        final ServiceContext context = new ServiceContext();
        context.initialize();
        context.setToken(new AuthenticationToken("alice"));
        final BoundParamCollection params = new BoundParamCollection();
        params.put("name", "o'neil");
        // The context itself sits under "__sctx__" and must not appear in the detail.
        params.put("__sctx__", context);
        context.put(ServiceContext.PARAMS_KEY, params);
        context.log(TaskLogStage.START, "user", "rename", "u-1", "renamed");
        // Detached right after the call so later logging does not reach the list.
        logging.getConfiguration().getRootLogger().removeAppender("capture");

        // Exactly one event: the call writes a single line.
        assertEquals(1, events.size());
        final LogEvent event = events.get(0);
        assertEquals(Level.INFO, event.getLevel());
        assertEquals("Task", event.getMarker().getName());
        final JsonNode line = new ObjectMapper().readTree(event.getMessage().getFormattedMessage());
        assertEquals("alice", line.get("user").asText());
        final String detail = line.get("detail").asText();
        assertTrue(detail.startsWith("renamed") && detail.contains("name=\"o"), detail);
        assertFalse(detail.contains("__sctx__"), detail);
    }

}
