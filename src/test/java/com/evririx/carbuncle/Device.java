/*
 * Sets up the device that the Robolectric tests run on, as static helpers with no state of their
 * own. mount has to come before launch, because the activity reads the storage folder, the
 * permissions and the media player setup at start. After any action that lists files or loads
 * media, settle waits for the AsyncTask work and runs what it posted to the main looper. copy and
 * field give the tests media files and access to private fields.
 */
package com.evririx.carbuncle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's part under Robolectric: the device that the start and the tests set up. */
final class Device {
    private Device() {
    }

    /**
     * Mounts external storage at the folder, grants the storage permissions, sizes the storage;
     * the player takes every source as a 60 s video whose seeks take 10 ms.
     */
    static void mount(File storage, long megabytes) {
        // Every source reports a 60,000 ms length, which is why the tests play up to 60 s and show
        // 00:01:00 as an end time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setSeekDelay(10));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Blocks of 4096 bytes: 1024 MB gives 268,435,456 / 4096 = 262,144 blocks, with half of
        // them free and available. The cast to int limits the size to what fits in an int block
        // count.
        int blocks = (int) (megabytes * 1024 * 1024 / 4096);
        ShadowStatFs.registerStats(storage, blocks, blocks / 2, blocks / 2);
    }

    /** Builds MainFreeActivity as the launcher does, or with the given intent. */
    static ActivityController<MainFreeActivity> launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MainFreeActivity.class);
        // setup drives the activity through create, start, resume and visible, so the list build
        // and the permission check have already begun when this returns.
        return Robolectric.buildActivity(MainFreeActivity.class, intent).setup();
    }

    /** Lets the background tasks finish and their results reach the main looper. */
    static void settle() throws InterruptedException {
        // The serial executor runs tasks in order, so a latch task that has run means every
        // earlier task has finished. Idling the main looper then delivers their results. The four
        // rounds cover results that start further tasks; each wait gives up after 20 s.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Copies a media file of src/test/resources/media into the folder. */
    static File copy(String name, File dir) throws Exception {
        File file = new File(dir, name);
        try (InputStream in = Device.class.getResourceAsStream("/media/" + name)) {
            // REPLACE_EXISTING lets a test copy the same file again into a folder that already
            // holds it.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Reads a private field of the activity (MainFreeActivity's, else FileBrowser's). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field;
        try {
            // getDeclaredField sees only the fields declared by that exact class, so a name not
            // found there is looked up in FileBrowser. The owner must be an instance of whichever
            // class declares the field.
            field = MainFreeActivity.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            field = FileBrowser.class.getDeclaredField(name);
        }
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
