/*
 * Copies image entries from the folder named by Common.whatsAppFolderImage into
 * Common.ImageBackupfolder, listing only names that match Constant.imageFilter. Each start lists
 * the folder newest first. A single-thread executor pass then copies every entry that Repository
 * has not recorded by name and path, records successful copies, stores the listing size, and ends
 * with stopSelf(startId). After a new copy (result 1) it asks the media scanner to index the
 * backup copy unless the HIDEDATA preference is on. For result 2 it shows a toast on the main
 * thread.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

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

public class BackupImagesService extends Service {
    /**
     * Replaced on each start. The executor's pass iterates it, and uploadFile stores its size.
     */
    List<File> files = new ArrayList<>();
    SharedPref sharedPref;
    /**
     * One thread, so passes from repeated starts never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        sharedPref = new SharedPref(this);

        // Opened here and closed in onDestroy, which the stopSelf at the end of the latest start's
        // pass leads to.
        Repository.INSTANCE.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = "my_channel_01";
                // Low importance with sound, lights and vibration turned off keeps the required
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
                if (this.manager != null) {
                    this.manager.createNotificationChannel(channel);
                }

                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("")
                        .setDefaults(0)
                        .setSound(null)
                        .setContentText("").build();

                // Foreground notification id 100, with empty title and text.
                this.startForeground(100, notification);

            } catch (Exception e) {
                // A failure here is only printed, and the service keeps running without a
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

        files = getFilesNewestFirst(Common.whatsAppFolderImage.toString(), Constant.imageFilter);

        // Lifts StrictMode's checks on the main thread. The pass itself runs on this service's
        // executor, one start after another, so no copy blocks the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        executor.execute(() -> {
            for (File file : files) {
                // An empty list means this name and path are not recorded yet. Otherwise the entry
                // is skipped with a log line.
                List<BackupFileModel> trackedFile = Repository.INSTANCE.findFile(file.getName(), file.getPath());

                if (trackedFile.size() <= 0) {
                    uploadFile(file.getPath());
                } else {
                    Log.e("TAG", " No new files ");
                }

            }

            // stopSelf(startId) stops the service only if this is the newest start, so a pass from
            // an older start cannot end a newer one.
            stopSelf(startId);
        });
        return super.onStartCommand(intent, flags, startId);
    }

    public List<File> getFilesNewestFirst(String filePath, String[] imageFilter) {

        File dir = new File(filePath);
        // WildcardFileFilter keeps only names matching one of the patterns. The cast selects the
        // FileFilter overload of listFiles, because the filter is also a FilenameFilter.
        File[] files = dir.listFiles((FileFilter) new WildcardFileFilter(imageFilter));

        List<File> myFiles = new ArrayList<>();

        if (files != null && files.length > 0) {
            // Newest first: modification times 100, 300, 200 sort to 300, 200, 100. A null listing
            // (missing or unreadable folder) leaves the list empty.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            // Arrays.asList returns a fixed-size view of the sorted array.
            myFiles = Arrays.asList(files);
        }
        return myFiles;
    }

    private void uploadFile(String imagePath) {

        File thefile = new File(imagePath);
        int copy = Common.copyFile(thefile, Common.ImageBackupfolder);
        Log.e("TAG", "Copy " + copy);

        // Only a copy that is now in the backup folder (1 or 2) is recorded. After -1 or 0 a later
        // pass tries the file again.
        BackupFileModel model = new BackupFileModel();
        model.setPath(thefile.getPath());
        model.setName(thefile.getName());
        model.setUploaded(true);
        if (copy > 0)
            Repository.INSTANCE.saveTrackUploadedFile(model);


        // The whole listing's size, not the number copied, is rewritten after every new entry. For
        // example, 12 listed entries with 3 new ones store 12 three times.
        sharedPref.putLong(SharedPref.IMAGEFOLDERSIZE,files.size());

        // Results -1 and 0 do nothing more here. Result 1 scans the new copy, and result 2 shows
        // the toast.
        switch (copy) {
            case -1:
                break;
            case 0:
                break;
            case 1:
                refreshGallery(thefile);
                break;
            case 2:
                // The pass runs on the executor thread, which has no Looper, so the toast is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(this, "Already Downloaded", Toast.LENGTH_SHORT).show());
                break;
        }
        // The source is deleted only when this preference is on and the backup folder holds its
        // copy. The preference's default is false.
        if (copy > 0 && sharedPref.getBoolean(SharedPref.GALLERYDUPLICATION,false))
            thefile.delete();

    }

    private void refreshGallery(File file) {
        // HIDEDATA defaults to true, so scanning happens only after the preference has been set to
        // false.
        if (!sharedPref.getBoolean(SharedPref.HIDEDATA,true)) {
            // Scans the copy in the backup folder, while the log line prints the source path.
            File mediaFile = new File(Common.ImageBackupfolder, file.getName());
            Log.i("TAG", "Refreshing gallery : " + file.getPath());
            // Every copy is passed with MIME type image/jpeg and no completion callback.
            MediaScannerConnection.scanFile(this, new String[]{mediaFile.getPath()}, new String[]{"image/jpeg"}, null);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets a queued pass run to its end but refuses new tasks.
        executor.shutdown();
        Repository.INSTANCE.close();
        super.onDestroy();

    }
}
