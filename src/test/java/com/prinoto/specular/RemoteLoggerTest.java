/*
 * Checks that a log line sent before anyone is logged in and an error report sent after login both
 * reach the test server, each with the app version and its message. The user id is filled in only
 * once a user is logged in.
 */
package com.prinoto.specular;

import com.prinoto.api.RemoteLogger;
import com.prinoto.apiserver.ApiServer.LogRec;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Log lines and error reports reach the server, before and after login.
 */
public class RemoteLoggerTest extends PrinoToTestBase {

    @Test
    public void logsAndErrorsReachTheServerWithVersionAndMessage() {
        // Sent while no user is logged in, so the record's userId is expected to be null.
        RemoteLogger.log("PrinoToActivity.java was started, but logged user is null.");
        logIn("sighted.ok@example.com");
        RemoteLogger.error(new IllegalStateException("no window"), "No politeness rating dialog");
        // Both calls reach the server asynchronously, so the test polls. The lists are read under
        // the server's lock because the server thread appends to them.
        waitFor(() -> {
            synchronized (server) {
                return server.logs.size() == 1 && server.errors.size() == 1;
            }
        });
        LogRec log = server.logs.get(0), error = server.errors.get(0);
        assertEquals(asList(null, "36", "PrinoToActivity.java was started, but logged user is null."),
                asList(log.userId, log.version, log.message));
        assertEquals(asList(10, "36"), asList(error.userId, error.version));
        // Only the prefix is fixed; the rest of the stack trace after the test class name varies.
        assertTrue(error.message, error.message.startsWith("No politeness rating dialog - Exception: "
                + "class java.lang.IllegalStateException Trace:[com.prinoto.specular.RemoteLoggerTest."));
    }
}
