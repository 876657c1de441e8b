/*
 * Base type for a video or image file on local storage, holding its capture time, name, path, size
 * and the storage it lives on. The time is either passed in or parsed from a yyMMddHHmmss run
 * inside the file name. Subclasses supply getRightPath, and a file whose path differs from it
 * counts as staged; moveToRightDirIfNot or copyToRightDirIfNot bring it there and update its path
 * and name. Disk failures are raised as FileError using its known messages, and every disk step
 * first requires the storage to exist.
 */
package com.melvira.hdcardvr.domain.localfiles;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LocalFile {
    /**
     * Six two-digit groups: year, month 01-12, day 01-31, hour 00-23, minute and second. The
     * leading .* is greedy, so when a name holds several such runs the last one is used.
     */
    public final static String PATTERN = ".*([0-9][0-9])(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])([01][0-9]|2[0-3])([0-5][0-9])([0-5][0-9]).*";
    public final static String[] SUFFIXES = {};

    private Calendar mCalendar;
    private String mName;
    private String mPath;
    private long mSize;
    private LocalStorage mLocalStorage;
    private boolean mIntact; // intact indicates whether the file has written complete on disk

    /**
     * size is a boxed Long unboxed into mSize, so passing null throws NullPointerException.
     */
    public LocalFile(Calendar calendar, String name, String path, Long size, LocalStorage localStorage) {
        mCalendar = calendar;
        mName = name;
        mPath = path;
        mSize = size;
        mLocalStorage = localStorage;
        mIntact = true;
    }

    public LocalFile(String name, String path, Long size, LocalStorage localStorage) {
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(name);

        Calendar calendar = Calendar.getInstance();
        // Cleared so a name without a timestamp leaves the calendar at the epoch in the local zone
        // instead of the current time, with zero milliseconds.
        calendar.clear();
        if(matcher.matches()) {
            int year = Integer.valueOf(matcher.group(1));
            int month = Integer.valueOf(matcher.group(2));
            int date = Integer.valueOf(matcher.group(3));
            int hourOfDay = Integer.valueOf(matcher.group(4));
            int minute = Integer.valueOf(matcher.group(5));
            int second = Integer.valueOf(matcher.group(6));

            // Two-digit years pivot at 70: 05 becomes 2005 and 99 becomes 1999.
            if(year < 70) {
                year += 2000;
            } else {
                year += 1900;
            }

            // Calendar months are zero-based, so a name month of 03 is set as 2.
            calendar.set(year, month-1, date, hourOfDay, minute, second);
        }

        mCalendar = calendar;
        mName = name;
        mPath = path;
        mSize = size;
        mLocalStorage = localStorage;
        mIntact = true;
    }

    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }

    public String getPath() {
        return mPath;
    }
    public void setPath(String path) {
        mPath = path;
    }

    public long getSize() {
        return mSize;
    }

    public LocalStorage getLocalStorage() {
        return mLocalStorage;
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public boolean isIntact() {
        return mIntact;
    }

    protected void setIntact(boolean intact) {
        mIntact = intact;
    }

    /**
     * Checks run in order, storage missing, then file missing, then a failed delete, giving codes
     * -2, -3 and -1.
     */
    public void delete() throws FileError {
        if (!mLocalStorage.exists()) {
            throw new FileError("external storage not mounted");
        }

        File file = new File(mPath);
        if (!file.exists()) {
            throw new FileError("file not exists");
        }

        if (!file.delete()) {
            throw new FileError("unknown error");
        }
    }

    /**
     * False when either the storage or the file at mPath is absent.
     */
    public boolean exists() {
        if (!mLocalStorage.exists()) {
            return false;
        }

        File file = new File(mPath);
        if (!file.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Files are equal when name, path, size and intact flag all match; calendar and storage are
     * ignored. Any other argument, null included, falls back to identity and is therefore unequal.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof LocalFile) {
            LocalFile f = (LocalFile)o;
            return mName.equals(f.mName) && mPath.equals(f.mPath) && mSize == f.mSize && mIntact == f.mIntact;
        }

        return super.equals(o);
    }

    /**
     * Hashes the same four fields that equals compares, so equal files hash alike.
     */
    @Override
    public int hashCode() {
        return (mName + mPath + mSize + mIntact).hashCode();
    }

    public abstract String getRightPath();

    public boolean isStaged() {
        return !mPath.equals(getRightPath());
    }

    /**
     * Only checks that something exists at the right path, not that it holds this file's content.
     */
    public boolean existInRightDirectory() {
        File file = new File(getRightPath());
        return mLocalStorage.exists() && file.exists();
    }

    /**
     * When the target is absent, parent directories are created, any leftover target is deleted
     * and the source is renamed onto it; a missing source is skipped without error. The closing
     * isStaged step points mPath at the right path even when nothing was moved, e.g. when the
     * target already existed.
     */
    public void moveToRightDirIfNot() throws FileError {
        if(!existInRightDirectory()) {
            File file = new File(getRightPath());
            if (!mLocalStorage.exists()) {
                throw new FileError("external storage not mounted");
            }

            if(!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    throw new FileError("unknown error");
                }
            }

            if (file.exists()) {
                if (!file.delete()) {
                    throw new FileError("unknown error");
                }
            }

            File sourceFile = new File(mPath);
            if(sourceFile.exists()) {
                if (!sourceFile.renameTo(file)) {
                    throw new FileError("unknown error");
                }

                mPath = getRightPath();
                // Name taken from the target so it matches the last segment of the right path.
                mName = file.getName();
            }
        }

        if(isStaged()) {
            mPath = getRightPath();
        }
    }

    /**
     * Same steps as moveToRightDirIfNot, but copies the bytes and leaves the source file in place.
     */
    public void copyToRightDirIfNot() throws FileError {
        if (!existInRightDirectory()) {
            File file = new File(getRightPath());
            if (!mLocalStorage.exists()) {
                throw new FileError("external storage not mounted");
            }

            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    throw new FileError("unknown error");
                }
            }

            if (file.exists()) {
                if (!file.delete()) {
                    throw new FileError("unknown error");
                }
            }

            File sourceFile = new File(mPath);
            if (sourceFile.exists()) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(sourceFile);
                    outputStream = new FileOutputStream(file);

                    // Copies in 1024-byte chunks; read returns -1 at end of stream, and a short
                    // read writes only count bytes.
                    byte[] buffer = new byte[1024];
                    int count;

                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }

                    outputStream.flush();
                    outputStream.close();

                    inputStream.close();
                } catch (FileNotFoundException e) {
                    throw new FileError("unknown error");
                } catch (IOException e) {
                    closeQuietly(outputStream);
                    file.delete();
                    throw new FileError("unknown error");
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(outputStream);
                }

                mPath = getRightPath();
                mName = file.getName();
            }
        }

        if(isStaged()) {
            mPath = getRightPath();
        }
    }

    /**
     * Swallows IOException from close, so cleanup never replaces the FileError being thrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
