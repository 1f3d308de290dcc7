/*
 * Robolectric tests for thumbnail generation, the settings screen and the help views, reusing the
 * Device helpers and PlayerTest's static play, idle, key and player. Thumbnails are read from a
 * per-app folder under the mounted root whose layout mirrors the video's absolute path. Frames
 * come from ShadowMediaMetadataRetriever, which only serves the metadata and frames registered
 * beforehand. The settings test reaches CarbunclePreference through the intent the browser menu
 * starts, so the screen is built from that intent.
 */
package com.evririx.carbuncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;

/** Thumbnails, the settings screen and help. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The video's absolute path, which starts with a slash, is appended to the thumbnail folder
     * and .jpg added; /r/clip.mp4 maps to .thumbnails/r/clip.mp4.jpg under the root.
     */
    private File thumbnailOf(File root, File video) {
        return new File(root, "Android/data/com.evririx.carbuncle/files/.thumbnails"
                + video.getAbsolutePath() + ".jpg");
    }

    /**
     * Registers a 320 x 240 size, a 10000 ms duration and one blank frame at 5_000_000
     * microseconds, half the duration, so a frame request at that time finds a bitmap.
     */
    private File videoWithFrame(File root) throws Exception {
        File video = BrowserTest.file(root, "clip.mp4", 10);
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(path, 5_000_000L,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return video;
    }

    @Test
    public void thumbnailsAreMadeAndShownOnlyWithRoomOnStorage() throws Exception {
        // Thumbnails are switched on through the setting before any launch.
        MarkerTest.setting("is_show_thumnail_key", true);
        File small = temp.newFolder("small");
        File video = videoWithFrame(small);
        // Mounted with 50 rather than 1024, this root is not given enough room, so no thumbnail
        // file may be written.
        Device.mount(small, 50);
        Device.launch(null);
        Device.settle();
        assertFalse(thumbnailOf(small, video).exists());

        File root = temp.newFolder("big");
        video = videoWithFrame(root);
        Device.mount(root, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        // With room, the file is written and the first row's icon holds a bitmap.
        assertTrue(thumbnailOf(root, video).isFile());
        ImageView icon = MarkerTest.row(activity, 0).findViewById(R.id.file_icon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void settingsScreenHoldsEverySettingAndItsLinks() throws Exception {
        File root = temp.getRoot();
        // A file one folder deep inside the thumbnail folder checks that deletion removes nested
        // content as well.
        File thumbnails = new File(root, "Android/data/com.evririx.carbuncle/files/.thumbnails/x");
        BrowserTest.file(thumbnails, "a.jpg", 10);
        Device.mount(root, 1024);
        MainFreeActivity browser = Device.launch(null).get();
        shadowOf(browser).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        CarbunclePreference settings = Robolectric.buildActivity(CarbunclePreference.class, intent)
                .setup().get();

        // The order is fixed: each key's index here is also the list row clicked below, so
        // reordering the preferences breaks both checks.
        String[] keys = {"fps_key", "use_resume_key", "use_seek_offset_key", "adjust_type_key",
                "is_loop_key", "is_continue_next_movie_key", "is_show_thumnail_key",
                "save_db_to_sd_key", "delete_thumnail_key", "tweet_key", "open_source_key",
                "evririx_key", "ex_version_key"};
        ListView list = settings.getListView();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], settings.getPreferenceScreen().getPreference(i).getKey());
        }
        // fps_key defaults to "30", the rate PlayerTest's frame-step check depends on.
        assertEquals("30", ((ListPreference) settings.findPreference("fps_key")).getValue());

        list.performItemClick(null, 9, 9); // share
        Intent share = shadowOf(settings).getNextStartedActivity();
        // The share intent carries the tweet message as EXTRA_TEXT.
        assertEquals(settings.getString(R.string.tweet_message), share.getStringExtra(Intent.EXTRA_TEXT));
        list.performItemClick(null, 10, 10); // licence
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(licence).getMessage().toString().contains("Apache License"));
        list.performItemClick(null, 11, 11); // developer page
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://search"));
        list.performItemClick(null, 12, 12); // full edition
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details"));

        // Deletion asks for confirmation; after yes a progress dialog shows, and settling lets the
        // work finish, close it and leave the folder gone.
        list.performItemClick(null, 8, 8); // delete thumbnails
        MarkerTest.yes();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        Device.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(thumbnails.exists());
    }

    @Test
    public void helpScreenAndHelpDialogShowTheBundledPage() throws Exception {
        MainFreeActivity activity = PlayerTest.play(temp.getRoot(), "clip.avi");
        // The help button pauses playback while its dialog is open, and dismissing resumes it once
        // posted work runs.
        activity.findViewById(R.id.help_button).performClick();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertFalse(PlayerTest.player(activity).isPlaying());
        help.dismiss();
        PlayerTest.idle(10);
        assertTrue(PlayerTest.player(activity).isPlaying());
        // F1 opens the same dialog from the keyboard and pauses again.
        PlayerTest.key(activity, KeyEvent.KEYCODE_F1);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(PlayerTest.player(activity).isPlaying());

        // Back leaves the player so the options menu's help item can start HelpActivity, which is
        // then built from the captured intent.
        PlayerTest.key(activity, KeyEvent.KEYCODE_BACK);
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The WebView is the content view's only child, and it must load the bundled index.html
        // asset.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = screen.getAssets().open("index.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Help</h1>"));
        }
    }
}
