/*
 * Holds the local files of one calendar bucket in three linked lists: every file, plus the video
 * files and the image files kept apart. Files are inserted in calendar order as they arrive,
 * ascending or descending, so the lists stay sorted without a full re-sort. sort() re-sorts all
 * three lists and sets the direction that later insertions follow. Lookup and removal match by
 * file name and search only the combined list.
 */
package com.melvira.hdcardvr.domain.localfiles;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class DateGroupedFiles {
    /**
     * The bucket's date is only stored and returned; it is never compared with the files' own
     * calendars.
     */
    private Calendar mCalendar;
    private LinkedList<LocalFile> mLocalFiles;
    private LinkedList<LocalVideoFile> mLocalVideoFiles;
    private LinkedList<LocalImageFile> mLocalImageFiles;

    /**
     * Direction that addFile keeps; only sort changes it after construction.
     */
    private boolean mSortAscending;

    public DateGroupedFiles(Calendar calendar, boolean sortAscending) {
        mCalendar = calendar;
        mSortAscending = sortAscending;
        mLocalFiles = new LinkedList<>();
        mLocalVideoFiles = new LinkedList<>();
        mLocalImageFiles = new LinkedList<>();
    }

    /**
     * The file always enters mLocalFiles first, so a file that is neither video nor image stays in
     * the combined list even though false is returned.
     */
    public boolean addFile(LocalFile file, boolean append) {

        if(!addToList(mLocalFiles, file, mSortAscending, append)) {
            return false;
        }

        if (file instanceof LocalVideoFile) { // check if the file is LocalVideoFile

            return addToList(mLocalVideoFiles, (LocalVideoFile) file, mSortAscending, append);
        } else if (file instanceof LocalImageFile) { // check if the file is LocalImageFile

            return addToList(mLocalImageFiles, (LocalImageFile) file, mSortAscending, append);
        }

        return false;
    }

    /**
     * Inserts into an already sorted list with a linear scan. With append the scan starts at the
     * newest end (tail when ascending, head when descending), otherwise at the oldest end, and on
     * equal times the file lands on the side the scan came from. Example, ascending append of 4
     * into [1,3,5]: 4>=5 fails, 4>=3 holds at i=1, so it goes to index 2, giving [1,3,4,5].
     */
    private <T extends LocalFile> boolean addToList(LinkedList<T> list, T file, boolean ascending, boolean append) {
        if(append) {
            if (ascending) { // ascending
                int i;
                for(i = list.size()-1; i >= 0; i--) {
                    if (file.getCalendar().compareTo(list.get(i).getCalendar()) >= 0) {
                        list.add(i+1, file);
                        break;
                    }
                }
                // The loop ended without a break, so the file is older than every entry, e.g. 0
                // into [1,3] gives [0,1,3]; an empty list also ends here.
                if(i < 0) {
                    list.addFirst(file);
                }
            } else { // descending
                int i, n = list.size();
                for (i = 0; i < n; i++) {
                    if(file.getCalendar().compareTo(list.get(i).getCalendar()) >= 0) {
                        list.add(i, file);
                        break;
                    }
                }

                // No entry was older or equal, so the file is the oldest and goes to the tail; an
                // empty list ends here too.
                if(i >= n) {
                    list.addLast(file);
                }
            }
        } else {
            if(ascending) { // ascending
                int i, n = list.size();
                for(i = 0; i<n; i++) {
                    if(file.getCalendar().compareTo(list.get(i).getCalendar()) <= 0) {
                        list.add(i, file);
                        break;
                    }
                }

                // Newer than every entry, or the list is empty, so it goes to the tail.
                if(i >= n) {
                    list.addLast(file);
                }
            } else { // descending
                int i;
                for(i = list.size()-1; i >= 0; i--) {
                    if(file.getCalendar().compareTo(list.get(i).getCalendar()) <= 0) {
                        list.add(i+1, file);
                        break;
                    }
                }

                // Newer than every entry, so it heads the descending list; an empty list ends here
                // too.
                if(i < 0) {
                    list.addFirst(file);
                }
            }
        }

        return true;
    }

    /**
     * Removal is by name, so a different object with the same name removes the stored one.
     */
    public void remove(LocalFile file) {
        remove(file.getName());
    }

    /**
     * Finds the first file with that name in the combined list, then removes it there and from the
     * one type list matching its class; an unknown name changes nothing.
     */
    public void remove(String fileName) {
        LocalFile file = findFile(fileName);
        if (file != null) {
            mLocalFiles.remove(file);
            if(file instanceof LocalVideoFile) {
                mLocalVideoFiles.remove(file);
            } else if(file instanceof LocalImageFile) {
                mLocalImageFiles.remove(file);
            }
        }
    }

    public LocalFile findFile(String fileName) {
        for(LocalFile file : mLocalFiles) {
            if(file.getName().equals(fileName)) {
                return file;
            }
        }

        return null;
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it skip the sorted insertion.
     */
    public LinkedList<LocalFile> getLocalFiles() {
        return mLocalFiles;
    }

    public LinkedList<LocalVideoFile> getLocalVideoFiles() {
        return mLocalVideoFiles;
    }

    public LinkedList<LocalImageFile> getLocalImageFiles() {
        return mLocalImageFiles;
    }

    /**
     * Stores the direction before sorting so later addFile calls insert in the same order as the
     * re-sorted lists.
     */
    public void sort(boolean ascending) {
        mSortAscending = ascending;
        sortLocalFiles(mLocalFiles, mSortAscending);
        sortLocalFiles(mLocalVideoFiles, mSortAscending);
        sortLocalFiles(mLocalImageFiles, mSortAscending);
    }

    /**
     * Sorts ascending by calendar with null entries first, then reverses for descending order.
     * Collections.sort is stable, so equal times keep their relative order before the reverse
     * flips it.
     */
    private void sortLocalFiles(LinkedList<? extends LocalFile> files, boolean ascending) {
        Collections.sort(files, new Comparator<LocalFile>() {
            @Override
            public int compare(LocalFile lhs, LocalFile rhs) {
                if (lhs != null) {
                    if (rhs != null) {
                        return lhs.getCalendar().compareTo(rhs.getCalendar());
                    } else {
                        return 1;
                    }
                } else {
                    if (rhs != null) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        if (!ascending) {
            Collections.reverse(files);
        }
    }
}
