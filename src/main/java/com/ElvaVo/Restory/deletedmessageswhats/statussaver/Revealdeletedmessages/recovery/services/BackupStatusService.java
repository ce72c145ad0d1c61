/*
 * Copies every entry of the folder named by Common.whatsAppFolderStatus into
 * Common.Statusbackupfolder. onCreate opens the shared Repository and, on Android O and later,
 * starts the service in the foreground. Each onStartCommand lists the folder newest first into the
 * files field and queues a pass on a single-thread executor. The pass copies the entries
 * Repository has not recorded by name and path, records successful copies, stores the listing
 * size, and then calls stopSelf(startId). onDestroy shuts the executor down and closes the
 * Repository.
 */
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

public class BackupStatusService extends Service {
    /**
     * Set on each start. The queued pass iterates it, and uploadFile stores its size.
     */
    List<File> files = new ArrayList<>();
    private NotificationManager manager;

    SharedPref sharedPref;
    /**
     * Single thread: passes queued by repeated starts run one at a time, in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    @Override
    public void onCreate() {
        sharedPref = new SharedPref(this);

        // Opened here and closed in onDestroy, so each create and destroy cycle pairs one init
        // with one close.
        Repository.INSTANCE.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = "my_channel_01";
                // Low importance with sound, lights and vibration off keeps the foreground
                // notification silent.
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

                // Foreground with id 100 and a notification whose title and text are empty.
                this.startForeground(100, notification);

            } catch (Exception e) {
                // Exceptions are only printed, and the service continues without a foreground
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


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        files = getFilesNewestFirst(Common.whatsAppFolderStatus.toString());

        // Lifts StrictMode's checks on the main thread. The pass itself runs on this service's
        // executor, one start after another, so no copy blocks the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        executor.execute(() -> {
            for (File file : files) {
                // Lookup by both name and path. An empty result marks the entry as new, and any
                // match skips it with a log line.
                List<BackupFileModel> trackedFile = Repository.INSTANCE.findFile(file.getName(), file.getPath());

                if (trackedFile.size() <= 0) {
                    uploadFile(file.getPath());
                } else {
                    Log.e("TAG", " No new files ");
                }

            }

            // Stops the service only if startId is the newest start, so an older pass cannot end a
            // newer one.
            stopSelf(startId);
        });
        return super.onStartCommand(intent, flags, startId);
    }

    public List<File> getFilesNewestFirst(String filePath) {

        File dir = new File(filePath);
        // No filter, so subfolders are listed as well and are passed to copyFile like files.
        File[] files = dir.listFiles();

        List<File> myFiles = new ArrayList<>();

        if (files != null && files.length > 0) {
            // Newest first: times 100, 300, 200 become 300, 200, 100. A null listing gives an
            // empty fixed-size list, and the pass does nothing but stop.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            myFiles = Arrays.asList(files);
        }
        return myFiles;
    }

    private void uploadFile(String imagePath) {

        File thefile = new File(imagePath);
        int copy = Common.copyFile(thefile, Common.Statusbackupfolder);
        Log.e("TAG", "Copy " + copy);

        BackupFileModel model = new BackupFileModel();
        model.setPath(thefile.getPath());
        model.setName(thefile.getName());
        model.setUploaded(true);
        // Only results 1 and 2 are recorded, so after -1 or 0 the entry stays unrecorded and is
        // tried again on the next pass.
        if (copy > 0)
            Repository.INSTANCE.saveTrackUploadedFile(model);

        // Stores the size of the full listing, not of what was copied, once per new entry. For
        // example, 12 entries with 3 new ones write 12 three times.
        sharedPref.putLong(SharedPref.STATUSFOLDERSIZE,files.size());

        // The source is removed only if the copy is in the backup folder and GALLERYDUPLICATION,
        // defaulting to false, is on.
        if (copy > 0 && sharedPref.getBoolean(SharedPref.GALLERYDUPLICATION,false))
            thefile.delete();
    }

    @Override
    public void onDestroy() {
        // shutdown lets a queued pass finish but accepts no new work.
        executor.shutdown();
        Repository.INSTANCE.close();

        super.onDestroy();

    }
}
