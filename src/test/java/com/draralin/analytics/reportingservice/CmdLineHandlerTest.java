/*
 * Checks which report types and actions CmdLineHandler.parseArgs accepts, how it fills options
 * left out for RUN, and that it returns false when a required value is missing.
 */
package com.draralin.analytics.reportingservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CmdLineHandlerTest {

    @Test
    void rejectsUnknownReportTypeOrAction() {
        // An unknown report type, an unknown action and a missing action each make parseArgs
        // return false.
        assertFalse(new CmdLineHandler().parseArgs(new String[]{"RTS99", "RUN"}));
        assertFalse(new CmdLineHandler().parseArgs(new String[]{"RTS28", "DELETE"}));
        assertFalse(new CmdLineHandler().parseArgs(new String[]{"RTS28"}));
    }

    @Test
    void fillsInRunDefaults() {
        CmdLineHandler cmdLine = new CmdLineHandler();
        assertTrue(cmdLine.parseArgs(new String[]{"rts28", "run", "-u", "a@example.com", "-p", "x", "-d", "data", "-k", "k"}));
        // Lower-case type and action are accepted and come back upper-cased.
        assertEquals("RTS28", cmdLine.getReportType());
        assertEquals("RUN", cmdLine.getCmdAction());
        // Unset start, end, firm and class read as empty strings, not null, and email defaults to
        // the -u user.
        assertEquals("", cmdLine.getOptionValue("start"));
        assertEquals("", cmdLine.getOptionValue("end"));
        assertEquals("", cmdLine.getOptionValue("firm"));
        assertEquals("", cmdLine.getOptionValue("class"));
        assertEquals("a@example.com", cmdLine.getOptionValue("email"));
    }

    @Test
    void failsWhenAValueIsMissingAndNoConsoleCanAsk() {
        // Missing in turn: the password for QUERY, the key for RUN and the reports folder for GET.
        assertFalse(new CmdLineHandler().parseArgs(new String[]{"RTS28", "QUERY", "-u", "a@example.com", "-j", "1"}));
        assertFalse(new CmdLineHandler().parseArgs(new String[]{"RTS28", "RUN", "-u", "a@example.com", "-p", "x", "-d", "data"}));
        assertFalse(new CmdLineHandler().parseArgs(new String[]{"RTS28", "GET", "-u", "a@example.com", "-p", "x", "-j", "1", "-k", "k"}));
    }
}
