/*
 * Walks one source file through Common.copyFile on a temporary folder so that each of its four
 * return codes shows up once: a first copy, a repeat, a directory as source and a plain file
 * blocking the backup folder.
 */
package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void copyFileReturnsWhatHappened() throws Exception {
        File source = temporaryFolder.newFile("a.jpg");
        FileUtils.writeStringToFile(source, "image", StandardCharsets.UTF_8);
        // backup is left uncreated, so the first call also covers the case where copyFile must
        // make the folder.
        File backup = new File(temporaryFolder.getRoot(), "backup");

        assertEquals(1, Common.copyFile(source, backup));
        assertEquals("image", FileUtils.readFileToString(new File(backup, "a.jpg"), StandardCharsets.UTF_8));
        // The name now exists in backup, so the check before copying returns 2.
        assertEquals(2, Common.copyFile(source, backup));
        // A directory fails isFile, so the result is 0 whatever the backup folder holds.
        assertEquals(0, Common.copyFile(temporaryFolder.newFolder("sub"), backup));
        // A plain file used as the backup folder cannot take a child, so FileUtils throws
        // IOException and the code is -1.
        assertEquals(-1, Common.copyFile(source, temporaryFolder.newFile("not a folder")));
    }
}
