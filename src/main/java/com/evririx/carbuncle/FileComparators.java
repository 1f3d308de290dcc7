/*
 * Supplies comparators that sort File lists by name, last-modified time or length, ascending or
 * descending, with directories placed before other entries in every order. getComparator maps an
 * integer code from 0 to 5 to one of six comparators, creating each on first request and caching
 * it in a static field. Any other code falls back to ascending name. reset clears the cache, so
 * later calls build new instances.
 */
package com.evririx.carbuncle;

import java.io.File;
import java.util.Comparator;

public class FileComparators {
    /**
     * Each field stays null until getComparator first asks for that order, and reset sets it back
     * to null.
     */
    private static NameAscComparator nameAscComparator;
    private static NameDescComparator nameDescComparator;
    private static DateAscComparator dateAscComparator;
    private static DateDescComparator dateDescComparator;
    private static SizeAscComparator sizeAscComparator;
    private static SizeDescComparator sizeDescComparator;

    /**
     * Returns a shared {@code Comparator<File>} for the given sort type.<br />
     * Directories are always sorted before files.
     */
    public static Comparator<File> getComparator(int comparatorType) {
        // The codes are 0 name ascending, 1 name descending, 2 date ascending, 3 date descending,
        // 4 size ascending and 5 size descending.
        switch (comparatorType) {
        case 0: // NAME_ASC
            if (nameAscComparator == null) {
                nameAscComparator = new NameAscComparator();
            }
            return nameAscComparator;
        case 1: // NAME_DESC
            if (nameDescComparator == null) {
                nameDescComparator = new NameDescComparator();
            }
            return nameDescComparator;
        case 2: // DATE_ASC
            if (dateAscComparator == null) {
                dateAscComparator = new DateAscComparator();
            }
            return dateAscComparator;
        case 3: // DATE_DESC
            if (dateDescComparator == null) {
                dateDescComparator = new DateDescComparator();
            }
            return dateDescComparator;
        case 4: // SIZE_ASC
            if (sizeAscComparator == null) {
                sizeAscComparator = new SizeAscComparator();
            }
            return sizeAscComparator;
        case 5: // SIZE_DESC
            if (sizeDescComparator == null) {
                sizeDescComparator = new SizeDescComparator();
            }
            return sizeDescComparator;
        // An unknown code, such as -1 or 6, shares the ascending-name instance with case 0.
        default: // default to NAME_ASC
            if (nameAscComparator == null) {
                nameAscComparator = new NameAscComparator();
            }
            return nameAscComparator;
        }
    }

    public static void reset() {
        nameAscComparator = null;
        nameDescComparator = null;
        dateAscComparator = null;
        dateDescComparator = null;
        sizeAscComparator = null;
        sizeDescComparator = null;
    }

    private static class NameAscComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            // Directory-first is decided first. Two directories or two other entries (files, broken
            // links) fall through to the key comparison.
            if (file1.isDirectory()) {
                if (!file2.isDirectory()) {
                    return -1;
                }
            } else if (file2.isDirectory()) {
                return 1;
            }
            // File.compareTo compares the full abstract pathnames, so entries from one folder are
            // ordered by name. On Unix-like systems such as Android the comparison is
            // case-sensitive, so "B.mp4" sorts before "a.mp4".
            return file1.compareTo(file2);
        }
    }

    private static class NameDescComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            // Directories still come first here; only the key comparison below is reversed.
            if (file1.isDirectory()) {
                if (!file2.isDirectory()) {
                    return -1;
                }
            } else if (file2.isDirectory()) {
                return 1;
            }
            // Swapping the operands reverses the name order while leaving the directory-first rule
            // unchanged.
            return file2.compareTo(file1);
        }
    }

    private static class DateAscComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (!file2.isDirectory()) {
                    return -1;
                }
            } else if (file2.isDirectory()) {
                return 1;
            }
            // The long difference is reduced to its sign, because narrowing it to int could drop
            // or flip the sign for large gaps. Equal timestamps return 0 with no tie-break.
            long result = file1.lastModified() - file2.lastModified();
            return result < 0 ? -1 : (result > 0 ? 1 : 0);
        }
    }

    private static class DateDescComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (!file2.isDirectory()) {
                    return -1;
                }
            } else if (file2.isDirectory()) {
                return 1;
            }
            // Operands are swapped so newer entries come first. The sign is still taken
            // explicitly, as in the ascending version.
            long result = file2.lastModified() - file1.lastModified();
            return result < 0 ? -1 : (result > 0 ? 1 : 0);
        }
    }

    private static class SizeAscComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (!file2.isDirectory()) {
                    return -1;
                }
            } else if (file2.isDirectory()) {
                return 1;
            }
            long result = file1.length() - file2.length();
            // Equal lengths fall back to path order, so two 1024-byte files "a.mp4" and "b.mp4"
            // always come out as a then b.
            return result < 0 ? -1 : (result > 0 ? 1 : file1.compareTo(file2));
        }
    }

    private static class SizeDescComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (!file2.isDirectory()) {
                    return -1;
                }
            } else if (file2.isDirectory()) {
                return 1;
            }
            long result = file2.length() - file1.length();
            // Only the size comparison is reversed; ties still use ascending path order, matching
            // the ascending comparator.
            return result < 0 ? -1 : (result > 0 ? 1 : file1.compareTo(file2));
        }
    }
}
