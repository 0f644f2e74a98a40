/*
 * Calls JobHandler's RUN, QUERY and GET executors with one bad argument at a time and checks that
 * the returned JSON object has an error key. A temporary folder supplies a data directory with a
 * single CSV, so the other arguments of each RUN call are valid.
 */
package com.draralin.analytics.reportingservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each call breaks one rule and must answer "error" before any request is sent
class JobHandlerTest {
    private static final String USER = "a@example.com";

    private final JobHandler jobHandler = new JobHandler();

    @TempDir
    Path folder;

    /**
     * Fixes the password as secret and leaves firm and class empty, so each case varies only what
     * it tests.
     */
    private JSONObject run(String user, String dir, String key, String start, String end, String email, String reportType)
            throws IOException {
        return jobHandler.executeRunJob(user, "secret", dir, key, start, end, "", "", email, reportType);
    }

    @Test
    void runJobRejectsBadParameters() throws IOException {
        // One CSV file makes this a usable data folder, unlike the empty and missing folders used
        // below.
        Path data = Files.createDirectory(folder.resolve("data"));
        Files.writeString(data.resolve("trades.csv"), "id\n1\n");
        String dir = data.toString();

        // Date rules as asserted: FITCA takes no dates, RTS27 needs them, RTS28 needs both, start
        // must not follow end, and 2025-02-30 is no real date.
        assertTrue(run(USER, dir, "k", "2025-01-01", "2025-12-31", USER, "FITCA").has("error"));
        assertTrue(run(USER, dir, "k", "", "", USER, "RTS27").has("error"));
        assertTrue(run(USER, dir, "k", "2025-01-01", "", USER, "RTS28").has("error"));
        assertTrue(run(USER, dir, "k", "2025-12-31", "2025-01-01", USER, "RTS28").has("error"));
        assertTrue(run(USER, dir, "k", "2025-02-30", "2025-12-31", USER, "RTS28").has("error"));
        // Then: a username that is no email address, a notification email with no top-level
        // domain, an empty folder, a missing folder and a blank key.
        assertTrue(run("someone", dir, "k", "", "", USER, "FITCA").has("error"));
        assertTrue(run(USER, dir, "k", "", "", "someone@example", "FITCA").has("error"));
        assertTrue(run(USER, Files.createDirectory(folder.resolve("empty")).toString(), "k", "", "", USER, "FITCA").has("error"));
        assertTrue(run(USER, folder.resolve("missing").toString(), "k", "", "", USER, "FITCA").has("error"));
        assertTrue(run(USER, dir, " ", "", "", USER, "FITCA").has("error"));
    }

    @Test
    void queryAndGetRejectBadParameters() throws IOException {
        String dir = folder.toString();

        // QUERY fails on a non-email user, a blank password or an empty job id.
        assertTrue(jobHandler.executeQueryJob("someone", "secret", "RTS28", "1").has("error"));
        assertTrue(jobHandler.executeQueryJob(USER, " ", "RTS28", "1").has("error"));
        assertTrue(jobHandler.executeQueryJob(USER, "secret", "RTS28", "").has("error"));

        // GET fails on a non-email user, an empty key, an empty job id or a blank reports folder.
        assertTrue(jobHandler.executeGetReportsJob("someone", "secret", "RTS28", "1", dir, "k").has("error"));
        assertTrue(jobHandler.executeGetReportsJob(USER, "secret", "RTS28", "1", dir, "").has("error"));
        assertTrue(jobHandler.executeGetReportsJob(USER, "secret", "RTS28", "", dir, "k").has("error"));
        assertTrue(jobHandler.executeGetReportsJob(USER, "secret", "RTS28", "1", " ", "k").has("error"));
    }
}
