/*
 * Runs each of the five backup services under Robolectric with real files on emulated external
 * storage, and checks what a pass leaves: the copies, the stored count, records that stop a repeat
 * copy, source deletion, the toast, media scans and a retry after failure. A pass runs off the
 * main thread, so every check first waits for the service to stop itself and then drains the main
 * looper.
 */
package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Common;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.SharedPref;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.database.Repository;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BackupServicesTest {
    /**
     * The same default preferences SharedPref wraps, used to seed switches and read the stored
     * counts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Clears the backup root and the whole media folder, so files from an earlier test are neither
     * new nor already backed up.
     */
    @Before
    public void clearFolders() throws IOException {
        FileUtils.deleteDirectory(Common.folder);
        FileUtils.deleteDirectory(Common.whatsAppFolderImage.getParentFile());
    }

    /**
     * Each file's content is its own name, which keeps the copies non-empty and easy to tell
     * apart.
     */
    private static void write(File folder, String... names) throws IOException {
        for (String name : names) {
            FileUtils.writeStringToFile(new File(folder, name), name, StandardCharsets.UTF_8);
        }
    }

    /** Each service with its source folder, its backup folder and a name that it backs up. */
    private static Object[][] services() {
        // Index 0 is the service class, 1 its source folder, 2 its backup folder and 3 a file
        // name, as the two looping tests read them.
        return new Object[][]{
                {BackupImagesService.class, Common.whatsAppFolderImage, Common.ImageBackupfolder, "a.jpg"},
                {BackupVideosService.class, Common.whatsAppFolderVideo, Common.VideoBackupfolder, "a.mp4"},
                {BackupAudioService.class, Common.whatsAppFolderAudio, Common.AudiobackUpfolder, "a.opus"},
                {BackupDocsService.class, Common.whatsAppFolderDocs, Common.Docbackupfolder, "a.pdf"},
                {BackupStatusService.class, Common.whatsAppFolderStatus, Common.Statusbackupfolder, "a.jpg"}};
    }

    /**
     * Flags 0 and start id 1; awaitPass then expects stopSelf to have been called with that same
     * id.
     */
    private ServiceController<? extends Service> start(Class<? extends Service> serviceClass) {
        return Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().startCommand(0, 1);
    }

    /** Waits for the pass on the service's own thread, then runs what it posted to the main thread. */
    private static ShadowService awaitPass(ServiceController<? extends Service> controller) throws Exception {
        ShadowService service = shadowOf(controller.get());
        // Polls every 10 ms for at most 1000 rounds, about ten seconds, then goes on to the
        // asserts even if the service has not stopped.
        for (int i = 0; i < 1000 && !service.isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Work the pass posted to the main thread, such as toasts, runs only when the paused main
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getStopSelfId());
        return service;
    }

    /** Starts the declared service as Android does, then destroys it as its stopSelf leads to. */
    private void pass(Class<? extends Service> serviceClass) throws Exception {
        // getServiceInfo throws when the service is not declared in the manifest, so an undeclared
        // service fails at this line.
        app.getPackageManager().getServiceInfo(new ComponentName(app, serviceClass), 0);
        ServiceController<? extends Service> controller = start(serviceClass);
        ShadowService service = awaitPass(controller);
        // Every service is expected to run in the foreground with notification id 100 on channel
        // my_channel_01.
        assertEquals(100, service.getLastForegroundNotificationId());
        assertEquals("my_channel_01", service.getLastForegroundNotification().getChannelId());
        controller.destroy();
    }

    private void assertBacksUp(Class<? extends Service> serviceClass, File source, File backup, String key,
                               String[] written, String... copied) throws Exception {
        write(source, written);
        pass(serviceClass);
        // list returns null when the folder was never made, so a pass that copies nothing fails at
        // the sort instead of matching an empty array.
        String[] copies = backup.list();
        Arrays.sort(copies);
        assertArrayEquals(copied, copies);
        // The count stored under the key must equal the number of copies; for images, c.txt is
        // written but not counted, giving 2.
        assertEquals(copied.length, preferences.getLong(key, -1));

        // The records, not the copies, keep the second pass from copying again.
        FileUtils.cleanDirectory(backup);
        pass(serviceClass);
        assertEquals(0, backup.list().length);
    }

    @Test
    public void imagesServiceBacksUpNewImages() throws Exception {
        // Only the jpg and png match the image filters in Constant, so c.txt stays behind.
        assertBacksUp(BackupImagesService.class, Common.whatsAppFolderImage, Common.ImageBackupfolder,
                SharedPref.IMAGEFOLDERSIZE, new String[]{"a.jpg", "b.png", "c.txt"}, "a.jpg", "b.png");
    }

    @Test
    public void videosServiceBacksUpNewVideos() throws Exception {
        assertBacksUp(BackupVideosService.class, Common.whatsAppFolderVideo, Common.VideoBackupfolder,
                SharedPref.VIDEOFOLDERSIZE, new String[]{"a.mp4", "b.jpg"}, "a.mp4");
    }

    @Test
    public void audioServiceBacksUpNewAudio() throws Exception {
        // Both audio files are expected to be copied, whatever their extension.
        assertBacksUp(BackupAudioService.class, Common.whatsAppFolderAudio, Common.AudiobackUpfolder,
                SharedPref.AUDIOFOLDERSIZE, new String[]{"a.opus", "b.mp3"}, "a.opus", "b.mp3");
    }

    @Test
    public void docsServiceBacksUpNewDocuments() throws Exception {
        assertBacksUp(BackupDocsService.class, Common.whatsAppFolderDocs, Common.Docbackupfolder,
                SharedPref.DOCFOLDERSIZE, new String[]{"a.pdf"}, "a.pdf");
    }

    @Test
    public void statusServiceBacksUpNewStatuses() throws Exception {
        // The status service is expected to copy images and videos alike from the hidden .Statuses
        // folder.
        assertBacksUp(BackupStatusService.class, Common.whatsAppFolderStatus, Common.Statusbackupfolder,
                SharedPref.STATUSFOLDERSIZE, new String[]{"a.jpg", "b.mp4"}, "a.jpg", "b.mp4");
    }

    @Test
    public void galleryDuplicationDeletesTheSource() throws Exception {
        // commit writes synchronously, so the switch is on before the service reads it.
        preferences.edit().putBoolean(SharedPref.GALLERYDUPLICATION, true).commit();
        write(Common.whatsAppFolderDocs, "a.pdf");
        pass(BackupDocsService.class);
        assertFalse(new File(Common.whatsAppFolderDocs, "a.pdf").exists());
        assertTrue(new File(Common.Docbackupfolder, "a.pdf").exists());
    }

    @Test
    public void imageAlreadyBackedUpShowsAlreadyDownloaded() throws Exception {
        write(Common.whatsAppFolderImage, "a.jpg");
        // A file of the same name already in the backup folder makes copyFile return 2, which the
        // pass is expected to report with this toast.
        write(Common.ImageBackupfolder, "a.jpg");
        pass(BackupImagesService.class);
        assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingSourceFolderCopiesNothing() throws Exception {
        // Setup deleted the media folder, so the status service finds no source and must not even
        // create its backup folder.
        pass(BackupStatusService.class);
        assertFalse(Common.Statusbackupfolder.exists());
    }

    @Test
    public void galleryIsRefreshedWithTheCopyOnlyWhenDataIsNotHidden() throws Exception {
        write(Common.whatsAppFolderImage, "a.jpg");
        write(Common.whatsAppFolderVideo, "a.mp4");
        pass(BackupImagesService.class);
        pass(BackupVideosService.class);
        // HIDEDATA is unset here and no scan is expected, so an absent value must count as hiding
        // data.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // With data shown, only the new b files are scanned; the a files are already recorded, so
        // they are neither copied nor scanned again.
        preferences.edit().putBoolean(SharedPref.HIDEDATA, false).commit();
        write(Common.whatsAppFolderImage, "b.jpg");
        write(Common.whatsAppFolderVideo, "b.mp4");
        pass(BackupImagesService.class);
        pass(BackupVideosService.class);
        assertEquals(new HashSet<>(Arrays.asList(new File(Common.ImageBackupfolder, "b.jpg").getPath(),
                new File(Common.VideoBackupfolder, "b.mp4").getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedCopyKeepsTheSourceAndIsTriedAgain() throws Exception {
        // The switch is on so the loop can show that a failed copy keeps its source while the
        // later good copy removes it.
        preferences.edit().putBoolean(SharedPref.GALLERYDUPLICATION, true).commit();
        for (Object[] job : services()) {
            File source = new File((File) job[1], (String) job[3]);
            File backup = (File) job[2];
            // A file where the backup folder belongs makes the copy fail.
            write(backup.getParentFile(), backup.getName());
            write(source.getParentFile(), source.getName());
            pass((Class<? extends Service>) job[0]);
            // The failed copy must neither delete the source nor be recorded, or the retry below
            // would skip it.
            assertTrue(source.exists());

            // Removing the blocking file lets the next pass create the folder, copy, and then
            // delete the source.
            assertTrue(backup.delete());
            pass((Class<? extends Service>) job[0]);
            assertTrue(new File(backup, source.getName()).exists());
            assertFalse(source.exists());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void passRunsOffTheMainThread() throws Exception {
        for (Object[] job : services()) {
            write((File) job[1], (String) job[3]);
            ServiceController<? extends Service> controller;
            // The pass waits for the repository that this thread holds, so only startCommand returns.
            synchronized (Repository.INSTANCE) {
                controller = start((Class<? extends Service>) job[0]);
                // startCommand has returned while the pass is still blocked, showing the copy does
                // not run on the calling thread.
                assertFalse(shadowOf(controller.get()).isStoppedBySelf());
                assertFalse(new File((File) job[2], (String) job[3]).exists());
            }
            // Leaving the synchronized block frees the repository, so the pass can finish and stop
            // itself.
            awaitPass(controller);
            assertTrue(new File((File) job[2], (String) job[3]).exists());
            controller.destroy();
        }
    }
}
