/*
 * Runs the free main activity under Robolectric with native graphics, so the screenshot holds real
 * drawn pixels. The single test has a fixed order: it calls Device to mount, launch and settle,
 * and only then reads any view. Each row's text is taken from views the adapter builds on request,
 * not from what the screen shows. The decor view is then measured, laid out at its current size
 * and drawn into an ARGB bitmap.
 */
package com.evririx.carbuncle;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: mvn -q test -Dtest=Start -Dstart.dir=FOLDER. Mounts the folder as external storage,
 * starts MainFreeActivity as the launcher does, prints the title and the rows, saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dstart.dir the current working directory is mounted.
        File dir = new File(System.getProperty("start.dir", ".")).getAbsoluteFile();
        Device.mount(dir, 1024);
        MainFreeActivity activity = Device.launch(null).get();
        Device.settle();

        System.out.println(activity.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView asks the adapter for a new row, so positions scrolled off screen
            // are printed too.
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.file_name) + "\t" + text(row, R.id.file_size) + "\t"
                    + text(row, R.id.file_time_stamp));
        }

        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        // A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // This path is relative to the working directory, so FileOutputStream throws if target
        // does not exist there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static String text(View row, int id) {
        // This throws if the row has no TextView with that id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
