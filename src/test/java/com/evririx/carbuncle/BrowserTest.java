/*
 * Robolectric tests of the file list in MainFreeActivity. Each test builds a tree in a temporary
 * folder, mounts it as external storage through Device, launches the activity as the launcher
 * would, and calls Device.settle so the background listing reaches the screen. Results are read
 * from the list adapter's File items and from the title, which shows the current folder and a row
 * count after " : ". Clicks, key events and menu items are sent to the activity, with a settle
 * after each one that starts a new listing.
 */
package com.evririx.carbuncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The launcher lists the storage root, and the list is browsed. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates parent folders as needed and writes the given number of zero bytes. Only size, name
     * and place matter to the tests; the sort tests rely on the size.
     */
    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Assumes every adapter item is a File and returns only the names, in list order.
     */
    static List<String> rows(MainFreeActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void launcherListsFoldersThenVideos() throws Exception {
        File root = temp.getRoot();
        // The mixed-case extension, the text file, the file without an extension, the hidden
        // folder and LOST.DIR check which entries the listing keeps. Per the assertion below, only
        // the folder Movies and the three video names are shown.
        file(root, "b.MP4", 10);
        file(root, "a.webm", 10);
        file(root, "notes.txt", 10);
        file(root, "noext", 10);
        file(root, "Movies/x.avi", 10);
        file(root, ".hidden/y.avi", 10);
        file(root, "LOST.DIR/z.avi", 10);
        // A link to a missing target is neither a file nor a folder. It is still listed among the
        // videos and sorts first by name.
        Files.createSymbolicLink(new File(root, "0.mp4").toPath(), new File(root, "gone").toPath());
        Device.mount(root, 1024);

        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();

        assertEquals(List.of("Movies", "0.mp4", "a.webm", "b.MP4"), rows(activity));
        // The comparator must return exactly 1 and −1 here, not just any positive or negative
        // value.
        for (int mode = 0; mode < 6; mode++) { // a broken link sorts after folders in any order
            assertEquals(1, FileComparators.getComparator(mode).compare(
                    new File(root, "0.mp4"), new File(root, "Movies")));
            assertEquals(-1, FileComparators.getComparator(mode).compare(
                    new File(root, "Movies"), new File(root, "0.mp4")));
        }
        // The count after " : " is the number of rows, folders included: 1 folder plus 3 videos
        // gives 4.
        assertEquals(root.getAbsolutePath() + " : 4", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void storagePermissionIsAskedAndTheListBuiltOnceGranted() throws Exception {
        File root = temp.getRoot();
        Device.mount(root, 1024);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Device.mount has just granted both permissions; denying them afterwards makes the launch
        // take the request path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);

        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1, and the same code is passed back below. Both permissions are
        // asked for in one request, in this order.
        assertEquals(1, request.requestCode);
        assertEquals(List.of(permissions), List.of(request.requestedPermissions));
        // The empty view stays hidden while no listing has been made, so an unanswered request
        // does not look like an empty folder.
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(1, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Device.settle();
        // nothing in the folder: the empty view shows
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void browseIntoFoldersBackUpAndExitAtTheRoot() throws Exception {
        File root = temp.getRoot();
        file(root, "Sub/Deeper/v.mkv", 10);
        file(root, "top.mp4", 10);
        Device.mount(root, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();
        ListView list = activity.findViewById(android.R.id.list);

        // Folders sort before videos, so row 0 is Sub at the root and Deeper inside it.
        list.performItemClick(null, 0, 0); // Sub
        Device.settle();
        list.performItemClick(null, 0, 0); // Deeper
        Device.settle();
        assertEquals(new File(root, "Sub/Deeper").getAbsolutePath() + " : 1", activity.getTitle().toString());

        activity.findViewById(R.id.root_button).performClick();
        Device.settle();
        // The root button lists the file system root "/"; the SD button goes back to the mounted
        // storage folder.
        assertTrue(activity.getTitle().toString().startsWith("/ : "));
        activity.findViewById(R.id.sd_button).performClick();
        Device.settle();
        assertEquals(List.of("Sub", "top.mp4"), rows(activity));

        list.performItemClick(null, 0, 0); // Sub
        Device.settle();
        // Back inside a subfolder goes up one level instead of leaving. The title then shows the
        // storage root with its 2 rows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
        assertEquals(root.getAbsolutePath() + " : 2", activity.getTitle().toString());

        list.setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.menu_list_top);
        // menu_list_top moves the selection from row 1 back to row 0.
        assertEquals(0, list.getSelectedItemPosition());

        // Back at the storage root asks before leaving; the positive button then finishes the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.is_exit), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortMenuOrdersTheListAndLaterFilesFollowIt() throws Exception {
        File root = temp.getRoot();
        // The times are given in milliseconds: a is the newest (3,000,000,000) and b the oldest.
        // The sizes are 300, 100 and 200 bytes.
        file(root, "a.mp4", 300).setLastModified(3_000_000_000L);
        file(root, "b.mp4", 100).setLastModified(1_000_000_000L);
        file(root, "c.mp4", 200).setLastModified(2_000_000_000L);
        file(root, "Z/x.avi", 5);
        file(root, "Z/y.avi", 50);
        file(root, "Z/w.avi", 20);
        Device.mount(root, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();

        int[] items = {R.id.menu_sort_filenamedesc, R.id.menu_sort_filetimeasc,
                R.id.menu_sort_filetimedesc, R.id.menu_sort_filesizeasc, R.id.menu_sort_filesizedesc,
                R.id.menu_sort_filenameasc};
        // Each order matches the menu item at the same index. For example, time ascending gives b,
        // c, a (1, 2 and 3 billion ms), and size ascending gives b, c, a (100, 200, 300). The
        // folder Z stays first in every order.
        String[] orders = {"[Z, c.mp4, b.mp4, a.mp4]", "[Z, b.mp4, c.mp4, a.mp4]",
                "[Z, a.mp4, c.mp4, b.mp4]", "[Z, b.mp4, c.mp4, a.mp4]", "[Z, a.mp4, c.mp4, b.mp4]",
                "[Z, a.mp4, b.mp4, c.mp4]"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(orders[i], rows(activity).toString());
        }

        // The chosen order stays in force for a folder opened later. Inside Z, size descending
        // gives y (50), w (20), x (5).
        shadowOf(activity).clickMenuItem(R.id.menu_sort_filesizedesc);
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Device.settle();
        assertEquals(List.of("y.avi", "w.avi", "x.avi"), rows(activity));
    }

    @Test
    public void galleryListsTheMediaStoreVideosThatExist() throws Exception {
        File root = temp.getRoot();
        Device.mount(root, 1024);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Both rows are inserted into the MediaStore, but only "kept.mp4" gets a real file at the
        // DATA path that the resolver reports. The gallery must drop the row whose file is
        // missing.
        for (String name : new String[] {"kept.mp4", "gone.mp4"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if ("kept.mp4".equals(name)) {
                try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Video.Media.DATA},
                        null, null, null)) {
                    cursor.moveToFirst();
                    File video = new File(cursor.getString(0));
                    file(video.getParentFile(), video.getName(), 10);
                }
            }
        }
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();

        activity.findViewById(R.id.gallery_button).performClick();
        Device.settle();
        assertEquals(1, rows(activity).size());
        // Only the prefix is checked, since the name comes from the DATA path that the resolver
        // chose.
        assertTrue(rows(activity).get(0).startsWith("kept"));
        assertEquals(activity.getString(R.string.gallery) + " : 1", activity.getTitle().toString());
    }
}
