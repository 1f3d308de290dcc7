/*
 * Robolectric tests that drive the free launcher activity through playback. Each test mounts a
 * temporary folder as storage, launches the activity and opens a video. It then checks the
 * MediaPlayer held in the activity's player field, the views and the toasts after clicks, keys,
 * touches and clock advances. The static helpers idle, key, toast, play and player are also called
 * from ScreensTest, so their signatures and behaviour matter beyond this class. Time only moves
 * when idle advances the main looper's clock, so every check on position or control visibility
 * follows an idle of a chosen length.
 */
package com.evririx.carbuncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Random;

/** Playback, its transport, VIEW intents and the free edition's ads. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * A fresh folder per test serves as the mounted root, so files created by one test never
     * appear in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs every main-looper task due within the span and moves the clock forward by it; idle(0)
     * only runs what is already due, which is how key flushes posted work.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a full down/up pair as a real press would, since a handler may act on either edge,
     * then drains posted work so the effect is visible to the next assertion.
     */
    static void key(MainFreeActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    /**
     * Returns the most recent toast's text; after an action that shows no toast it still returns
     * the previous one, so checks compare against the expected new text.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the launcher on a folder holding the file and taps the file's row. */
    static MainFreeActivity play(File root, String name) throws Exception {
        // A placeholder is only created when the test has not already copied a real file of that
        // name, so tests with copied media keep it.
        if (!new File(root, name).exists()) {
            BrowserTest.file(root, name, 10);
        }
        Device.mount(root, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        ((ListView) activity.findViewById(android.R.id.list))
                .performItemClick(null, BrowserTest.rows(activity).indexOf(name), 0);
        // The row index is looked up by name among the displayed rows, so the click lands on the
        // file whatever the sort order; settling lets the activity open the player before the
        // caller inspects it.
        Device.settle();
        return activity;
    }

    /**
     * Reads the activity's private player field by reflection through Device.field, so renaming
     * that field breaks every test that uses this helper.
     */
    static MediaPlayer player(MainFreeActivity activity) throws Exception {
        return Device.field(activity, "player");
    }

    @Test
    public void tapAVideoPlaysItFullScreenAndBackReturnsToTheList() throws Exception {
        // The video sits one level down so the test can also check that a later launch reopens the
        // folder last played from.
        File sub = new File(temp.getRoot(), "Sub");
        sub.mkdirs();
        Device.copy("chapters_eq.mp4", sub);
        Device.mount(temp.getRoot(), 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        ListView list = activity.findViewById(android.R.id.list);
        // Row 0 at the root is the Sub folder; after settling, row 0 is the copied video.
        list.performItemClick(null, 0, 0);
        Device.settle();
        list.performItemClick(null, 0, 0);
        // The progress dialog has to be checked before settling, because once preparation
        // completes it is expected to be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Device.settle();

        assertFalse(progress.isShowing());
        assertTrue(player(activity).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.file_list_layout).getVisibility());
        assertEquals("chapters_eq.mp4", ((TextView) activity.findViewById(R.id.video_title)).getText());
        assertEquals("Opening", ((TextView) activity.findViewById(R.id.video_chapter)).getText().toString());

        // Back hides the player and pauses instead of stopping, so the menu item can resume the
        // same playback.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_list_layout).getVisibility());
        assertFalse(player(activity).isPlaying());
        shadowOf(activity).clickMenuItem(R.id.menu_returnmovie);
        assertEquals(View.GONE, activity.findViewById(R.id.file_list_layout).getVisibility());
        assertTrue(player(activity).isPlaying());

        // A new launch is expected to open in the folder last played from, titled with its
        // absolute path followed by " : 1".
        MainFreeActivity next = Device.launch(null).get();
        Device.settle();
        assertEquals(sub.getAbsolutePath() + " : 1", next.getTitle().toString());
    }

    @Test
    public void transportByButtonsKeysAndGestures() throws Exception {
        MainFreeActivity activity = play(temp.getRoot(), "clip.avi");
        MediaPlayer player = player(activity);
        View controls = activity.findViewById(R.id.video_control);
        long now = SystemClock.uptimeMillis();

        // A tap, delivered as ACTION_UP, shows the controls; 3000 ms of idle hides them again,
        // which fixes the auto-hide delay this test depends on.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(3000);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // A hover 5 px above the root layout's bottom edge also shows the controls; the source is
        // set to SOURCE_MOUSE so the event counts as mouse hover.
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 10,
                activity.findViewById(R.id.root_layout).getHeight() - 5, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        activity.onGenericMotionEvent(hover);
        assertEquals(View.VISIBLE, controls.getVisibility());
        activity.findViewById(R.id.play_button).performClick();
        assertFalse(player.isPlaying());
        int paused = player.getCurrentPosition();
        activity.findViewById(R.id.stop_button).performClick(); // a frame step while paused
        idle(1000);
        assertFalse(player.isPlaying());
        // While paused, the frame step advances one frame at 30 fps: 1000 / 30 is 33 in integer
        // math, so the position must be paused + 33 within 5 ms.
        assertEquals(paused + 1000 / 30, player.getCurrentPosition(), 5);
        key(activity, KeyEvent.KEYCODE_SPACE);
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.next_button).performClick(); // no chapters: 15 s
        idle(10);
        // The baseline is taken after the button's skip, so the following checks isolate the key,
        // the fling and the wheel: down adds 15000, the leftward fling returns to position, and
        // the wheel goes forward to position + 15000 again.
        int position = player.getCurrentPosition();
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        idle(10);
        assertEquals(position + 15000, player.getCurrentPosition(), 50);
        activity.onFling(null, null, -2000, 10); // a leftward fling: back
        idle(10);
        assertEquals(position, player.getCurrentPosition(), 50);

        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        // A one-notch positive vertical scroll from a mouse, built with an explicit pointer and
        // SOURCE_MOUSE, is read as a forward skip.
        MotionEvent wheel = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        activity.onGenericMotionEvent(wheel);
        idle(10);
        assertEquals(position + 15000, player.getCurrentPosition(), 50);

        // fromUser set to true marks a drag, so the player seeks straight to the given 40000 ms.
        activity.onProgressChanged(null, 40000, true); // the seek bar dragged
        idle(10);
        assertEquals(40000, player.getCurrentPosition(), 50);

        key(activity, KeyEvent.KEYCODE_NUMPAD_8);
        // Only the prefix is checked, not the level shown after it.
        assertTrue(toast().startsWith("Volume: "));

        // While playing, stop leaves playback and brings the list back, unlike the frame step it
        // performed while paused.
        activity.findViewById(R.id.stop_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_list_layout).getVisibility());
    }

    @Test
    public void fastForwardAndRewindCycleMuted() throws Exception {
        MainFreeActivity activity = play(temp.getRoot(), "clip.avi");
        // The shadow exposes the volumes the activity set, which is how muting during fast play is
        // checked.
        ShadowMediaPlayer player = shadowOf(player(activity));
        // left Ctrl+Shift+F, then the button
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, 0x3041));
        assertEquals("x4.0", toast());
        // Each fast-forward click doubles the rate from x4.0 up to x64.0 and then wraps to x4.0,
        // so the five clicks after the key press end back at x4.0.
        String[] speeds = {"x8.0", "x16.0", "x32.0", "x64.0", "x4.0"};
        for (String speed : speeds) {
            activity.findViewById(R.id.ff_button).performClick();
            assertEquals(speed, toast());
        }
        // Fast play is muted: left volume is 0 while running at x4.0.
        assertEquals(0f, player.getLeftVolume(), 0f);
        int start = player(activity).getCurrentPosition();
        idle(1000); // four seconds of video in one second
        assertEquals(start + 4000, player(activity).getCurrentPosition(), 100);
        // DPAD_LEFT switches straight to reverse at x-4.0 instead of slowing the forward rate.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("x-4.0", toast());
        // right Ctrl+Shift+B
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0x5081));
        assertEquals("x-8.0", toast());
        idle(2000); // back at the start within 0.6 s, then normal play again
        // After reaching 0 the rest of the idle time plays at normal speed, checked as 1500 with
        // 200 ms slack, and the volume is restored to 1.
        assertEquals(1500, player(activity).getCurrentPosition(), 200);
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertEquals(0, (int) Device.field(activity, "playState")); // STATE_PLAYING
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void abLoopTakesThreePresses() throws Exception {
        MainFreeActivity activity = play(temp.getRoot(), "clip.avi");
        MediaPlayer player = player(activity);
        idle(2000);
        // start is the A point, taken after 2000 ms of play.
        int start = player.getCurrentPosition();
        activity.findViewById(R.id.loop_button).performClick();
        assertEquals(activity.getString(R.string.set_loop_start_point), toast());
        idle(5000);
        // The second press, 5000 ms later, sets B and jumps back to A at once, as the check 10 ms
        // later shows.
        key(activity, KeyEvent.KEYCODE_L);
        assertEquals(activity.getString(R.string.set_loop_end_point), toast());
        idle(10);
        assertEquals(start, player.getCurrentPosition(), 50);
        // 10 + 4980 ms after the jump the position is just short of B at start + 5000; 30 ms more
        // crosses B and wraps to start.
        idle(4980);
        assertEquals(start + 5000, player.getCurrentPosition(), 50);
        idle(30);
        assertEquals(start, player.getCurrentPosition(), 50);
        // The third press clears the loop, so 8000 ms of play runs past B to start + 8000.
        key(activity, KeyEvent.KEYCODE_L);
        assertEquals(activity.getString(R.string.clear_loop), toast());
        idle(8000);
        assertEquals(start + 8000, player.getCurrentPosition(), 100);
    }

    @Test
    public void chapterSkipsKeepThreeSecondsAndTheSeekOffset() throws Exception {
        Device.copy("chapters.mkv", temp.getRoot()); // chapters at 0, 5 and 17 s
        // The seek-offset setting is turned on before launch so the activity reads it when it
        // starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_seek_offset_key", true).commit();
        MainFreeActivity activity = play(temp.getRoot(), "chapters.mkv");
        MediaPlayer player = player(activity);
        // Forward skips stop 1000 ms before the chapters at 5 and 17 s: 5000 - 1000 = 4000 and
        // 17000 - 1000 = 16000.
        int[] forward = {4000, 16000};
        for (int target : forward) {
            key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            idle(10);
            assertEquals(target, player.getCurrentPosition(), 50);
        }
        // From 16000, more than three seconds into the chapter starting at 5 s, up goes to 5000
        // with no offset; from 5000, inside the first three seconds, it goes on to the chapter at
        // 0.
        int[] backward = {5000, 0};
        for (int target : backward) {
            key(activity, KeyEvent.KEYCODE_DPAD_UP);
            idle(10);
            assertEquals(target, player.getCurrentPosition(), 50);
        }
    }

    @Test
    public void screenAdjustCyclesPaddingAndKeepsItsSetting() throws Exception {
        MainFreeActivity activity = play(temp.getRoot(), "clip.avi");
        // A 1920 x 1080 video is 16:9, so the expected padding can be derived from the root's size
        // alone.
        activity.setVideoSize(1920, 1080);
        FrameLayout video = activity.findViewById(R.id.video_view);
        FrameLayout root = activity.findViewById(R.id.root_layout);
        int width = root.getWidth();
        int height = root.getHeight();
        View button = activity.findViewById(R.id.screen_adjust);

        button.performClick(); // 1: fit, no padding
        assertEquals(0, video.getPaddingTop() + video.getPaddingLeft());
        button.performClick(); // 2: 16:9
        // The picture fills the width at width * 9 / 16 high and half the leftover height goes
        // above; a 480 x 800 root gives (800 - 270) / 2 = 265.
        int top = (height - width * 9 / 16) / 2;
        assertEquals(top, video.getPaddingTop());
        button.performClick(); // 3: 4:3
        assertEquals((height - width * 3 / 4) / 2, video.getPaddingTop());
        // The mode is stored as a string preference on each click.
        assertEquals("3", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("adjust_type_key", null));
        button.performClick(); // 4: 5:4
        button.performClick(); // 0: the video's own 16:9
        assertEquals(top, video.getPaddingTop());

        root.layout(0, 0, height * 2, height); // the view grows into landscape: pillarbox
        // In a 2h x h view the 16:9 picture is h * 16 / 9 wide and the rest is split left and
        // right; h = 900 gives 1600 within 1800, so 100 px on each side.
        int picture = height * 16 / 9;
        assertEquals((height * 2 - picture) / 2, video.getPaddingLeft());
        assertEquals(0, video.getPaddingTop());
    }

    @Test
    public void viewIntentPlaysFilesAndStreamsAndEndsAfterwards() throws Exception {
        // The # in the name checks that the file URI round-trips to both the displayed title and
        // the player's data source.
        File clip = BrowserTest.file(temp.getRoot(), "Trip #2.mp4", 10);
        Device.mount(temp.getRoot(), 1024);
        MainFreeActivity activity = Device.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).get();
        Device.settle();
        assertEquals("Trip #2.mp4", ((TextView) activity.findViewById(R.id.video_title)).getText());
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(clip)),
                shadowOf(player(activity)).getDataSource());
        assertTrue(player(activity).isPlaying());
        // Back after an external VIEW finishes the activity instead of returning to the browser
        // list.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());

        // A missing file shows the cannot-play toast and finishes without playing.
        MainFreeActivity missing = Device.launch(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(new File(temp.getRoot(), "gone.mp4")))).get();
        assertEquals(missing.getString(R.string.cannot_play_video), toast());
        assertTrue(missing.isFinishing());

        // A non-file URI gives no file name to show, so the title is a fixed string; stop ends the
        // activity here as well.
        MainFreeActivity stream = Device.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.org/live.mp4"))).get();
        assertEquals(stream.getString(R.string.external_file_title),
                ((TextView) stream.findViewById(R.id.video_title)).getText().toString());
        assertTrue(player(stream).isPlaying());
        stream.findViewById(R.id.stop_button).performClick();
        assertTrue(stream.isFinishing());
    }

    @Test
    public void freeEditionShowsAdsAndOpensTheFullEditionPage() throws Exception {
        MainFreeActivity activity = play(temp.getRoot(), "clip.avi");
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.ad)).getText().toString());
        // The ad decision draws from the activity's private random field, so replacing it with a
        // scripted Random fixes each draw.
        java.lang.reflect.Field random = MainFreeActivity.class.getDeclaredField("random");
        random.setAccessible(true);
        // nextInt ignores its bound and returns these values in order, so the sequence holds
        // whatever bound the activity asks for.
        int[] draws = {1, 2, 0, 0};
        random.set(activity, new Random() {
            int next;
            @Override
            public int nextInt(int bound) {
                return draws[next++];
            }
        });
        // Each round reopens row 0 and stops at once, giving one draw per play.
        for (int i = 0; i < draws.length; i++) {
            ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            activity.findViewById(R.id.stop_button).performClick();
        }
        // shown on the two zeros only: the closed one asked for the next, so the second could show
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());

        // The full-edition menu item starts a VIEW intent to the store's details page.
        shadowOf(activity).clickMenuItem(R.id.menu_show_ex_version);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("market://details?id="));
    }

    @Test
    public void formatTimeDoesNotWrapHours() {
        // 3723000 ms is 1 h 2 min 3 s; 360000000 ms is 100 h, shown as 100 rather than wrapping.
        assertEquals("01:02:03", FileBrowser.formatTime(3723000));
        assertEquals("100:00:00", FileBrowser.formatTime(360000000));
    }
}
