/*
 * Checks S3FileTransfer's rule for which file names are uploaded, and that its client
 * configuration keeps HTTPS when a proxy is set.
 */
package com.draralin.analytics.reportingservice.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.Protocol;

import org.junit.jupiter.api.Test;

class S3FileTransferTest {

    @Test
    void uploadsOnlyCsvFilesAndColumnsMapping() {
        // Kept: a .csv name without spaces, and the exact name ColumnsMapping.
        assertFalse(S3FileTransfer.shouldSkip("trades.csv"));
        assertFalse(S3FileTransfer.shouldSkip("ColumnsMapping"));
        // Skipped: a space in the name, another extension, or .csv not at the end.
        assertTrue(S3FileTransfer.shouldSkip("my trades.csv"));
        assertTrue(S3FileTransfer.shouldSkip("notes.txt"));
        assertTrue(S3FileTransfer.shouldSkip("trades.csv.bak"));
    }

    // the test settings name a proxy: S3 is still reached over HTTPS, tunnelled through it
    @Test
    void talksToS3OverHttpsThroughTheProxy() {
        assertEquals(Protocol.HTTPS, S3FileTransfer.setProxy().getProtocol());
    }
}
