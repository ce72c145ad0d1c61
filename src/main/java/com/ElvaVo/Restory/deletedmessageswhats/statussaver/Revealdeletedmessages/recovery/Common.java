package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery;

import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The messenger's media folders that the backup services read, the app's backup folders they copy
 * into, and the copy itself.
 */
public class Common {
    private static final File whatsAppMedia =
            new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");

    public static final File whatsAppFolderImage = new File(whatsAppMedia, "WhatsApp Images");
    public static final File whatsAppFolderVideo = new File(whatsAppMedia, "WhatsApp Video");
    public static final File whatsAppFolderAudio = new File(whatsAppMedia, "WhatsApp Audio");
    public static final File whatsAppFolderDocs = new File(whatsAppMedia, "WhatsApp Documents");
    public static final File whatsAppFolderStatus = new File(whatsAppMedia, ".Statuses");

    public static final File folder = new File(Environment.getExternalStorageDirectory(), "Recovery");

    public static final File ImageBackupfolder = new File(folder, "Images");
    public static final File VideoBackupfolder = new File(folder, "Videos");
    public static final File AudiobackUpfolder = new File(folder, "Audio");
    public static final File Docbackupfolder = new File(folder, "Documents");
    public static final File Statusbackupfolder = new File(folder, "Statuses");

    /**
     * Copies the source into a file of the same name in the backup folder, which is made when
     * missing. Returns 1 when copied, 2 when that name is already backed up, 0 when the source is
     * no file and -1 when the copy fails.
     */
    public static int copyFile(File source, File backupFolder) {
        if (!source.isFile()) {
            return 0;
        }
        File backup = new File(backupFolder, source.getName());
        if (backup.exists()) {
            return 2;
        }
        try {
            FileUtils.copyFile(source, backup);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
