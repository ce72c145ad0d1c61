/*
 * Copies the entries of the folder named by Common.whatsAppFolderAudio into
 * Common.AudiobackUpfolder. onCreate opens the shared Repository and, on Android O and later, puts
 * the service in the foreground. Each onStartCommand lists the folder newest first into the files
 * field and queues one pass on a single-thread executor. The pass asks Repository whether each
 * entry is already recorded by name and path, hands only unrecorded ones to uploadFile, and then
 * calls stopSelf(startId). onDestroy shuts the executor down and closes the Repository, so a later
 * start goes through onCreate again.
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

public class BackupAudioService extends Service {
    /**
     * Holds the latest listing. The queued pass iterates it, and uploadFile stores its size.
     */
    List<File> files = new ArrayList<>();
    SharedPref sharedPref;
    /**
     * A single thread, so passes queued by repeated starts run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    @Override
    public void onCreate() {
        sharedPref = new SharedPref(this);

        Repository.INSTANCE.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = "my_channel_01";
                // Low importance with lights, sound and vibration turned off keeps the foreground
                // notification quiet.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_LOW);

                manager = getSystemService(NotificationManager.class);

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

                // Puts the service in the foreground with id 100 and the notification built above,
                // whose title and text are empty.
                startForeground(100, notification);

            } catch (Exception e) {
                // Any exception here is only printed, and the service carries on without a
                // foreground notification.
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

        files = getFilesNewestFirst(Common.whatsAppFolderAudio.toString());

        // Lifts StrictMode's checks on the main thread. The pass itself runs on this service's
        // executor, one start after another, so no copy blocks the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        executor.execute(() -> {
            for (File file : files) {
                // An empty result means this name and path have not been recorded yet. A non-empty
                // one skips the entry with only a log line.
                List<BackupFileModel> trackedFile = Repository.INSTANCE.findFile(file.getName(), file.getPath());

                if (trackedFile.size() <= 0) {
                    uploadFile(file.getPath());
                } else {
                    Log.e("TAG", " No new files ");
                }

            }

            // stopSelf(startId) stops the service only if no newer start has arrived, so an
            // earlier pass finishing does not cut off a later one.
            stopSelf(startId);
        });
        return super.onStartCommand(intent, flags, startId);
    }

    public List<File> getFilesNewestFirst(String filePath) {

        File dir = new File(filePath);
        // There is no filter here, so subfolders are listed too and go to copyFile like files.
        File[] files = dir.listFiles();

        List<File> myFiles = new ArrayList<>();

        if (files != null && files.length > 0) {
            // LASTMODIFIED_REVERSE puts the newest first: entries modified at times 100, 300 and
            // 200 come out as 300, 200, 100. A missing or unreadable folder makes listFiles return
            // null, which gives an empty list, so the pass only stops.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            // Arrays.asList wraps the sorted array as a fixed-size list.
            myFiles = Arrays.asList(files);
        }
        return myFiles;
    }

    private void uploadFile(String imagePath) {

        File thefile = new File(imagePath);
        int copy = Common.copyFile(thefile, Common.AudiobackUpfolder);
        Log.e("TAG", "Copy " + copy);

        // The record is saved only when the backup folder holds the copy (1 or 2), so a failed copy
        // is tried again on a later pass.
        BackupFileModel model = new BackupFileModel();
        model.setPath(thefile.getPath());
        model.setName(thefile.getName());
        model.setUploaded(true);
        if (copy > 0)
            Repository.INSTANCE.saveTrackUploadedFile(model);


        // Stores the size of the whole listing, not the number copied, and writes it again after
        // each new entry. With 12 entries of which 3 are new, 12 is written three times. If
        // nothing is new, nothing is written on this pass.
        sharedPref.putLong(SharedPref.AUDIOFOLDERSIZE,files.size());

        // When the preference is on, the source is removed once the backup folder holds its copy.
        // With the default of false, it stays.
        if (copy > 0 && sharedPref.getBoolean(SharedPref.GALLERYDUPLICATION,false))
            thefile.delete();

    }

    @Override
    public void onDestroy() {
        // shutdown lets an already queued pass finish but accepts no new tasks.
        executor.shutdown();
        Repository.INSTANCE.close();
        super.onDestroy();

    }
}
