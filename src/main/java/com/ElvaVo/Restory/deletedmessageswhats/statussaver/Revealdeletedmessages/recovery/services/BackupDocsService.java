package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Common;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models.BackupFileModel;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.SharedPref;
import com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.database.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class BackupDocsService extends Service {
    List<File> files = new ArrayList<>();
    SharedPref sharedPref;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private NotificationManager manager;

    @Override
    public void onCreate() {
        sharedPref = new SharedPref(this);
        // Opened here and closed in onDestroy. Every lookup and save in this service happens
        // between those two points.
        Repository.INSTANCE.init(this);
        // From API 26 the service posts a silent notification and goes to the foreground under id
        // 100, on the channel id shared with the other backup services. A failure is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = "my_channel_01";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_LOW);

                this.manager = this.getSystemService(NotificationManager.class);

                channel.enableLights(false);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setLightColor(Color.GRAY);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (this.manager != null) {
                    this.manager.createNotificationChannel(channel);
                }

                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("")
                        .setDefaults(0)
                        .setSound(null)
                        .setContentText("").build();

                this.startForeground(100, notification);

            } catch (Exception e) {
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


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Rebuilt on every start. uploadFile reads its size.
        files = getFilesNewestFirst(Common.whatsAppFolderDocs.toString());

        // Lifts StrictMode's checks on the main thread. The pass itself runs on this service's
        // executor, one start after another, so no copy blocks the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        executor.execute(() -> {
            for (File file : files) {
                List<BackupFileModel> trackedFile = Repository.INSTANCE.findFile(file.getName(), file.getPath());

                // A file is new only when no stored record matches both its name and its path.
                if (trackedFile.size() <= 0) {
                    uploadFile(file.getPath());
                } else {
                    Log.e("TAG", " No new files ");
                }

            }

            // One pass per start. After the latest start's pass, onDestroy closes the repository,
            // so any later start reopens it in onCreate.
            stopSelf(startId);
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns every entry, sorted newest first, not just the newest one. When the folder is
     * missing or unreadable, listFiles returns null and the result is an empty list.
     */
    public List<File> getFilesNewestFirst(String filePath) {

        File dir = new File(filePath);
        // This listing is unfiltered, so subfolders are returned as well and reach copyFile.
        File[] files = dir.listFiles();

        List<File> myFiles = new ArrayList<>();

        if (files != null && files.length > 0) {
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            myFiles = Arrays.asList(files);
        }
        return myFiles;
    }

    private void uploadFile(String imagePath) {

        File thefile = new File(imagePath);
        int copy = Common.copyFile(thefile, Common.Docbackupfolder);
        Log.e("TAG", "Copy " + copy);

        // The file is recorded only when the backup folder holds its copy (1 or 2), so a failed
        // copy is retried on a later pass.
        BackupFileModel model = new BackupFileModel();
        model.setPath(thefile.getPath());
        model.setName(thefile.getName());
        model.setUploaded(true);
        if (copy > 0)
            Repository.INSTANCE.saveTrackUploadedFile(model);

        // Stores the entry count of the current listing, not a byte size. For example, 25 listed
        // entries store 25, however many of them were new.
        sharedPref.putLong(SharedPref.DOCFOLDERSIZE, files.size());

        // Deletes the source only when this preference is on and the backup folder holds its copy.
        // The preference's default is false.
        if (copy > 0 && sharedPref.getBoolean(SharedPref.GALLERYDUPLICATION, false))
            thefile.delete();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        Repository.INSTANCE.close();
        super.onDestroy();

    }
}
