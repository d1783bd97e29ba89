/*
 * Checks that FileUtils.move merges a directory tree into a target directory that already exists,
 * instead of replacing it.
 */
package com.nornetec.booga.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void moveMergesATreeIntoAnExistingDirectory() throws Exception {
        File legacy = folder.newFolder("legacy", "dlc", "pack");
        Files.write("data".getBytes(StandardCharsets.UTF_8), new File(legacy, "chunk.bin"));
        File target = folder.newFolder("external", "dlc");
        Files.write("old".getBytes(StandardCharsets.UTF_8), new File(target, "other.bin"));

        // Moving legacy/dlc onto external/dlc adds the pack subtree beside the target's own
        // other.bin, keeps that file and removes the source; the third argument is passed as null.
        assertTrue(FileUtils.move(new File(folder.getRoot(), "legacy/dlc"), target, null));

        assertEquals("data", Files.asCharSource(new File(target, "pack/chunk.bin"), StandardCharsets.UTF_8).read());
        assertTrue(new File(target, "other.bin").exists());
        assertFalse(new File(folder.getRoot(), "legacy/dlc").exists());
    }
}
