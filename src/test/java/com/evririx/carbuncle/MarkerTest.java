/*
 * Tests markers, last positions, memos and stars, both through the activity's dialogs and context
 * menu and directly on MarkerDatabase. The helpers idle the main looper around every dialog step,
 * so dialogs posted by a click are shown before they are read. Separate MarkerDatabase instances,
 * opened on the same folder, check what the activity stored. setBasePath keeps static state across
 * tests, so the direct database tests reset it to null first. Row icons are read through fresh
 * adapter views and compared as a string of letters.
 */
package com.evririx.carbuncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Markers, resume points, memos and stars, and where they are kept. */
@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * commit writes synchronously, so the value is stored before the activity reads it in the next
     * step.
     */
    static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).commit();
    }

    /**
     * Idles the main looper first, so a dialog posted by the last click exists when the latest
     * dialog is taken.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a list item of the latest dialog by position, then idles so the dialog's action runs.
     */
    static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a separate database on the folder. Each caller gets a new instance, which shows what
     * has actually been stored rather than any cached state.
     */
    static MarkerDatabase database(File dir) {
        MarkerDatabase database = new MarkerDatabase();
        database.open(dir);
        return database;
    }

    /** Long-presses the row and picks the context menu item. */
    static void contextMenu(MainFreeActivity activity, int position, int item) {
        ListView list = activity.findViewById(android.R.id.list);
        // getChildAt counts visible rows, so it matches the position only while the first row is
        // on screen. The menu item is not clicked in the shown menu; it is handed straight to
        // onContextItemSelected.
        list.showContextMenuForChild(list.getChildAt(position));
        shadowOf(Looper.getMainLooper()).idle();
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markersWhilePlaying() throws Exception {
        File root = temp.getRoot();
        new File(root, "Sub").mkdirs();
        MainFreeActivity activity = PlayerTest.play(root, "clip.avi");
        PlayerTest.idle(5000);
        activity.findViewById(R.id.current_time_view).performClick();
        // In the current time menu, items 0 to 4 are insert, jump, delete one, delete all and
        // repeat, in the order the calls below use them.
        choose(0); // insert
        ((EditText) shadowOf(dialog()).getView()).setText("Goal");
        yes();
        assertEquals(activity.getString(R.string.input_marker_done, "00:00:05"), PlayerTest.toast());
        PlayerTest.idle(10000);
        // The second marker is inserted at about 15 s with no text entered, so it keeps the
        // default marker name.
        activity.findViewById(R.id.current_time_view).performClick();
        choose(0);
        yes();

        activity.findViewById(R.id.current_time_view).performClick();
        choose(1); // jump
        assertEquals("Goal [00:00:05]", shadowOf(dialog()).getItems()[0].toString());
        choose(0);
        PlayerTest.idle(10);
        assertEquals(5000, PlayerTest.player(activity).getCurrentPosition(), 500);

        activity.findViewById(R.id.current_time_view).performClick();
        choose(2); // delete one
        // Deleting item 0 removes "Goal", the first row offered, which leaves only the marker with
        // the default name.
        choose(0);
        List<Bookmark> left = database(root).getBookmarks("clip.avi");
        assertEquals(1, left.size());
        assertEquals(activity.getString(R.string.default_marker_name), left.get(0).label);

        activity.findViewById(R.id.current_time_view).performClick();
        choose(3); // delete all
        yes();
        // After delete all, getBookmarks returns null, not an empty list.
        assertNull(database(root).getBookmarks("clip.avi"));

        activity.findViewById(R.id.current_time_view).performClick();
        choose(4); // repeat
        activity.findViewById(R.id.total_time_view).performClick();
        // Item 5 of the total time menu turns on continuing with the next file; both choices are
        // stored as boolean preferences.
        choose(5); // continue with the next file
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(settings.getBoolean("is_loop_key", false));
        assertTrue(settings.getBoolean("is_continue_next_movie_key", false));
        assertTrue(PlayerTest.player(activity).isPlaying());
        activity.findViewById(R.id.current_time_view).performClick();
        // With repeat off, reaching the 60 s end moves on to the next file. The folder Sub is
        // passed over and the list wraps to clip.avi itself, which plays again.
        choose(4); // repeat off: the end wraps past the folder "Sub" to the only video
        PlayerTest.idle(60000);
        assertEquals("clip.avi", ((TextView) activity.findViewById(R.id.video_title)).getText());
        assertTrue(PlayerTest.player(activity).isPlaying());
    }

    @Test
    public void resumePointIsSavedAwayFromTheEndsAndOffered() throws Exception {
        setting("use_resume_key", true);
        File root = temp.getRoot();
        MainFreeActivity activity = PlayerTest.play(root, "clip.avi");
        // A stop within 3 s of the start saves nothing. No database file is even created, so
        // hasMarkerDatabase stays false.
        PlayerTest.idle(2000); // within 3 s of the start: nothing saved
        PlayerTest.key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(MarkerDatabase.hasMarkerDatabase(root));

        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        PlayerTest.idle(10000);
        PlayerTest.key(activity, KeyEvent.KEYCODE_BACK);
        int saved = database(root).getMarkerPosition("clip.avi");
        // The saved position is about 10,000 ms, within 100 ms to allow for timing.
        assertEquals(10000, saved, 100);

        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // With a saved position, tapping the row first asks whether to resume, and playback does
        // not start until the dialog is answered.
        AlertDialog resume = dialog();
        assertEquals(activity.getString(R.string.is_resume, FileBrowser.formatTime(saved)),
                shadowOf(resume).getMessage().toString());
        assertFalse(PlayerTest.player(activity).isPlaying());
        yes();
        PlayerTest.idle(10);
        assertEquals(saved, PlayerTest.player(activity).getCurrentPosition(), 100);
        assertTrue(PlayerTest.player(activity).isPlaying());
    }

    static View row(MainFreeActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // A null convertView makes the adapter build a new row, so it reflects the current flags
        // even if the row is off screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String visibleIcons(MainFreeActivity activity, int position) {
        View row = row(activity, position);
        String icons = "";
        int[] ids = {R.id.image_flag, R.id.image_memo, R.id.image_star, R.id.image_resume};
        for (int i = 0; i < ids.length; i++) {
            // Letters f, m, s and r stand for the flag, memo, star and resume icons, in that
            // order, and appear only when the icon is visible.
            icons += row.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "fmsr".charAt(i) : "";
        }
        return icons;
    }

    @Test
    public void listContextMenuActsOnTheFile() throws Exception {
        File root = temp.getRoot();
        BrowserTest.file(root, "clip.avi", 10);
        MarkerDatabase seed = database(root);
        seed.addMarker("clip.avi", "Kick-off", 20000, 1);
        seed.addMarker("clip.avi", "Half", 40000, 1);
        // Two bookmarks of type 1 and one last position of type 0 give the icons f and r.
        seed.addMarker("clip.avi", "resume", 30000, 0);
        seed.close();
        Device.mount(root, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        assertEquals("fr", visibleIcons(activity, 0));

        contextMenu(activity, 0, R.id.menu_star);
        contextMenu(activity, 0, R.id.menu_add_memo);
        ((EditText) shadowOf(dialog()).getView()).setText("Watch again");
        yes();
        assertEquals("fmsr", visibleIcons(activity, 0));
        assertEquals("Watch again", database(root).getMemo("clip.avi"));
        contextMenu(activity, 0, R.id.menu_del_memo);
        // Deleting the memo and then the resume point, with its confirmation, leaves the bookmark
        // flag and the star.
        contextMenu(activity, 0, R.id.menu_delete_resume);
        yes();
        assertEquals("fs", visibleIcons(activity, 0));
        contextMenu(activity, 0, R.id.menu_delete_resume); // none left: the toast, not the dialog
        assertEquals(activity.getString(R.string.not_found_resume), PlayerTest.toast());

        contextMenu(activity, 0, R.id.menu_delete_marker);
        choose(0);
        // Deleting item 0 removes "Kick-off" at 20 s, so "Half" at 40 s is now the first bookmark
        // and the next jump goes there.
        assertEquals("Half", database(root).getBookmarks("clip.avi").get(0).label);
        contextMenu(activity, 0, R.id.menu_jump_marker);
        choose(0);
        PlayerTest.idle(10);
        assertEquals(40000, PlayerTest.player(activity).getCurrentPosition(), 500);
        // Back leaves the player and returns to the list, where the context menu is used again.
        PlayerTest.key(activity, KeyEvent.KEYCODE_BACK);
        contextMenu(activity, 0, R.id.menu_delete_all_marker);
        yes();
        // After all markers are deleted, only the star remains.
        assertEquals("s", visibleIcons(activity, 0));
    }

    @Test
    public void rowsShowSizesInUnitsAndDates() throws Exception {
        File root = temp.getRoot();
        // Units step by 1000. 1500 gives "1.5KB", 2,500,000 gives "2.50MB", 1,000,001 gives "1MB"
        // and 1,500,000,000 gives "1.50GB"; the number of decimals shown is pinned here as the
        // code produces it. The files are named 0 to 4, so row i is file i.
        long[] sizes = {999, 1500, 2_500_000, 1_000_001, 1_500_000_000L};
        String[] texts = {"999B", "1.5KB", "2.50MB", "1MB", "1.50GB"};
        for (int i = 0; i < sizes.length; i++) {
            // setLength sets the size without writing the data.
            try (RandomAccessFile file = new RandomAccessFile(new File(root, i + ".mp4"), "rw")) {
                file.setLength(sizes[i]);
            }
        }
        Device.mount(root, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(texts[i], ((TextView) row(activity, i).findViewById(R.id.file_size)).getText());
            assertFalse(((TextView) row(activity, i).findViewById(R.id.file_time_stamp)).getText()
                    .toString().isEmpty());
        }
    }

    @Test
    public void databasesLiveOnTheSdCardWhenSet() throws Exception {
        File root = temp.getRoot();
        File folder = new File(root, "Movies");
        BrowserTest.file(folder, "clip.avi", 10);
        Device.mount(root, 1024);
        ActivityController<MainFreeActivity> browser = Device.launch(null);
        MainFreeActivity activity = browser.get();
        Device.settle();
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Device.settle();
        // The star is stored in the database inside Movies itself.
        contextMenu(activity, 0, R.id.menu_star); // in the folder's own database
        assertEquals("s", visibleIcons(activity, 0));

        setting("save_db_to_sd_key", true); // as the settings screen leaves it
        // Pausing and resuming reloads the flags from the new location, so the star stored in
        // Movies no longer shows.
        browser.pause().resume();
        assertEquals("", visibleIcons(activity, 0));
        contextMenu(activity, 0, R.id.menu_star);
        // With the setting on, the database path is the app's external files folder, then .db,
        // then the folder's absolute path.
        File expected = new File(root, "Android/data/com.evririx.carbuncle/files/.db"
                + folder.getAbsolutePath() + "/CarbuncleMarker.db");
        assertTrue(expected.isFile());
        assertEquals("s", visibleIcons(activity, 0));
    }

    @Test
    public void databaseFlagsStarsMemosAndLastPositions() {
        File dir = temp.getRoot();
        // Resets the static base path that an earlier test may have changed, so the database is
        // opened inside dir.
        MarkerDatabase.setBasePath(null);
        MarkerDatabase database = database(dir);
        database.addMarker("a.mp4", "one", 1000, 1);
        database.setMemo("a.mp4", "memo");
        database.toggleStar("b.mp4");
        database.addMarker("c.mp4", "resume", 1000, 0);
        database.addMarker("c.mp4", "resume", 2000, 0);
        database.setMemo("d.mp4", "");
        HashMap<String, Integer> flags = new HashMap<>();
        flags.put("stale", 1);
        database.loadAllFlags(flags);
        // The flag bits are 0x01 for a bookmark, 0x02 for a memo, 0x04 for a star and 0x08 for a
        // last position. a.mp4 has a bookmark and a memo: 0x01 | 0x02 = 0x03.
        assertEquals(Integer.valueOf(0x03), flags.get("a.mp4"));
        assertEquals(Integer.valueOf(0x04), flags.get("b.mp4"));
        assertEquals(Integer.valueOf(0x08), flags.get("c.mp4"));
        // An empty memo alone creates no entry, and loadAllFlags removes keys that were already in
        // the map, such as "stale".
        assertFalse(flags.containsKey("d.mp4") || flags.containsKey("stale"));
        // The second last position replaced the first rather than adding another, so 2000 is
        // returned.
        assertEquals(2000, database.getMarkerPosition("c.mp4")); // one last position per file

        database.toggleStar("b.mp4"); // a star without a memo: the row goes
        database.updateFlags(flags, "b.mp4");
        // updateFlags stores 0 for a file with nothing left rather than removing its key.
        assertEquals(Integer.valueOf(0), flags.get("b.mp4"));
        database.toggleStar("a.mp4");
        database.clearMemo("a.mp4"); // starred: the star stays, the memo empties
        database.updateFlags(flags, "a.mp4");
        // With the star on, clearMemo keeps the row and clears only the memo, leaving bookmark and
        // star: 0x01 | 0x04 = 0x05.
        assertEquals(Integer.valueOf(0x05), flags.get("a.mp4"));
        database.toggleStar("a.mp4");
        database.clearMemo("a.mp4");
        database.removeBookmark("a.mp4", 1000);
        database.updateFlags(flags, "a.mp4");
        assertEquals(Integer.valueOf(0), flags.get("a.mp4"));
        database.close();
    }

    @Test
    public void basePathMovesTheDatabaseAndReportsAChange() {
        File dir = new File(temp.getRoot(), "videos");
        String base = new File(temp.getRoot(), "base").getAbsolutePath();
        MarkerDatabase.setBasePath(null);
        assertFalse(MarkerDatabase.setBasePath(base));
        // The assertions fix setBasePath's return for three cases: a set from null, a set to an
        // equal but distinct string, and a reset to null.
        assertTrue(MarkerDatabase.setBasePath(new String(base)));
        MarkerDatabase database = database(dir);
        database.toggleStar("x.mp4");
        database.close();
        // Under a base path, the database lives at the base followed by the folder's absolute
        // path.
        assertTrue(new File(base + dir.getAbsolutePath(), "CarbuncleMarker.db").isFile());
        assertTrue(MarkerDatabase.hasMarkerDatabase(dir));
        assertFalse(MarkerDatabase.setBasePath(null));
        // hasMarkerDatabase follows the current base path. Once the base path is null, it looks in
        // dir itself, where no database was written.
        assertFalse(MarkerDatabase.hasMarkerDatabase(dir));
    }

    @Test
    public void comparatorsPutFoldersFirstAndBreakSizeTiesByPath() throws Exception {
        File root = temp.getRoot();
        File folder = new File(root, "zz");
        folder.mkdir();
        File big = BrowserTest.file(root, "b.mp4", 20);
        File a = BrowserTest.file(root, "a.mp4", 10);
        File c = BrowserTest.file(root, "c.mp4", 10);
        for (int type = 0; type < 6; type++) {
            List<File> files = new ArrayList<>(List.of(a, big, c, folder));
            files.sort(FileComparators.getComparator(type));
            // In all six orders, the folder comes before the files.
            assertEquals(folder, files.get(0));
        }
        List<File> files = new ArrayList<>(List.of(c, big, a));
        files.sort(FileComparators.getComparator(4));
        // Mode 4 sorts by size ascending. The two 10-byte files tie and are ordered by path, a
        // before c.
        assertEquals(List.of(a, c, big), files);
        files.sort(FileComparators.getComparator(5));
        // Mode 5 sorts by size descending, but the 10-byte tie is still broken by ascending path:
        // a before c.
        assertEquals(List.of(big, a, c), files);
    }
}
