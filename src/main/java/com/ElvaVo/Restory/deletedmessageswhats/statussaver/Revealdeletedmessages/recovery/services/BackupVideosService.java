/*
 * Copies video entries from the folder named by Common.whatsAppFolderVideo into
 * Common.VideoBackupfolder, listing only names that match Constant.videoFilter. Each start lists
 * the folder newest first. A single-thread executor pass then copies every entry that Repository
 * has not recorded by name and path, records successful copies, and stores the listing size. After
 * a new copy (result 1) the backup copy is handed to the media scanner unless the HIDEDATA
 * preference is on. The Repository opened in onCreate is closed in onDestroy.
 */
package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Common;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models.BackupFileModel;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models.Constant;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.SharedPref;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.database.Repository;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class BackupVideosService extends Service {
    /**
     * Replaced on each start. The executor's pass iterates it, and uploadFile stores its size.
     */
    List<File> files = new ArrayList<>();
    SharedPref sharedPref;
    /**
     * One thread, so passes from repeated starts run in turn rather than together.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        sharedPref = new SharedPref(this);
        // Must be opened before any pass uses Repository. onDestroy closes it again.
        Repository.INSTANCE.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = "my_channel_01";
                // Low importance with sound, lights and vibration turned off keeps the foreground
                // notification quiet.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_LOW);

                this.manager = this.getSystemService(NotificationManager.class);

                channel.enableLights(false);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setLightColor(Color.GRAY);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }

                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("")
                        .setDefaults(0)
                        .setSound(null)
                        .setContentText("").build();

                // Notification id 100, with empty title and text.
                this.startForeground(100, notification);

            } catch (Exception e) {
                // Only printed, so a failure leaves the service running without a foreground
                // notification.
                e.printStackTrace();

            }
        }

        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private NotificationManager manager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        files = getFilesNewestFirst(Common.whatsAppFolderVideo.toString(), Constant.videoFilter);

        // Lifts StrictMode's checks on the main thread. The pass itself runs on this service's
        // executor, one start after another, so no copy blocks the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        executor.execute(() -> {
            for (File file : files) {
                // An empty list means the name and path are not recorded yet. A match skips the
                // entry with a log line.
                List<BackupFileModel> trackedFile = Repository.INSTANCE.findFile(file.getName(), file.getPath());

                if (trackedFile.size() <= 0) {
                    uploadFile(file.getPath());
                } else {
                    Log.e("TAG", " No new files ");
                }

            }

            // Each start does a single pass, and the latest start's pass stops the service.
            // onDestroy then closes the repository.
            stopSelf(startId);
        });
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    public List<File> getFilesNewestFirst(String filePath, String[] videoFilter) {

        File dir = new File(filePath);
        // Only names matching one of the wildcard patterns are listed. The cast picks the
        // FileFilter overload, because WildcardFileFilter is also a FilenameFilter.
        File[] files = dir.listFiles((FileFilter) new WildcardFileFilter(videoFilter));

        List<File> myFiles = new ArrayList<>();

        if (files != null && files.length > 0) {
            // Newest first: modification times 100, 300, 200 sort to 300, 200, 100. A null listing
            // leaves an empty list.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            myFiles = Arrays.asList(files);
        }
        return myFiles;
    }

    private void uploadFile(String imagePath) {

        File thefile = new File(imagePath);
        int copy = Common.copyFile(thefile, Common.VideoBackupfolder);
        Log.e("TAG", "Copy " + copy);

        // Saved only when the backup folder holds the copy (1 or 2), so a failed copy is attempted
        // again on a later pass.
        BackupFileModel model = new BackupFileModel();
        model.setPath(thefile.getPath());
        model.setName(thefile.getName());
        model.setUploaded(true);
        if (copy > 0)
            Repository.INSTANCE.saveTrackUploadedFile(model);

        // The whole listing's size is rewritten after each new entry, not the number copied. For
        // example, 12 entries with 3 new ones store 12 three times.
        sharedPref.putLong(SharedPref.VIDEOFOLDERSIZE, files.size());

        // Only result 1 triggers a scan. Results -1, 0 and 2 do nothing more here.
        switch (copy) {
            case -1:
                break;
            case 0:
                break;
            case 1:
                refreshGallery(thefile);
                break;
            case 2:
                break;
        }

        // The source is deleted only when this preference, which defaults to false, is on and the
        // backup folder holds the copy.
        if (copy > 0 && sharedPref.getBoolean(SharedPref.GALLERYDUPLICATION, false))
            thefile.delete();

    }


    private void refreshGallery(File file) {
        // HIDEDATA defaults to true, so scanning happens only once the preference is set to false.
        if (!sharedPref.getBoolean(SharedPref.HIDEDATA, true)) {
            // Scans the copy in the backup folder, while the log line prints the source path.
            File mediaFile = new File(Common.VideoBackupfolder, file.getName());
            Log.i("TAG", "Refreshing gallery : " + file.getPath());
            // Every copy is passed as video/mp4, with no completion callback.
            MediaScannerConnection.scanFile(this, new String[]{mediaFile.getPath()}, new String[]{"video/mp4"}, null);
        }
    }


    @Override
    public void onDestroy() {
        // shutdown lets a queued pass finish but accepts no new tasks.
        executor.shutdown();
        Repository.INSTANCE.close();
        super.onDestroy();

    }
}
