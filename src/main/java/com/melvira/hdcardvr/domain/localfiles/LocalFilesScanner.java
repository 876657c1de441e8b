/*
 * Collects the video and image files under the local storage's directories and groups them by
 * calendar day for display. scan runs scanLocalFiles once for LocalVideoFile and once for
 * LocalImageFile. scanLocalFiles uses reflection to read each class's public SUFFIXES array and
 * its five-argument constructor, builds one regex per suffix, and calls scanFiles to list matching
 * files. Each file becomes a typed object stamped with its last-modified time. getGroup places it
 * into the group for its day, and the groups are then sorted by date.
 */
package com.melvira.hdcardvr.domain.localfiles;

import android.support.v4.util.Pair;
import android.util.Log;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalFilesScanner {

    private static final String TAG = "LocalFilesScanner";

    /**
     * Supplies the video and image directory paths and the belongsToDevice flag that sets how deep
     * scanFiles descends.
     */
    private LocalStorage mLocalStorage;

    public LocalFilesScanner(LocalStorage localStorage) {
        this.mLocalStorage = localStorage;
    }

    /**
     * Returns day groups oldest first when ascending is true and newest first otherwise, and
     * passes the same flag to each DateGroupedFiles. Any exception from reflection or scanning,
     * including a FileError from scanFiles, is replaced by a new FileError with a generic message.
     */
    public List<DateGroupedFiles> scan(boolean ascending) throws FileError {
        try {
            LinkedList<DateGroupedFiles> fileGroups = new LinkedList<>();

            LinkedList<LocalVideoFile> localVideoFiles = scanLocalFiles(LocalVideoFile.class, mLocalStorage.videoDir());
            LinkedList<LocalImageFile> localImageFiles = scanLocalFiles(LocalImageFile.class, mLocalStorage.imageDir());

            //把图片和视频文件按照日期组合成DateGroupedFiles
            for (LocalVideoFile localVideoFile : localVideoFiles) {
                // Groups are only appended, so getGroup's backwards search checks the most
                // recently created group first.
                DateGroupedFiles existGroupedFiles = getGroup(fileGroups, localVideoFile.getCalendar());
                if(existGroupedFiles == null) {
                    // The group gets its own Calendar copy, so the group and the file that opened
                    // it do not share one mutable instance.
                    DateGroupedFiles groupedFiles = new DateGroupedFiles(((Calendar) localVideoFile.getCalendar().clone()), ascending);
                    groupedFiles.addFile(localVideoFile, true);
                    fileGroups.addLast(groupedFiles);
                } else {
                    existGroupedFiles.addFile(localVideoFile, true);
                }
            }
            // Images go into the same list as the videos, so a day that has both kinds gets a
            // single group.
            for (LocalImageFile localImageFile : localImageFiles) {
                DateGroupedFiles existGroupedFiles = getGroup(fileGroups, localImageFile.getCalendar());
                if(existGroupedFiles == null) {
                    DateGroupedFiles groupedFiles = new DateGroupedFiles(((Calendar) localImageFile.getCalendar().clone()), ascending);
                    groupedFiles.addFile(localImageFile, true);
                    fileGroups.addLast(groupedFiles);
                } else {
                    existGroupedFiles.addFile(localImageFile, true);
                }
            }

            // Null groups sort first. Other groups compare by their full Calendar, which is the
            // time of the file that created them, and two groups never share a day, so this orders
            // them by day.
            Collections.sort(fileGroups, new Comparator<DateGroupedFiles>() {
                @Override
                public int compare(DateGroupedFiles lhs, DateGroupedFiles rhs) {
                    if(lhs == null) {
                        return rhs == null ? 0 : -1;
                    } else {
                        return rhs == null ? 1 : lhs.getCalendar().compareTo(rhs.getCalendar());
                    }
                }
            });

            // Descending order is produced by reversing the ascending sort, not by a second
            // comparator.
            if(!ascending) {
                Collections.reverse(fileGroups);
            }

            return fileGroups;
        } catch (Exception e) {
            // Both hints point to what scanLocalFiles looks up by reflection: the SUFFIXES field
            // and the (Calendar, String, String, Long, LocalStorage) constructor.
            Log.e(TAG, "you should add a private static final String SUFFIXES in you class");
            Log.e(TAG, "you should add a right constructor");
            throw new FileError("unknown error");
        }
    }

    /**
     * fileClass must expose a public static String[] SUFFIXES and a public (Calendar, String,
     * String, Long, LocalStorage) constructor, otherwise getField or getConstructor throws.
     * Results are collected suffix by suffix, so for LocalVideoFile all .mp4 matches come before
     * .mov matches, then .ts.
     */
    public <T extends LocalFile> LinkedList<T> scanLocalFiles(Class<T> fileClass, String directoryPath) throws FileError, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchFieldException {
        // The field is static, so the object argument to get is ignored.
        String[] suffixes = (String[]) fileClass.getField("SUFFIXES").get(fileClass);

        Constructor<T> fileConstructor = fileClass.getConstructor(Calendar.class, String.class,
                String.class, Long.class, LocalStorage.class);

        LinkedList<T> localFiles = new LinkedList<>();
        //扫描对于后缀的所有合法文件
        for (String suffix: suffixes) {
            // For ".jpg" this gives ".*(.*)((?i).jpg(?-i))". matches() tests the whole file name
            // and the suffix part ignores case, so "A.JPG" is accepted. A device storage scans
            // only the top directory, any other storage also scans one level of subdirectories.
            Pattern pattern = Pattern.compile(PATTERN + "(.*)" + "(" + "(?i)" + suffix + "(?-i)" + ")");
            //如果文件属于Device就只扫描外层目录，否则需要扫描内层目录
            List<Pair<String, Matcher>> pathsAndMatchers =
                mLocalStorage.belongsToDevice() ? scanFiles(directoryPath, pattern, 0) : scanFiles(directoryPath, pattern, 1);
            for (Pair<String, Matcher> pathAndMatcher: pathsAndMatchers) {
                String path = pathAndMatcher.first;

                File file = new File(path);
                // A listed file can disappear before this point, and such paths are skipped
                // instead of producing an object.
                if(file.exists()) {
                    long lastTimeStamp = file.lastModified();
                    // The Calendar uses the default time zone, and that decides which day group
                    // the file falls into.
                    Calendar lastModified = Calendar.getInstance();
                    lastModified.clear();
                    lastModified.setTimeInMillis(lastTimeStamp);
                    String fileName = file.getName();
                    String filePath =  file.getAbsolutePath();
                    Long fileSize = file.length();

                    // An exception thrown by the constructor arrives wrapped in
                    // InvocationTargetException and reaches scan's catch.
                    T localFile = fileConstructor.newInstance(lastModified, fileName, filePath, fileSize, mLocalStorage);
                    localFiles.addLast(localFile);
                }
            }
        }
        return localFiles;
    }

    /**
     * Returns an empty list when the path is missing or is not a directory. dirLayer limits
     * recursion: 0 keeps only files directly inside, and 1 also reads files in each immediate
     * subdirectory.
     */
    private List<Pair<String, Matcher>> scanFiles(String directoryPath, Pattern pattern, int dirLayer) throws FileError {
        try {
            List<Pair<String, Matcher>> pathsAndMatchers = new ArrayList<>();
            File directory = new File(directoryPath);
            if(directory.exists() && directory.isDirectory()) {
                // If listFiles returns null, the loop's NullPointerException is caught below and
                // rethrown as FileError.
                File[] files = directory.listFiles();
                for (File file: files) {
                    if(!file.isDirectory()) {
                        Matcher matcher = pattern.matcher(file.getName());
                        if(matcher.matches()) {
                            pathsAndMatchers.add(new Pair<>(file.getAbsolutePath(), matcher));
                        }
                    } else if(dirLayer > 0) {
                        // Each level down lowers dirLayer by one, so recursion stops once it
                        // reaches 0.
                        pathsAndMatchers.addAll(scanFiles(file.getPath(), pattern, dirLayer - 1));
                    }
                }
            }
            return pathsAndMatchers;
        } catch (Throwable throwable) {
            throw new FileError("unknown error");
        }
    }

    /**
     * Returns null when no group matches, and the caller then starts a new group.
     */
    public static DateGroupedFiles getGroup(List<DateGroupedFiles> fileGroups, Calendar lastModified) {
        for(int i = fileGroups.size() - 1; i >= 0; i--) {
            Calendar calendar = fileGroups.get(i).getCalendar();
            // Year, month and day of month must all match. Two files on the same day at different
            // hours share a group, while the same day number in another month does not.
            if(calendar.get(Calendar.YEAR) == lastModified.get(Calendar.YEAR) &&
               calendar.get(Calendar.MONTH) == lastModified.get(Calendar.MONTH) &&
               calendar.get(Calendar.DATE) == lastModified.get(Calendar.DATE)) {
                return fileGroups.get(i);
            }
        }
        return null;
    }

    /**
     * Matches any prefix. scanLocalFiles puts it before the suffix, and PATTERN_YMD builds on it,
     * capturing year, month, day, hour, minute and second as groups 1 to 6 of a 14-digit stamp.
     */
    public final static String PATTERN = ".*";
    // 匹配 年月日时分秒
    public final static String PATTERN_YMD = PATTERN + "([0-9][0-9][0-9][0-9])" +
            "(0[1-9]|1[012])" +   //01-12
            "(0[1-9]|[12][0-9]|3[01])" +  //01-31
            "([01][0-9]|2[0-3])" +  //00-23
            "([0-5][0-9])" +    //00-59
            "([0-5][0-9])";     //00-59

}
