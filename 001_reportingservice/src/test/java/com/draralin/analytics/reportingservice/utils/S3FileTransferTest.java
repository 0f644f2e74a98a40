package com.draralin.analytics.reportingservice.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class S3FileTransferTest {

    @Test
    void uploadsOnlyCsvFilesAndColumnsMapping() {
        assertFalse(S3FileTransfer.shouldSkip("trades.csv"));
        assertFalse(S3FileTransfer.shouldSkip("ColumnsMapping"));
        assertTrue(S3FileTransfer.shouldSkip("my trades.csv"));
        assertTrue(S3FileTransfer.shouldSkip("notes.txt"));
        assertTrue(S3FileTransfer.shouldSkip("trades.csv.bak"));
    }
}
