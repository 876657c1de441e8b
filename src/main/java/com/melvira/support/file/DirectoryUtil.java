/*
 * Measures and deletes file trees recursively. Both methods walk a directory's entries depth-first
 * through listFiles and call themselves on each entry, and both treat a missing path as empty.
 */
package com.melvira.support.file;

import java.io.File;

public class DirectoryUtil {
    public static long size(File directory) {
        if (directory.exists()) {
            long result = 0;
            if (directory.isDirectory()) {
                File[] fileList = directory.listFiles();
                // listFiles returns null when the directory cannot be listed; that directory then
                // counts as 0 bytes, not as an error.
                if (fileList == null) {
                    return result;
                }
                for (File aFileList : fileList) {
                    result += size(aFileList);
                }
                return result;
            } else {
                // Ordinary files add their byte length. For example, a directory holding files of
                // 10 and 5 bytes, plus an empty subdirectory, sums to 15.
                return directory.length();
            }
        }
        return 0;
    }

    public static boolean remove(File directory) {
        if (directory.exists()) {
            if (directory.isDirectory()) {
                File[] fileList = directory.listFiles();
                if (fileList == null) {
                    return false;
                }
                // Children are deleted before their directory, because File.delete fails on a
                // non-empty directory. The first failed child stops the walk and returns false,
                // and entries already deleted stay deleted.
                for (File file : fileList) {
                    if (!remove(file)) {
                        return false;
                    }
                }
            }
            return directory.delete();
        } else {
            return false;
        }
    }
}
