package com.draralin.analytics.reportingservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import edp.EdpApiStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

// RUN, QUERY and GET through Main.main, against the EDP API stand-in and s3proxy of the test settings
class ReportingJobsTest {
    private static final String USER = "a@example.com";
    private static final String PASSWORD = "secret";
    private static final String KEY = "my-key";
    private static final String JOB_ID_LINE = "Job submitted with job id: ";
    /**
     * Shared by all runs; run() clears it first, so the tests rely on running one at a time.
     */
    private static final ListAppender<ILoggingEvent> log = new ListAppender<>();

    @TempDir
    static Path folder;
    private static Path data;
    private static List<String> runLines;
    private static String jobId;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Binds the fixed proxy and API ports from the settings, so it may run only once per
        // class.
        EdpApiStandIn.start(USER, PASSWORD);
        log.start();
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(log);
        data = Files.createDirectory(folder.resolve("data"));
        Files.writeString(data.resolve("trades.csv"), "id,price\n1,10.5\n2,11\n");
        Files.writeString(data.resolve("venues.csv"), "venue\nXLON\n");
        Files.writeString(data.resolve("notes.txt"), "not uploaded");
    }

    /**
     * Returns just the messages logged during this one call to Main.main.
     */
    private static List<String> run(String... args) {
        log.list.clear();
        Main.main(args);
        return log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    /**
     * The first caller performs the RUN and later callers reuse its id; if no line starts with the
     * job id prefix, the AssertionError shows every logged line.
     */
    private static String submittedJobId() {
        if (jobId == null) {
            runLines = run("RTS28", "RUN", "-u", USER, "-p", PASSWORD, "-d", data.toString(), "-k", KEY,
                    "-s", "2025-01-01", "-e", "2025-12-31", "-f", "firm-1", "-c", "cofi-1");
            jobId = runLines.stream().filter(l -> l.startsWith(JOB_ID_LINE)).findFirst()
                    .orElseThrow(() -> new AssertionError(runLines)).substring(JOB_ID_LINE.length());
        }
        return jobId;
    }

    @Test
    void runUploadsTheCsvFilesAndSubmitsAJob() {
        submittedJobId();
        assertTrue(runLines.contains("trades.csv uploaded!"), runLines::toString);
        assertTrue(runLines.contains("venues.csv uploaded!"), runLines::toString);
        // The .txt file is reported as skipped rather than uploaded.
        assertTrue(runLines.contains("notes.txt skipped due to it is not csv"), runLines::toString);
    }

    @Test
    void queryPrintsTheJobState() {
        String id = submittedJobId();
        List<String> lines = run("RTS28", "QUERY", "-u", USER, "-p", PASSWORD, "-j", id);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Job status: ") && l.contains("\"jobState\":\"completed\"")),
                lines::toString);
    }

    @Test
    void getWritesTheReportWithTheUploadedFiles() throws IOException {
        String id = submittedJobId();
        Path reports = folder.resolve("reports");
        List<String> lines = run("RTS28", "GET", "-u", USER, "-p", PASSWORD, "-j", id, "-r", reports.toString(), "-k", KEY);
        assertTrue(lines.contains("Reports downloaded."), lines::toString);

        Map<String, String> entries = new HashMap<>();
        // Reads each entry in full into a map from entry name to its text.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(reports.resolve("Reports-" + id + ".zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Equal text shows the CSV survived the encrypted upload and the download with the same
        // key.
        assertEquals(Files.readString(data.resolve("trades.csv")), entries.get("trades.csv"));
        assertEquals(Files.readString(data.resolve("venues.csv")), entries.get("venues.csv"));
        // job.json is written with two-space indentation, hence the space after the colon; firm-1
        // comes from the -f option.
        assertTrue(entries.get("job.json").contains("\"legalEntityId\": \"firm-1\""), entries::toString);
    }

    @Test
    void wrongPasswordEndsInUnauthorized() {
        // The wrong password is refused at the token request, so job id 1 is never looked up.
        List<String> lines = run("RTS28", "QUERY", "-u", USER, "-p", "wrong", "-j", "1");
        assertTrue(lines.contains("Fail to run action: QUERY due to HTTP response failure: \"code=401, message=Unauthorized\". "
                + "Find more information in the log file."), lines::toString);
    }

    @Test
    void getFailsForAJobTheServiceDoesNotHoldOrWithAnotherKey() {
        List<String> lines = run("RTS28", "GET", "-u", USER, "-p", PASSWORD, "-j", "unknown", "-r", folder.toString(), "-k", KEY);
        assertTrue(lines.stream().anyMatch(l -> l.contains("HTTP response failure: \"code=404, message=Not Found\"")),
                lines::toString);

        // Reading the report with a key other than the one used at RUN must log a mismatched key.
        lines = run("RTS28", "GET", "-u", USER, "-p", PASSWORD, "-j", submittedJobId(), "-r", folder.toString(), "-k", "other");
        assertTrue(lines.stream().anyMatch(l -> l.contains("mismatched key")), lines::toString);
    }

    @Test
    void rts27WithOnlyTheSchemaFileUploadsNothingThatCounts() throws IOException {
        Path schemaOnly = Files.createDirectory(folder.resolve("schema-only"));
        // The folder holds only a non-CSV file, so nothing is uploaded and no job may be
        // submitted.
        Files.writeString(schemaOnly.resolve("rts27.schema"), "{}");
        List<String> lines = run("RTS27", "RUN", "-u", USER, "-p", PASSWORD, "-d", schemaOnly.toString(), "-k", KEY,
                "-s", "2025-01-01", "-e", "2025-12-31");
        assertTrue(lines.contains("No files uploaded! Failed to run job"), lines::toString);
        assertTrue(lines.stream().noneMatch(l -> l.startsWith(JOB_ID_LINE)), lines::toString);
    }
}
