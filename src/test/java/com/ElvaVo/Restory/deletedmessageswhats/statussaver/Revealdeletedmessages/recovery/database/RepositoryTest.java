/*
 * Saves one record, closes the repository, then looks the record up, checking that a match needs
 * both name and path to agree and that lookups still work after a close.
 */
package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.database;

import static org.junit.Assert.assertEquals;

import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models.BackupFileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    @Test
    public void findFileNeedsBothNameAndPath() {
        // init closes any helper left from before and opens a new one on the test application.
        Repository.INSTANCE.init(RuntimeEnvironment.getApplication());
        BackupFileModel model = new BackupFileModel();
        model.setName("a.jpg");
        model.setPath("/media/a.jpg");
        model.setUploaded(true);
        Repository.INSTANCE.saveTrackUploadedFile(model);
        // Another service's close comes before these lookups.
        Repository.INSTANCE.close();

        // The closed helper reopens the database here; the next two lookups change only the path,
        // then only the name, and each must find nothing.
        assertEquals(1, Repository.INSTANCE.findFile("a.jpg", "/media/a.jpg").size());
        assertEquals(0, Repository.INSTANCE.findFile("a.jpg", "/other/a.jpg").size());
        assertEquals(0, Repository.INSTANCE.findFile("b.jpg", "/media/a.jpg").size());
        Repository.INSTANCE.close();
    }
}
