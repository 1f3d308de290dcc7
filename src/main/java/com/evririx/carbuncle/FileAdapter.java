/*
 * List adapter that renders each File as a row with its name, a decimal-unit size, a long
 * date-time stamp, a folder icon or video thumbnail, and four indicator images. getView needs its
 * context to be a FileBrowser, which supplies the showThumbnails switch and per-name flag bits.
 * Thumbnails are cached by absolute path in a map the adapter owns: clear() empties the list and
 * recycles every cached bitmap, and getView reloads any entry it finds recycled. One StringBuilder
 * is reused for all size text and also handed to ThumbnailHelper.
 */
package com.evririx.carbuncle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileAdapter extends ArrayAdapter<File> {
    private LayoutInflater inflater;
    /**
     * The same list given to the ArrayAdapter superclass; getView reads it directly by position.
     */
    private ArrayList<File> files;
    private DateFormat dateFormat;
    /**
     * Bitmaps keyed by absolute path; owned here and recycled by clear().
     */
    private HashMap<String, Bitmap> thumbnailCache;
    private StringBuilder sizeBuilder;

    public FileAdapter(Context context, int textViewResourceId,
        ArrayList<File> files) {
        super(context, textViewResourceId, files);
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.LONG);
        this.sizeBuilder = new StringBuilder();
        this.inflater = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
        this.thumbnailCache = new HashMap<String, Bitmap>();
    }

    /**
     * Recycles the cached bitmaps after the items are cleared and then forgets them, so later
     * getView calls load thumbnails afresh.
     */
    @Override
    public void clear() {
        super.clear();
        for (Map.Entry<String, Bitmap> entry : this.thumbnailCache.entrySet()) {
            Bitmap bitmap = entry.getValue();
            if (null != bitmap) {
                bitmap.recycle();
            }
        }
        this.thumbnailCache.clear();
    }

    @Override
    public View getView(int position, View convertView,
        ViewGroup parent) {
        // A recycled row is reused when given; every field below is set on each branch so a reused
        // row never keeps text, icons or flags from its previous file.
        View ret = convertView;
        if (null == convertView) {
            ret = this.inflater.inflate(R.layout.file_list_row, null);
        }
        // A position outside the list returns the row without filling it.
        if (position < this.files.size()) {
            File file = this.files.get(position);
            TextView textFileName = ret.findViewById(R.id.file_name);
            if (null != textFileName) {
                textFileName.setText(file.getName());
            }
            TextView textFileSize = ret.findViewById(R.id.file_size);
            if (null != textFileSize) {
                if (file.isDirectory()) {
                    textFileSize.setText("");
                } else {
                    long size = file.length();
                    String size_str = "";
                    long remain;
                    // Sizes use powers of 1000 with strict comparisons, so exactly 1000 bytes
                    // prints "1000B". MB and GB keep two truncated decimals, dropped when zero:
                    // 1,234,567 bytes gives 1 and 234,567 / 10,000 = 23, so "1.23MB"; 1,050,000
                    // gives "1.05MB" through %02d; 2,000,500 gives "2MB".
                    if (size > 1000) {
                        if (size > 1000000) {
                            if (size > 1000000000) {
                                this.sizeBuilder.delete(0,
                                    this.sizeBuilder.length());
                                this.sizeBuilder.append(size / 1000000000);
                                remain = (size % 1000000000) / 10000000;
                                if (remain != 0) {
                                    this.sizeBuilder.append('.');
                                    this.sizeBuilder.append(String.format("%02d",
                                        remain));
                                }
                                this.sizeBuilder.append("GB");
                                size_str = this.sizeBuilder.toString();
                            } else {
                                this.sizeBuilder.delete(0,
                                    this.sizeBuilder.length());
                                this.sizeBuilder.append(size / 1000000);
                                remain = (size % 1000000) / 10000;
                                if (remain != 0) {
                                    this.sizeBuilder.append('.');
                                    this.sizeBuilder.append(String.format("%02d",
                                        remain));
                                }
                                this.sizeBuilder.append("MB");
                                size_str = this.sizeBuilder.toString();
                            }
                        } else {
                            // Kilobytes keep one truncated decimal: 1,550 bytes gives 1 and 550 /
                            // 100 = 5, so "1.5KB".
                            this.sizeBuilder.delete(0,
                                this.sizeBuilder.length());
                            this.sizeBuilder.append(size / 1000);
                            remain = (size % 1000) / 100;
                            if (remain != 0) {
                                this.sizeBuilder.append('.');
                                this.sizeBuilder.append(remain);
                            }
                            this.sizeBuilder.append("KB");
                            size_str = this.sizeBuilder.toString();
                        }
                    } else {
                        this.sizeBuilder.delete(0, this.sizeBuilder.length());
                        this.sizeBuilder.append(size);
                        this.sizeBuilder.append("B");
                        size_str = this.sizeBuilder.toString();
                    }
                    // Each branch copied its String out of the builder before this point, so the
                    // builder's later use in the thumbnail lookup doesn't change the shown size.
                    textFileSize.setText(size_str);
                }
            }
            TextView textTimeStamp = ret
                .findViewById(R.id.file_time_stamp);
            if (null != textTimeStamp) {
                textTimeStamp.setText(this.dateFormat.format(new Date(file
                    .lastModified())));
            }
            // Throws ClassCastException unless the adapter was built with a FileBrowser context.
            FileBrowser fileBrowser = (FileBrowser)getContext();
            ImageView imageView = ret.findViewById(R.id.file_icon);
            if (null != imageView) {
                if (file.isDirectory()) {
                    imageView.setImageResource(R.drawable.ic_folder);
                } else {
                    Bitmap thumbnail = null;
                    // With thumbnails off there is no lookup and the generic video icon is shown.
                    if (fileBrowser.showThumbnails) {
                        String key = file.getAbsolutePath();
                        thumbnail = this.thumbnailCache.get(key);
                        // A bitmap recycled by clear() can't be drawn, so it counts as a miss and
                        // is loaded again, replacing the cache entry.
                        if (null != thumbnail && thumbnail.isRecycled()) {
                            thumbnail = null;
                        }
                        if (null == thumbnail) {
                            thumbnail = ThumbnailHelper.loadThumbnail(
                                getContext(), this.sizeBuilder, key);
                            // Failed loads aren't cached, so they are retried on every getView for
                            // that file.
                            if (null != thumbnail) {
                                this.thumbnailCache.put(key, thumbnail);
                            }
                        }
                    }
                    if (null == thumbnail) {
                        imageView
                            .setImageResource(R.drawable.ic_menu_camera_video_view);
                    } else {
                        imageView.setImageBitmap(thumbnail);
                    }
                }
            }
            // Flags are looked up by file name only; bits 1, 2, 4 and 8 each show or hide one
            // indicator view, so flag 5 shows image_flag and image_star. These views aren't
            // null-checked, so the row layout must contain all four.
            int flag = fileBrowser.getFileFlags(file.getName());
            ImageView imageFlag = ret.findViewById(R.id.image_flag);
            if ((flag & 1) != 0) {
                imageFlag.setVisibility(View.VISIBLE);
            } else {
                imageFlag.setVisibility(View.GONE);
            }
            ImageView imageComment = ret
                .findViewById(R.id.image_memo);
            if ((flag & 2) != 0) {
                imageComment.setVisibility(View.VISIBLE);
            } else {
                imageComment.setVisibility(View.GONE);
            }
            ImageView imageStar = ret.findViewById(R.id.image_star);
            if ((flag & 4) != 0) {
                imageStar.setVisibility(View.VISIBLE);
            } else {
                imageStar.setVisibility(View.GONE);
            }
            ImageView imageResume = ret.findViewById(R.id.image_resume);
            if ((flag & 8) != 0) {
                imageResume.setVisibility(View.VISIBLE);
            } else {
                imageResume.setVisibility(View.GONE);
            }
        }
        return ret;
    }
}
