package com.evririx.carbuncle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1 and 2: the launcher lists the storage root, and the list is browsed. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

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
        file(root, "b.MP4", 10);
        file(root, "a.webm", 10);
        file(root, "notes.txt", 10);
        file(root, "noext", 10);
        file(root, "Movies/x.avi", 10);
        file(root, ".hidden/y.avi", 10);
        file(root, "LOST.DIR/z.avi", 10);
        Device.mount(root, 1024);

        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();

        assertEquals(List.of("Movies", "a.webm", "b.MP4"), rows(activity));
        assertEquals(root.getAbsolutePath() + " : 3", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
    }
}
