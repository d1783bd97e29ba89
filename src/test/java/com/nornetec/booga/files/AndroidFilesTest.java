/*
 * Checks AndroidFiles against real files under the Robolectric external storage directory. Paths
 * given to external resolve under that root, paths given to absolute resolve as written, list
 * filters children by suffix, and deleteDirectory removes a folder with its contents.
 */
package com.nornetec.booga.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.nornetec.booga.files.impl.AndroidFiles;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidFilesTest {

    private final AndroidFiles files = new AndroidFiles(RuntimeEnvironment.getApplication().getAssets());

    @Test
    public void externalPathsLieUnderExternalStorageAndAbsoluteOnesAsGiven() throws Exception {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/pkg");
        // The obb folder is new to this test, so mkdirs must create it.
        assertTrue(obbDir.mkdirs());
        Files.write("main".getBytes(StandardCharsets.UTF_8), new File(obbDir, "main.1.obb"));
        Files.write("keep".getBytes(StandardCharsets.UTF_8), new File(obbDir, "notes.txt"));

        // The leading and trailing slashes still resolve to the folder created above.
        FileHandle dir = files.external("/Android/obb/pkg/");
        // Only main.1.obb matches the obb suffix; notes.txt is left out.
        FileHandle[] obbFiles = dir.list("obb");
        assertEquals(1, obbFiles.length);
        assertEquals("main", obbFiles[0].readString("UTF-8"));
        assertEquals("keep", files.absolute(obbDir.getPath()).child("notes.txt").readString("UTF-8"));

        // Removes the folder together with both files in it.
        assertTrue(dir.deleteDirectory());
        assertFalse(obbDir.exists());
    }
}
