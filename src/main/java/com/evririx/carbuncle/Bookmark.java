/*
 * Holds one marker row as three public, mutable fields; the constructor copies its arguments as
 * given and checks none of them.
 */
package com.evririx.carbuncle;

/**
 * One row of the marker table: its name, its position in milliseconds and its type (0 the last
 * position, 1 a bookmark).
 */
public class Bookmark {
    public String label;
    public int position;
    public int type;

    public Bookmark(String label, int position, int type) {
        this.label = label;
        this.position = position;
        this.type = type;
    }
}
