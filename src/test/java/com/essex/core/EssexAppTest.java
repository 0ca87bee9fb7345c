/*
 * Unit tests for the EssexApp helpers and for EssexSettings; files go to a JUnit temporary folder.
 */
package com.essex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EssexAppTest {
    @TempDir
    Path dir;

    @Test
    void extensionIsNullOnlyWithoutADot() {
        // Dots in folder names and earlier in the file name don't count; only the last dot of the
        // file name does.
        assertEquals("xlsx", EssexApp.getExtension("/a.b/Report.2024.xlsx"));
        assertNull(EssexApp.getExtension("/a.b/Merged"));
    }

    @Test
    void versionsCompareNumberByNumber() {
        // Numbers compare as numbers, so 10 beats 9, where comparing strings would give the
        // reverse.
        assertTrue(EssexApp.compareVersions("1.10", "1.9") > 0);
        assertTrue(EssexApp.compareVersions("1.0.0", "1.0.1") < 0);
        // The missing third number counts as 0.
        assertEquals(0, EssexApp.compareVersions("1.0", "1.0.0"));
    }

    @Test
    void settingsAreKeptAcrossARestart() {
        File file = dir.resolve("settings.properties").toFile();
        // true is stored as "true" and read back from the file by a second instance, as after a
        // restart.
        new EssexSettings(file).set("neverCheckUpdateOnStart", true);

        EssexSettings again = new EssexSettings(file);
        assertEquals(Boolean.TRUE, again.getBoolean("neverCheckUpdateOnStart"));
        assertNull(again.getBoolean("save_path"));
    }

    @Test
    void fileIsLockedOnlyWhileItExistsAndIsHeld() throws Exception {
        File file = dir.resolve("merged.xlsx").toFile();
        assertFalse(EssexApp.isFileLocked(file));

        Files.writeString(file.toPath(), "x");
        assertFalse(EssexApp.isFileLocked(file));
        // Inside one JVM, tryLock on a file the test already holds throws
        // OverlappingFileLockException, which isFileLocked catches and reports as locked.
        try (RandomAccessFile access = new RandomAccessFile(file, "rw"); FileLock lock = access.getChannel().lock()) {
            assertTrue(EssexApp.isFileLocked(file));
        }
    }
}
