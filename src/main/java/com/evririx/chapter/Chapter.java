/*
 * One chapter entry: a start time, which ChapterLoadTask sorts by, and a title.
 */
package com.evririx.chapter;

public class Chapter {
    public int time;
    public String title;
}
